/*
 * Drives the first-login info form. A complete form that keeps the existing head photo is saved,
 * leads to the welcome screen and updates the account. A form with no grade is refused with a
 * toast and stays open.
 */
package ckxt.tomorrow.studentapp;


import org.junit.Test;

import ckxt.tomorrow.publiclibrary.common.DataDictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InfoCompleteTest extends AppTestBase {

    private void openForm() {
        openLogin();
        login("13800000002", "123456");
        assertEquals(StudentInfoCompleteActivity.class, host.top().getClass());
    }

    @Test
    public void firstLoginCompletesInfoWithExistingPhoto() {
        openForm();
        host.type("username_tv_id", "李四");
        host.click("tv_grade", 0);
        // The asserts tie list row 3 to the label 初二 and to grade id 8 in the saved account.
        host.item("studentinfo_complete_listview", 3);
        assertEquals("初二", text("tv_grade"));
        host.type("usersummary_tv_id", "喜欢读书");
        host.click("completebtn", 0);
        host.dialog("positive");
        host.waitMs(800);
        assertTrue(host.newToasts().contains("信息已设置成功"));
        assertEquals(InteractionWelcomeActivity.class, host.top().getClass());
        // The saved account has firstlogin 0, grade id 8, and the head picture still ends with the
        // file it had before.
        assertEquals("0", DataDictionary.singleton.getAccount().firstlogin);
        assertEquals("8", DataDictionary.singleton.getAccount().gradeid);
        assertTrue(DataDictionary.singleton.getAccount().headpic.endsWith("/files/p2_green.png"));
    }

    @Test
    public void missingGradeIsRefused() {
        openForm();
        host.type("usersummary_tv_id", "喜欢读书");
        host.click("completebtn", 0);
        // The grade was never chosen, so the refusal toast must appear and the form must remain on
        // top.
        host.dialog("positive");
        host.waitMs(300);
        assertTrue(host.newToasts().contains("请填写所有信息"));
        assertEquals(StudentInfoCompleteActivity.class, host.top().getClass());
    }
}

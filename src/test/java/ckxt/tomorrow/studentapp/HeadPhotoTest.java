/*
 * On a first login, the head photo picker refuses a flat picture with a no-face toast and accepts
 * a drawn face. After the form is completed, the account's head picture points to an uploaded
 * 180x180 image.
 */
package ckxt.tomorrow.studentapp;

import android.graphics.Bitmap;

import org.junit.Test;

import ckxt.tomorrow.publiclibrary.common.DataDictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Job 4: a new head photo on first login, refused without a face, cropped, uploaded. */
public class HeadPhotoTest extends ImageTestBase {

    @Test
    public void flatPhotoIsRefusedAndFacePhotoIsUploaded() throws Exception {
        openLogin();
        login("13800000002", "123456");
        assertEquals(StudentInfoCompleteActivity.class, host.top().getClass());
        host.click("headpic_id", 0);
        host.dialog("0");
        host.photo(flat(300, 200));
        // The flat picture is a single skin colour, so only the face detection can refuse it.
        assertEquals("[照片未检测到人脸，请重新拍照]", host.newToasts().toString());

        host.click("headpic_id", 0);
        host.dialog("1");
        host.photo(face(300, 200));
        // An empty toast list shows the face picture was accepted without any message.
        assertEquals("[]", host.newToasts().toString());
        host.click("tv_grade", 0);
        host.item("studentinfo_complete_listview", 3);
        host.type("usersummary_tv_id", "喜欢读书");
        host.click("completebtn", 0);
        host.waitMs(800);
        assertTrue(host.newToasts().contains("信息已设置成功"));
        assertEquals(InteractionWelcomeActivity.class, host.top().getClass());
        host.back();
        assertEquals(InteractionMainActivity.class, host.top().getClass());

        String headpic = DataDictionary.singleton.getAccount().headpic;
        // The picture address must be a file served by the local campus service, so the photo was
        // uploaded and not only kept on the device.
        assertTrue(headpic, headpic.startsWith("http://127.0.0.1:18090/files/u"));
        Bitmap uploaded = fetch(headpic);
        assertEquals(180, uploaded.getWidth());
        assertEquals(180, uploaded.getHeight());
        // The centre pixel comes from the skin oval and the corner pixel from the blue ground, so
        // they must differ; a flat fill would make them equal.
        assertNotEquals(uploaded.getPixel(90, 90), uploaded.getPixel(2, 2));
    }
}

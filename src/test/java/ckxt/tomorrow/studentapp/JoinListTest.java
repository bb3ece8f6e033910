/*
 * Tests for the join screen's server grid, its subject and keyword filters, joining a server of
 * another group, and checking a typed IP. Each test starts with openJoin, and the results are read
 * from the grid's rows and from host.newToasts().
 */
package ckxt.tomorrow.studentapp;

import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class JoinListTest extends AppTestBase {

    private String shownIps() {
        StringBuilder sb = new StringBuilder();
        GridView grid = (GridView) host.find("gridView", 0);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each row is built through the adapter's getView, so the result does not depend on
            // which rows the grid has laid out. The "IP:…" texts are joined with spaces and
            // trimmed, so an empty grid gives "".
            sb.append(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.interactIp)).getText()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void subjectAndTeacherFiltersNarrowTheList() {
        openJoin();
        assertEquals("IP:127.0.0.1 IP:127.0.0.2", shownIps());
        host.item("spinnerSubject", 3);
        host.waitMs(300);
        assertEquals("IP:127.0.0.2", shownIps());
        // With subject 3 already narrowing the grid to one server, this keyword leaves none and
        // shows the "无互动数据" toast.
        host.type("edtKeyword", "王");
        host.waitMs(300);
        assertEquals("", shownIps());
        assertTrue(host.newToasts().contains("无互动数据"));
        host.item("spinnerSubject", 0);
        host.waitMs(300);
        // type() replaces the field's whole text, so the same keyword is entered again after the
        // subject goes back to row 0, and it matches only the first server.
        host.type("edtKeyword", "王");
        host.waitMs(300);
        assertEquals("IP:127.0.0.1", shownIps());
    }

    @Test
    public void serverOfAnotherGroupIsRefused() {
        openJoin();
        // n = 1 is the join button in the second row.
        host.click("interactJoin", 1);
        assertTrue(host.newToasts().contains("未在群组中"));
        assertEquals(InteractionJoinActivity.class, host.top().getClass());
    }

    @Test
    public void typedIpIsChecked() {
        openJoin();
        // Three refusals in turn: an empty field, an address with three parts, and one ending in
        // 255. Each must add one toast, in this order.
        host.click("btnJoin", 0);
        host.type("edtIP", "127.0.0");
        host.click("btnJoin", 0);
        host.type("edtIP", "127.0.0.255");
        host.click("btnJoin", 0);
        assertEquals("[请先输入IP地址, 请检查输入的IP地址是否正确, 请检查输入的IP地址是否正确]", host.newToasts().toString());
        assertEquals(InteractionJoinActivity.class, host.top().getClass());
    }

    @Test
    public void refreshKeepsOneSearchPerKeystroke() {
        openJoin();
        host.click("join_fresh", 0);
        host.waitMs(500);
        // The toasts from refreshing are drained here, so the check below sees only what the
        // keyword search showed: exactly one toast.
        host.newToasts();
        host.type("edtKeyword", "zz");
        host.waitMs(500);
        assertEquals("[无互动数据]", host.newToasts().toString());
    }
}

/*
 * Posts type, page index and page size as string form fields. The paging values are passed through
 * unchanged, so callers must format them.
 */
package ckxt.tomorrow.publiclibrary.webInterface;

import ckxt.tomorrow.studentapp.common.Configer;

/**
 * 群组接口
 */
public class TeacherGroupInterface {

    /**
     * 当前用户所在的群组（GroupEntity 列表），分页
     */
    public static void getMyGroups(String type, String pageIndex, String pageSize, WebInterfaceGetResult callback) {
        WebInterfaceResult.post(Configer.GetMyGroups, new String[]{"type", type, "pageindex", pageIndex, "pagesize", pageSize}, null, callback);
    }
}

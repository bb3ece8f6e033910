/*
 * Posts keyword and subject id as form fields to the interaction list endpoint; request sends null
 * values as empty strings.
 */
package ckxt.tomorrow.publiclibrary.webInterface;

import ckxt.tomorrow.studentapp.common.Configer;

/**
 * 学生互动接口
 */
public class StudentInteractInterface {

    /**
     * 正在进行的互动列表（InteractEntity），按教师名关键字和学科ID筛选，空串表示不筛选
     */
    public static void interactServices(String keyword, String subjectId, WebInterfaceGetResult callback) {
        WebInterfaceResult.post(Configer.InteractServices, new String[]{"keyword", keyword, "subjectid", subjectId}, null, callback);
    }
}

/*
 * Callback base with empty handlers, so subclasses override only what they need. The context is
 * stored for subclasses and is not used here.
 */
package ckxt.tomorrow.publiclibrary.webInterface;

import android.content.Context;

/**
 * 网络接口的回调，在主线程调用
 */
public class WebInterfaceGetResult {

    protected Context mContext;

    public WebInterfaceGetResult(Context context) {
        mContext = context;
    }

    protected void onSuccess(WebInterfaceResult result) {
    }

    protected void onFailure(int code, String errInfo) {
    }
}

/*
 * Lets a student answer a question with a photo. The whiteboard's picture-taking is started the
 * first time the window gains focus. onCreate binds the interaction client service and keeps the
 * returned client for sending. Submit saves the whiteboard to a PNG, uploads it, puts the returned
 * URL into an answer message for the intent's question id, sends it and closes the screen. A lock
 * broadcast whose lock value is 1 also closes the screen.
 */
package ckxt.tomorrow.studentapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import ckxt.tomorrow.publiclibrary.common.CKApplication;
import ckxt.tomorrow.publiclibrary.common.ToastMsg;
import ckxt.tomorrow.publiclibrary.entity.FileUrlEntity;
import ckxt.tomorrow.publiclibrary.interaction.InteractionClientService;
import ckxt.tomorrow.publiclibrary.interaction.InteractionService;
import ckxt.tomorrow.publiclibrary.interaction.InteractionSourceLayout;
import ckxt.tomorrow.publiclibrary.interaction.iapackage.LockScreenMsg;
import ckxt.tomorrow.publiclibrary.interaction.iapackage.QuestionAnsMsg;
import ckxt.tomorrow.publiclibrary.webInterface.BaseInfoInterface;
import ckxt.tomorrow.publiclibrary.webInterface.WebInterfaceGetResult;
import ckxt.tomorrow.publiclibrary.webInterface.WebInterfaceResult;
import ckxt.tomorrow.publiclibrary.whiteboard.Whiteboard;

import java.util.Date;

public class InteractionTakingPicturesActivity extends Activity {

    private Whiteboard mWhiteboard;
    /**
     * Becomes true once picture-taking has been started, so regaining focus later, such as after
     * another activity returns, does not start it again.
     */
    private boolean mShowed=false;

    private InteractionClientService mInteractionClient;
    private ServiceConnection mServiceConnection;
    private int mQuestionId;

    /**
     * Only the lock action is examined, and only mLock == 1 acts, by finishing; other values are
     * ignored.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(InteractionService.BROADCAST_ACTION_LOCK)) {
                LockScreenMsg msg = intent.getParcelableExtra("msg");
                switch (msg.mLock){
                    case 1:
                        finish();
                        break;
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Undoes the registration made in initView.
        unregisterReceiver(mReceiver);
        if(mWhiteboard!=null) mWhiteboard.onDestroy();
        if (mServiceConnection != null)
            unbindService(mServiceConnection);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interaction_takingpicture);

        // Defaults to -1 when the intent has no question id.
        mQuestionId = getIntent().getIntExtra("questionId", -1);
        mServiceConnection = InteractionService.bindService(this, InteractionClientService.class, new InteractionService.OnBindResultListener() {
            @Override
            public void onResult(InteractionService service) {
                // The bind result only stores the client; the client is null until then, and
                // onKeyDown blocks back while it is.
                mInteractionClient = (InteractionClientService) service;
            }
        });

        initView();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Open the camera only the first time the window gains focus
        if(hasFocus && !mShowed){
            // Runs at most once per activity instance, because mShowed is set right after.
            mWhiteboard.takePictureNoCancellation();
            mShowed = true;
        }
    }
    private void initView() {
        mWhiteboard = (Whiteboard) findViewById(R.id.view);
        findViewById(R.id.btnSubmit).setOnClickListener(mOnSubmitClick);

        IntentFilter filter = new IntentFilter();
        filter.addAction(InteractionService.BROADCAST_ACTION_LOCK);
        registerReceiver(mReceiver,filter);
    }

    View.OnClickListener mOnSubmitClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendQuestionAnsMsg();
        }
    };

    private void sendQuestionAnsMsg(){
        // mAnswer is left empty here and set to the uploaded image URL before sending.
        final QuestionAnsMsg msg = new QuestionAnsMsg(null,mQuestionId,null);
        final InteractionService.OnResultListener listener = new InteractionService.OnResultListener() {
            @Override
            public void onSuccess(){
            }
            @Override
            public void onFailed(String error){
                ToastMsg.show("回答发送失败, 原因:"+error);
            }
        };
        // The current time in milliseconds names the file, so 1000 gives ImagePath + "1000.png".
        final String filePath = CKApplication.ImagePath + new Date().getTime() + ".png";
        // Each step starts only after the previous one succeeds. A save or upload failure shows a
        // toast and leaves the screen open for another try.
        mWhiteboard.saveImageToFile(filePath, new InteractionSourceLayout.SaveImageResultListener() {
            @Override
            public void onSuccess() {
                BaseInfoInterface.uploadImage(filePath,new WebInterfaceGetResult(InteractionTakingPicturesActivity.this) {
                    @Override
                    protected void onSuccess(WebInterfaceResult result) {
                        FileUrlEntity fileUrlEntity = result.ResultObject(FileUrlEntity.class);
                        msg.mAnswer = fileUrlEntity.url;
                        mInteractionClient.sendPackage(msg,listener);
                        // Closes right after sending; the send outcome reaches the user only
                        // through the listener's failure toast.
                        finish();
                    }
                    @Override
                    protected void onFailure(int code, String errInfo) {
                        ToastMsg.show("图片上传失败，原因：" + errInfo);
                    }
                });
            }
            @Override
            public void onFailed(String info) {
                ToastMsg.show(info);
            }
        });

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is blocked while an interaction is running, or before the service is bound.
        // Otherwise it closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            if (mInteractionClient == null || mInteractionClient.isInteracting()) ToastMsg.show("返回键已屏蔽");
            else finish();
        }
        // Returns false without calling super, so the base class's default key handling is skipped
        // for all keys.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards results to the whiteboard once it exists, then to the base class.
        if (mWhiteboard != null) {
            mWhiteboard.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}

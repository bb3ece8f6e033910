/*
 * Lets a student answer a question by drawing on a whiteboard whose background is a bitmap loaded
 * from the received question's mDescribe value. onCreate binds the interaction client service and
 * then calls initView. Once the bind result arrives, the question is looked up by the id passed in
 * the intent and its image is set as the whiteboard background. Submit saves the drawing to a PNG,
 * uploads it, puts the returned URL into an answer message, sends it through the bound service and
 * closes the screen. A lock broadcast whose lock value is 1 also closes the screen.
 */
package ckxt.tomorrow.studentapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import ckxt.tomorrow.publiclibrary.common.CKApplication;
import ckxt.tomorrow.publiclibrary.common.ImageAsyncHelper;
import ckxt.tomorrow.publiclibrary.common.LoadingDisplayHelper;
import ckxt.tomorrow.publiclibrary.common.ToastMsg;
import ckxt.tomorrow.publiclibrary.entity.FileUrlEntity;
import ckxt.tomorrow.publiclibrary.interaction.InteractionClientService;
import ckxt.tomorrow.publiclibrary.interaction.InteractionService;
import ckxt.tomorrow.publiclibrary.interaction.InteractionSourceLayout;
import ckxt.tomorrow.publiclibrary.interaction.iapackage.LockScreenMsg;
import ckxt.tomorrow.publiclibrary.interaction.iapackage.QuestionAnsMsg;
import ckxt.tomorrow.publiclibrary.interaction.iapackage.QuestionMsg;
import ckxt.tomorrow.publiclibrary.webInterface.BaseInfoInterface;
import ckxt.tomorrow.publiclibrary.webInterface.WebInterfaceGetResult;
import ckxt.tomorrow.publiclibrary.webInterface.WebInterfaceResult;
import ckxt.tomorrow.publiclibrary.whiteboard.Whiteboard;

import java.util.Date;

public class InteractionSubjectiveActivity extends Activity {

    private Whiteboard mWhiteboard;
    private int mQuestionId;
    private InteractionClientService mInteractionClient;
    private ServiceConnection mServiceConnection;

    /**
     * Only the lock action is examined, and only mLock == 1 acts, by finishing; any other lock
     * value is ignored.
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
        // Pairs with the registerReceiver call in initView, which onCreate always reaches, so the
        // receiver is registered by the time this runs.
        unregisterReceiver(mReceiver);
        if(mWhiteboard!=null) mWhiteboard.onDestroy();
        // bindService may have returned no connection, so unbinding is skipped in that case.
        if (mServiceConnection != null)
            unbindService(mServiceConnection);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interaction_subjective);

        // Falls back to -1 when the launching intent carries no question id.
        mQuestionId = getIntent().getIntExtra("questionId", -1);
        mServiceConnection = InteractionService.bindService(this, InteractionClientService.class, new InteractionService.OnBindResultListener() {
            @Override
            public void onResult(InteractionService service) {
                // The client stays null until this callback runs; onKeyDown treats null as "back
                // blocked".
                mInteractionClient = (InteractionClientService) service;

                // Searches the received history by question id; the cast assumes the stored entry
                // is a QuestionMsg.
                QuestionMsg msg = (QuestionMsg) mInteractionClient.findHistoryById(InteractionService.HistoryType.receive, mQuestionId);
                ImageAsyncHelper imageAsyncHelper = new ImageAsyncHelper(InteractionSubjectiveActivity.this);
                // The loading indicator is shown before the image request and hidden only inside
                // its result callback.
                LoadingDisplayHelper.singleton.show(InteractionSubjectiveActivity.this);
                imageAsyncHelper.getBitmap(msg.mDescribe, new ImageAsyncHelper.OnResultListener() {
                    @Override
                    public void onResult(Bitmap bitmap) {
                        mWhiteboard.setBackground(bitmap);
                        LoadingDisplayHelper.singleton.hide();
                    }
                });
            }
        });

        initView();
    }

    private void initView() {
        mWhiteboard = (Whiteboard) findViewById(R.id.view);
        findViewById(R.id.btnSubmit).setOnClickListener(mOnSubmitClick);

        IntentFilter filter = new IntentFilter();
        filter.addAction(InteractionService.BROADCAST_ACTION_LOCK);
        // The receiver registered here must be unregistered in onDestroy.
        registerReceiver(mReceiver,filter);
    }

    View.OnClickListener mOnSubmitClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendQuestionAnsMsg();
        }
    };

    private void sendQuestionAnsMsg(){
        // The answer starts with only the question id; mAnswer is filled with the uploaded image
        // URL later.
        final QuestionAnsMsg msg = new QuestionAnsMsg(null,mQuestionId,null);
        // Reports the outcome of sending the answer: success does nothing, and failure shows a
        // toast with the error text.
        final InteractionService.OnResultListener listener = new InteractionService.OnResultListener() {
            @Override
            public void onSuccess(){
            }
            @Override
            public void onFailed(String error){
                ToastMsg.show("回答发送失败, 原因:"+error);
            }
        };
        // Names the file by the current time in milliseconds, so a time of 1000 gives ImagePath +
        // "1000.png".
        final String filePath = CKApplication.ImagePath + new Date().getTime() + ".png";
        // Runs save, then upload, then send. A failure at the save or upload step shows a toast
        // and keeps the screen open so the student can submit again.
        mWhiteboard.saveImageToFile(filePath, new InteractionSourceLayout.SaveImageResultListener() {
            @Override
            public void onSuccess() {
                BaseInfoInterface.uploadImage(filePath,new WebInterfaceGetResult(InteractionSubjectiveActivity.this) {
                    @Override
                    protected void onSuccess(WebInterfaceResult result) {
                        FileUrlEntity fileUrlEntity = result.ResultObject(FileUrlEntity.class);
                        msg.mAnswer = fileUrlEntity.url;
                        // finish() follows the send call without waiting for the listener, so send
                        // failures appear only as a toast.
                        mInteractionClient.sendPackage(msg,listener);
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
        // While an interaction is running, or before the service is bound, back is blocked so the
        // student cannot leave mid-question. Otherwise it closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mInteractionClient == null || mInteractionClient.isInteracting()) ToastMsg.show("返回键已屏蔽");
            else finish();
        }
        // super.onKeyDown is never called, so the base activity's own key handling is skipped for
        // every key.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results go to the whiteboard once initView has set it, then to the base class.
        if (mWhiteboard != null) {
            mWhiteboard.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}

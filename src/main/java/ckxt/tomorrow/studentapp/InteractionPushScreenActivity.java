/*
 * Shows a picture pushed through the interaction client service as the background of a whiteboard,
 * and closes on a lock message or when the user confirms. onCreate binds the service; when it
 * binds, the picture message is looked up by id in the received history and its bitmap is loaded
 * into the whiteboard. A receiver registered in initView swaps the picture on later pushes and
 * handles lock messages. onDestroy unregisters the receiver, releases the whiteboard and unbinds.
 */
package ckxt.tomorrow.studentapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import ckxt.tomorrow.publiclibrary.common.CKApplication;
import ckxt.tomorrow.publiclibrary.common.ImageAsyncHelper;
import ckxt.tomorrow.publiclibrary.interaction.InteractionClientService;
import ckxt.tomorrow.publiclibrary.interaction.InteractionService;
import ckxt.tomorrow.publiclibrary.interaction.iapackage.LockScreenMsg;
import ckxt.tomorrow.publiclibrary.interaction.iapackage.PictureMsg;
import ckxt.tomorrow.publiclibrary.whiteboard.Whiteboard;

public class InteractionPushScreenActivity extends Activity {
    private InteractionClientService mInteractionClient;
    private ServiceConnection mServiceConnection;
    /**
     * Id of the picture message in the received history; it starts from the intent (-1 when
     * absent) and is replaced by each later push broadcast.
     */
    private int mPictureId;
    private Whiteboard mWhiteboard;

    // 接收锁屏与推屏广播
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(InteractionService.BROADCAST_ACTION_LOCK)) {
                // 锁屏通知
                LockScreenMsg msg = intent.getParcelableExtra("msg");
                // Only a lock value of 1 closes the screen; all other values are ignored.
                switch (msg.mLock) {
                    case 1:
                        finish();
                        break;
                    default:
                        break;
                }
            }
            // A new push while this screen is open swaps the background instead of opening another
            // screen. Before the service is bound, the bind callback loads the newest mPictureId.
            if (intent.getAction().equals(CKApplication.AUTO_PUSH_SCREEN_ACTIVITY)) {
                // 启动推屏
                mPictureId = intent.getIntExtra("pictureId", -1);
                if (mInteractionClient == null) return;
                PictureMsg msg = (PictureMsg) mInteractionClient.findHistoryById(InteractionService.HistoryType.receive, mPictureId);
                ImageAsyncHelper imageAsyncHelper = new ImageAsyncHelper(InteractionPushScreenActivity.this);
                // The bitmap arrives asynchronously and replaces the whiteboard background.
                imageAsyncHelper.getBitmap(msg.mPicture, new ImageAsyncHelper.OnResultListener() {
                    @Override
                    public void onResult(Bitmap bitmap) {
                        mWhiteboard.setBackground(bitmap);
                    }
                });
            }
        }
    };

    @Override
    protected void onDestroy() {
        // The receiver is registered in initView, which onCreate always reaches, so it is
        // unregistered here without a check.
        unregisterReceiver(mReceiver);
        if (mWhiteboard != null) {
            mWhiteboard.onDestroy();
        }
        if (mServiceConnection != null) {
            unbindService(mServiceConnection);
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interaction_pushscreen);

        mPictureId = getIntent().getIntExtra("pictureId", -1);
        mServiceConnection = InteractionService.bindService(this, InteractionClientService.class, new InteractionService.OnBindResultListener() {
            @Override
            public void onResult(InteractionService service) {
                mInteractionClient = (InteractionClientService) service;
                // The same lookup and load run in the receiver, so a push that arrives before
                // binding is shown from the id saved in mPictureId.
                PictureMsg msg = (PictureMsg) mInteractionClient.findHistoryById(InteractionService.HistoryType.receive, mPictureId);
                ImageAsyncHelper imageAsyncHelper = new ImageAsyncHelper(InteractionPushScreenActivity.this);
                imageAsyncHelper.getBitmap(msg.mPicture, new ImageAsyncHelper.OnResultListener() {
                    @Override
                    public void onResult(Bitmap bitmap) {
                        mWhiteboard.setBackground(bitmap);
                    }
                });
            }
        });

        // initView sets mWhiteboard, which both the bind callback and the receiver draw into.
        initView();
    }

    private void initView() {
        mWhiteboard = (Whiteboard) findViewById(R.id.view);
        findViewById(R.id.btnClose).setOnClickListener(mOnPushScreenClick);

        // 注册广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(InteractionService.BROADCAST_ACTION_LOCK);
        intentFilter.addAction(CKApplication.AUTO_PUSH_SCREEN_ACTIVITY);
        // Both lock and push actions go to the one receiver, which tells them apart by action.
        registerReceiver(mReceiver, intentFilter);


    }

    /**
     * Asks for confirmation before closing the push screen.
     */
    View.OnClickListener mOnPushScreenClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // AlertDialog确定退出推屏显示界面
            AlertDialog.Builder builder = new AlertDialog.Builder(InteractionPushScreenActivity.this);
            builder.setTitle("温馨提示：").setMessage("确定退出推屏显示？").setIcon(android.R.drawable.ic_dialog_info)

                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setNegativeButton("取消", null).show();

        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While interacting, or before the service is bound, Back is ignored. super is not
            // called, so the default Back handling is not reached.
            if (mInteractionClient != null && !mInteractionClient.isInteracting()) {
                finish();
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the whiteboard when it exists, then to the default handling.
        if (mWhiteboard != null) {
            mWhiteboard.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}

/*
 * Screen shown while the teacher controls the class. It registers for control and disconnect
 * broadcasts in onCreate, unregisters in onDestroy, and finishes itself on either end signal.
 */
package ckxt.tomorrow.publiclibrary.interaction.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;

import ckxt.tomorrow.publiclibrary.interaction.InteractionService;
import ckxt.tomorrow.publiclibrary.interaction.iapackage.ActionControlMsg;
import ckxt.tomorrow.studentapp.R;

/**
 * 教师控制课堂时显示，教师结束控制（mState 为 0）或互动断开时关闭
 */
public class InteractionSyncActivity extends Activity {

	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A disconnect always closes the screen. A control message closes it only when its
			// state is 0, and any other state keeps it open.
			if (intent.getAction().equals(InteractionService.BROADCAST_DISCONNECT)) {
				finish();
			} else if (intent.getAction().equals(InteractionService.BROADCAST_ACTION_CONTROL)) {
				// This Parcelable extra is put under "msg" by the client service's receive method
				// for control lines.
				ActionControlMsg msg = intent.getParcelableExtra("msg");
				if (msg.mState == 0) {
					finish();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_interaction_sync);

		IntentFilter filter = new IntentFilter();
		filter.addAction(InteractionService.BROADCAST_ACTION_CONTROL);
		filter.addAction(InteractionService.BROADCAST_DISCONNECT);
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		// Must pair with the register call in onCreate, or the receiver would outlive the
		// activity.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 控制期间屏蔽返回键
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}

/*
 * Keeps a lock screen up for the student while bound to the interaction client service. It closes
 * when the service broadcasts a disconnect, or a lock message whose lock flag is 0. The Back key
 * is consumed and closes the screen only once the bound client reports no running interaction.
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
import android.widget.TextView;

import ckxt.tomorrow.publiclibrary.interaction.InteractionClientService;
import ckxt.tomorrow.publiclibrary.interaction.InteractionService;
import ckxt.tomorrow.publiclibrary.interaction.iapackage.LockScreenMsg;

public class InteractionLockActivity extends Activity {

	/**
	 * Null until the bind callback delivers the service; the Back handler checks it for null.
	 */
	private InteractionClientService mInteractionClient;
	private TextView mInteractionData;
	private ServiceConnection mServiceConnection;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_interaction_lock);
		mInteractionData = (TextView)findViewById(R.id.lock_id_tv);

		mServiceConnection = InteractionService.bindService(this, InteractionClientService.class, new InteractionService.OnBindResultListener() {
			@Override
			public void onResult(InteractionService service) {
				mInteractionClient = (InteractionClientService)service;
			}
		});

		IntentFilter filter = new IntentFilter();
		filter.addAction(InteractionService.BROADCAST_DISCONNECT);
		filter.addAction(InteractionService.BROADCAST_ACTION_LOCK);
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// this activity.
		registerReceiver(mReceiver,filter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		// Unbinds with the connection returned by bindService in onCreate.
		unbindService(mServiceConnection);
		super.onDestroy();
	}

	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(InteractionService.BROADCAST_DISCONNECT)){
				finish();
			}else if (intent.getAction().equals(InteractionService.BROADCAST_ACTION_LOCK)){
				LockScreenMsg msg = intent.getParcelableExtra("msg");
				// Only a lock flag of 0 closes the screen; any other value leaves it open.
				if (msg.mLock == 0) {
					finish();
				}
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back is always consumed. It closes this screen only once the service is bound and no
		// interaction is running.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if(mInteractionClient != null && !mInteractionClient.isInteracting()){
					finish();
				}
				handled = true;
				break;
			default:
				break;
		}
		return handled;
	}
}

/*
 * Shows the interaction welcome layout; its join button finishes with RESULT_OK so the caller can
 * go on, while back finishes without setting that result.
 */
package ckxt.tomorrow.studentapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * 互动课欢迎界面，点击按钮返回 RESULT_OK，主界面随后打开加入互动界面
 */
public class InteractionWelcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_interaction_welcome);
		findViewById(R.id.welcome_join_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}

/*
 * Shows a choice question received through the bound interaction client service and lets the
 * student pick options and submit them. Binding in onCreate delivers the client asynchronously;
 * only then is the question looked up by the intent's questionId and the views wired in initData,
 * so every listener relies on mLatestQuestion having been set by then. Taps update mCurrentChoices
 * and repaint all twelve option views; commit turns the selection into a sorted, bar-separated
 * index string sent as a QuestionAnsMsg. A successful send is posted to MyHandler, which appends
 * the answer to the question's mAnswers, blocking a second submission.
 */
package ckxt.tomorrow.studentapp;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ckxt.tomorrow.publiclibrary.common.ToastMsg;
import ckxt.tomorrow.publiclibrary.interaction.InteractionClientService;
import ckxt.tomorrow.publiclibrary.interaction.InteractionService;
import ckxt.tomorrow.publiclibrary.interaction.iapackage.QuestionAnsMsg;
import ckxt.tomorrow.publiclibrary.interaction.iapackage.QuestionMsg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InteractionChoiceActivity extends Activity {
	private QuestionMsg mLatestQuestion;

	/**
	 * Twelve option views, filled in initData at indices 0 to 11; each view's tag holds its own
	 * index, which becomes the submitted answer value.
	 */
	private TextView[] mAnswerViews = new TextView[12];
	private TextView mMore;
	private LinearLayout ly_e;
	private LinearLayout ly_i;
	/**
	 * Selected option views in tap order; a single-choice question keeps at most one here, and the
	 * order is only normalized by sorting when an answer is built.
	 */
	private List<View> mCurrentChoices = new ArrayList<>();

	private ServiceConnection mServiceConnection;
	private Handler mHandler = new MyHandler();
	/**
	 * Counts taps on the more button: the first tap reveals ly_e, the second reveals ly_i and
	 * hides the button, so extra options appear in two stages.
	 */
	private int mMoreClickCount = 0;

	private InteractionClientService mInteractionClient;
	/**
	 * Text color and drawable resource ids chosen in initData by question type; used to paint
	 * unselected and selected option views.
	 */
	private int mCurrentTextColor = 0;
	private int mCurrentTextBackground = 0;
	private int mCurrentTextBackgroundPressed = 0;

	private View.OnClickListener mMoreSelectClick = new View.OnClickListener() {
		public void onClick(View v) {

			if (mMoreClickCount == 0) {
				ly_e.setVisibility(View.VISIBLE);
				mMoreClickCount++;
			} else {
				ly_i.setVisibility(View.VISIBLE);
				mMore.setVisibility(View.GONE);
			}
		}
	};

	private View.OnClickListener mOnLookQuestionClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(InteractionChoiceActivity.this, InteractionChoiceQuestionActivity.class);
			// The question's mDescribe goes under the key questionId; the question screen displays
			// it as an image address.
			i.putExtra("questionId", mLatestQuestion.mDescribe);
			// 1 = single choice, 0 = multiple choice
			int choiceType = 0;
			if (mLatestQuestion.mType == QuestionMsg.QuestionType.choice)
				choiceType = 1;
			i.putExtra("choiceStyle", choiceType);
			startActivity(i);
		}
	};

	private View.OnClickListener mOnCommitClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			sendAnswerUtil();
		}
	};

	private View.OnClickListener mOnChoiceClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Single choice replaces the selection with the tapped view; other types toggle it, so
			// a second tap on a chosen option deselects it.
			if (mLatestQuestion.mType == QuestionMsg.QuestionType.choice) {
				mCurrentChoices.clear();
				mCurrentChoices.add(v);
			} else {
				if (mCurrentChoices.contains(v))
					mCurrentChoices.remove(v);
				else
					mCurrentChoices.add(v);
			}

			// Every view is reset to the unselected style first and the selection repainted
			// afterwards, so a view just deselected loses its highlight.
			for (TextView view : mAnswerViews) {
				view.setBackgroundResource(mCurrentTextBackground);
				view.setTextColor(mCurrentTextColor);
			}

			for (View view : mCurrentChoices) {
				view.setBackgroundResource(mCurrentTextBackgroundPressed);
				((TextView) view).setTextColor(getResources().getColor(R.color.white));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_selection);
		// The bind result arrives later through the listener, so mInteractionClient and
		// mLatestQuestion stay null until it fires. A missing questionId extra makes the history
		// lookup use -1.
		mServiceConnection = InteractionService.bindService(this, InteractionClientService.class, new InteractionService.OnBindResultListener() {
			@Override
			public void onResult(final InteractionService service) {
				if (service instanceof InteractionClientService) {
					mInteractionClient = (InteractionClientService) service;

					int id = getIntent().getIntExtra("questionId", -1);
					mLatestQuestion = (QuestionMsg) mInteractionClient.findHistoryById(InteractionService.HistoryType.receive, id);

					initData();
				}
			}
		});
	}

	private void initData() {
		mAnswerViews[0] = (TextView) findViewById(R.id.choice_a);
		mAnswerViews[1] = (TextView) findViewById(R.id.choice_b);
		mAnswerViews[2] = (TextView) findViewById(R.id.choice_c);
		mAnswerViews[3] = (TextView) findViewById(R.id.choice_d);
		mAnswerViews[4] = (TextView) findViewById(R.id.choice_e);
		mAnswerViews[5] = (TextView) findViewById(R.id.choice_f);
		mAnswerViews[6] = (TextView) findViewById(R.id.choice_g);
		mAnswerViews[7] = (TextView) findViewById(R.id.choice_h);
		mAnswerViews[8] = (TextView) findViewById(R.id.choice_i);
		mAnswerViews[9] = (TextView) findViewById(R.id.choice_j);
		mAnswerViews[10] = (TextView) findViewById(R.id.choice_k);
		mAnswerViews[11] = (TextView) findViewById(R.id.choice_l);
		ly_e = (LinearLayout) findViewById(R.id.ly_e);
		ly_i = (LinearLayout) findViewById(R.id.ly_i);
		mMore = (TextView) findViewById(R.id.more);

		// Both the single-choice and multiple-choice button pairs get the same listeners, but only
		// the pair matching the question type is made visible below.
		ImageView choiceType = (ImageView) findViewById(R.id.single);
		Button btnCommit = (Button) findViewById(R.id.single_choice_commit);
		Button btnLook = (Button) findViewById(R.id.single_choice_look);
		btnCommit.setOnClickListener(mOnCommitClick);
		btnLook.setOnClickListener(mOnLookQuestionClick);

		Button btnMultipleCommit = (Button) findViewById(R.id.multiple_choice_commit);
		Button btnMultipleLook = (Button) findViewById(R.id.multiple_choice_look);
		btnMultipleCommit.setOnClickListener(mOnCommitClick);
		btnMultipleLook.setOnClickListener(mOnLookQuestionClick);

		mMore.setOnClickListener(mMoreSelectClick);

		for (int i = 0; i < mAnswerViews.length; i++) {
			mAnswerViews[i].setOnClickListener(mOnChoiceClick);
			// The tag is the array index, for example choice_c gets 2; sendAnswerUtil reads it
			// back with a cast to int.
			mAnswerViews[i].setTag(i);
		}

		// QuestionType.choice is treated as single choice; any other type gets the multiple-choice
		// look and toggle behavior.
		if (mLatestQuestion.mType == QuestionMsg.QuestionType.choice) {
			choiceType.setImageResource(R.mipmap.single_choice_img);

			mCurrentTextColor = getResources().getColor(R.color.lime_green);
			mCurrentTextBackground = R.drawable.shape_single_choice_bg;
			mCurrentTextBackgroundPressed = R.drawable.shape_single_choice_bg_pressed;

			btnCommit.setVisibility(View.VISIBLE);
			btnLook.setVisibility(View.VISIBLE);
		} else {
			choiceType.setImageResource(R.mipmap.multiple_choice_img);

			mCurrentTextColor = getResources().getColor(R.color.orange_light);
			mCurrentTextBackground = R.drawable.shape_multiple_choice_bg;
			mCurrentTextBackgroundPressed = R.drawable.shape_multiple_choice_bg_pressed;

			btnMultipleCommit.setVisibility(View.VISIBLE);
			btnMultipleLook.setVisibility(View.VISIBLE);
		}
		// Initial paint of all options in the unselected style of the chosen type.
		for (TextView view : mAnswerViews) {
			view.setBackgroundResource(mCurrentTextBackground);
			view.setTextColor(mCurrentTextColor);
		}
	}

	@Override
	protected void onDestroy() {
		if (mServiceConnection != null) unbindService(mServiceConnection);
		super.onDestroy();
	}

	private void sendAnswerUtil() {
		// Checks run in order: client bound and interacting, question present, not yet answered,
		// at least one option chosen; each failure shows a toast and returns without sending.
		if (mInteractionClient == null || !mInteractionClient.isInteracting()) {
			ToastMsg.show("未加入互动");
			return;
		}

		if (mLatestQuestion == null) {
			ToastMsg.show("老师尚未提问");
			return;
		}
		// mAnswers gains an entry only after a successful send via MyHandler, so this refuses a
		// repeat answer to the same question object.
		if (!mLatestQuestion.mAnswers.isEmpty()) {
			ToastMsg.show("最近一次提问已回答，不允许重复作答");
			return;
		}

		QuestionAnsMsg answer = new QuestionAnsMsg(null, mLatestQuestion.mId, "");

		if (mCurrentChoices.isEmpty()) {
			ToastMsg.show("请回答问题");
			return;
		}

		List<Integer> choices = new ArrayList<>();
		for (View view : mCurrentChoices) {
			choices.add((int) view.getTag());
		}

		// Sorting makes the string independent of tap order: tapping D then A gives tags 3 and 0,
		// sorted to 0 and 3, sent as 0|3. choices.get(0) below cannot fail because an empty
		// selection returned earlier.
		Collections.sort(choices);

		// Selected option indices joined with '|'
		String result = "" + choices.get(0);
		for (int i = 1; i < choices.size(); i++) {
			result += "|" + choices.get(i);
		}

		answer.mAnswer = result;
		sendQuestionAnsMsg(answer);
		// The screen closes without waiting for the send result. Success is still recorded through
		// mHandler.
		finish();
	}

	private void sendQuestionAnsMsg(final QuestionAnsMsg msg) {
		// onFailed only shows the error in a toast and records nothing; sendAnswerUtil finishes
		// the screen right after this call either way.
		mInteractionClient.sendPackage(msg, new InteractionService.OnResultListener() {
			@Override
			public void onSuccess() {
				// The answer is recorded through mHandler, which was created on the main thread, so
				// mAnswers changes there.
				Message message = new Message();
				message.what = 0;
				message.obj = msg;
				mHandler.sendMessage(message);
			}

			@Override
			public void onFailed(String error) {
				ToastMsg.show("消息发送失败, 原因:" + error);
			}
		});
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes the screen only once the service is bound and no interaction is running.
			if (mInteractionClient != null && !mInteractionClient.isInteracting()) {
				finish();
			}
		}
		return false;
	}

	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// what 0 is the only message kind; its obj is the QuestionAnsMsg that was sent.
			switch (msg.what) {
				case 0:
					QuestionAnsMsg answer = (QuestionAnsMsg) msg.obj;
					// Once appended, later sendAnswerUtil calls on this question object stop at
					// the already-answered check.
					mLatestQuestion.mAnswers.add(answer);
					break;
			}
		}
	}
}

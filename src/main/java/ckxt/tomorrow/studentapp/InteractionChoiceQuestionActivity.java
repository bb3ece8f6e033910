/*
 * Shows a question image with one close button, styled for single or multiple choice. The image
 * address arrives in the questionId extra and is loaded asynchronously by ImageAsyncHelper;
 * choiceStyle 1, also the default when absent, shows the single-choice button and any other value
 * the multiple-choice one.
 */
package ckxt.tomorrow.studentapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import ckxt.tomorrow.publiclibrary.common.ImageAsyncHelper;

public class InteractionChoiceQuestionActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_selection_question);

		String imgUrl = getIntent().getStringExtra("questionId");

		ImageView ivQuestion = (ImageView) findViewById(R.id.question);
		ImageAsyncHelper imageAsyncHelper = new ImageAsyncHelper(this);
		imageAsyncHelper.display(ivQuestion, imgUrl);

		Button btnSingleChoice = (Button) findViewById(R.id.single_choice_questionBtn);
		Button btnMultipleChoice = (Button) findViewById(R.id.multiple_choice_questionBtn);
		btnSingleChoice.setOnClickListener(this);
		btnMultipleChoice.setOnClickListener(this);

		int choiceType = getIntent().getIntExtra("choiceStyle", 1);
		if (choiceType == 1) {
			btnSingleChoice.setVisibility(View.VISIBLE);
		} else {
			btnMultipleChoice.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onClick(View v) {
		// Either visible button simply closes the screen, returning to the answer screen beneath
		// it.
		finish();
	}
}

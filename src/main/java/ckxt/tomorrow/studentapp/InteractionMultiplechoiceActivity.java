/*
 * Shows a question received through the interaction client service and collects one answer per
 * sub-question, then sends all answers back as one message. Once the service binds, the question's
 * description is split on "&HDKT&": field 5 is the picture, field 3 the number of sub-questions
 * and field 2 the kind (0 single choice, 1 multiple choice, anything else true/false). initData
 * wires the views and builds one list row per sub-question. The answer buttons write into the row
 * at hId, and tapping a row moves hId and rebuilds the button highlights through getItems.
 * Submitting joins the rows into one string and sends it, and the screen closes when the send
 * succeeds.
 */
package ckxt.tomorrow.studentapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ckxt.tomorrow.publiclibrary.common.ImageAsyncHelper;
import ckxt.tomorrow.publiclibrary.common.LoadingDisplayHelper;
import ckxt.tomorrow.publiclibrary.common.ToastMsg;
import ckxt.tomorrow.publiclibrary.entity.MyResourceMess;
import ckxt.tomorrow.publiclibrary.interaction.InteractionClientService;
import ckxt.tomorrow.publiclibrary.interaction.InteractionServerService;
import ckxt.tomorrow.publiclibrary.interaction.InteractionService;
import ckxt.tomorrow.publiclibrary.interaction.iapackage.QuestionAnsMsg;
import ckxt.tomorrow.publiclibrary.interaction.iapackage.QuestionMsg;
import ckxt.tomorrow.studentapp.adapter.InteractionMultiplechoiceAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InteractionMultiplechoiceActivity extends Activity {
    private TextView mChoiceType;
    private ImageView mQuestionImage;
    private ListView mAnswerList;
    private TextView mSum;
    private int mCurrentTextBackground = 0;
    private int mCurrentTextBackgroundPressed = 0;
    private List<View> mCurrentChoices = new ArrayList<View>();
    private List<Integer> mCurrentChoiceeid = new ArrayList<>();
    /**
     * Indexes 0 to 5 hold the A to F buttons, 6 the yes button and 7 the no button; setBackground
     * repaints all eight, so each slot must be filled before it runs.
     */
    private Button[] mAnswerButtons = new Button[8];
    private RelativeLayout mChoicelayout;
    private RelativeLayout mJudgelayout;
    private int mQuestionId;
    private QuestionMsg mQuestionMsg;
    private InteractionClientService mInteractionClient;
    private ServiceConnection mServiceConnection;
    private InteractionServerService mInteractionServer;
    MyResourceMess MyResourceMess;
    private InteractionMultiplechoiceAdapter mAdapter;
    private String mPicture;
    private int mQuestionsum;
    /**
     * 0 means single choice, 1 multiple choice, and any other value true/false; it is parsed from
     * description field 2.
     */
    int mType;
    String mChoiceText;
    /**
     * One row per sub-question: the id is the 1-based position as a string and the name is the
     * stored answer, with "" meaning unanswered.
     */
    List<MyResourceMess> list = new ArrayList<MyResourceMess>();
    /**
     * Working copy of the answer for row hId; it is reloaded from the row by getItems and by row
     * taps before addAnswer edits it.
     */
    String answer = "";
    /**
     * Index of the row that button presses write into; after the last single or true/false answer
     * it can equal list.size().
     */
    int hId = 0;
    int mUnansweredCount = 0 ;
    /**
     * Cursor that mOnSelectedClick uses to move the adapter highlight; row taps and single answers
     * keep it in step with hId.
     */
    int mId = 0;
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interaction_multiplechoice);
        mQuestionId = getIntent().getIntExtra("questionId", -1);
        // All setup waits for the bind callback, because the question is read from the service's
        // received history by the id from the intent (-1 when absent).
        mServiceConnection = InteractionService.bindService(this, InteractionClientService.class, new InteractionService.OnBindResultListener() {
            @Override
            public void onResult(InteractionService service) {
                mInteractionClient = (InteractionClientService) service;
                mQuestionMsg = (QuestionMsg) mInteractionClient.findHistoryById(InteractionService.HistoryType.receive, mQuestionId);
                if (mQuestionMsg == null || mQuestionMsg.mDescribe == null) {
                    finish();
                    return;
                }
                // At least six fields are needed, since indexes 2, 3 and 5 are read; a shorter
                // description closes the screen.
                String[] describe = mQuestionMsg.mDescribe.split("&HDKT&");
                if (describe.length < 6) {
                    finish();
                    return;
                }
                mPicture = describe[5];

                // A non-numeric count or kind closes the screen instead of building a broken list.
                try {
                    // 获取总题数
                    mQuestionsum = Integer.parseInt(describe[3]);
                    //获取题目类型
                    mType = Integer.parseInt(describe[2]);
                } catch (NumberFormatException e) {
                    finish();
                    return;
                }
                ImageAsyncHelper imageAsyncHelper = new ImageAsyncHelper(InteractionMultiplechoiceActivity.this);
                // The loading indicator stays up until the bitmap callback hides it.
                LoadingDisplayHelper.singleton.show(InteractionMultiplechoiceActivity.this);
                imageAsyncHelper.getBitmap(mPicture, new ImageAsyncHelper.OnResultListener() {
                    @Override
                    public void onResult(Bitmap bitmap) {
                        mQuestionImage.setImageBitmap(bitmap);
                        LoadingDisplayHelper.singleton.hide();
                    }
                });
                // initData must run after mQuestionsum and mType are parsed, because it sizes the
                // list and picks the layout from them.
                initData();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (mServiceConnection != null) unbindService(mServiceConnection);
        super.onDestroy();
    }

    /**
     * Looks up the views, attaches the listeners, labels and lays out the screen by question kind,
     * and fills the list with empty rows.
     */
    private void initData() {
        mChoiceType = (TextView) findViewById(R.id.choice_type);
        mQuestionImage = (ImageView) findViewById(R.id.content_image);
        mAnswerList = (ListView) findViewById(R.id.list_answer);
        mSum = (TextView) findViewById(R.id.sum_multiplechoice);
        mCurrentTextBackground = R.drawable.shape_single_choice_bg;
        mCurrentTextBackgroundPressed = R.drawable.shape_single_choice_bg_pressed;
        mChoicelayout = (RelativeLayout) findViewById(R.id.bottom_multiplechoice);
        mJudgelayout = (RelativeLayout) findViewById(R.id.bottom_multiplejudge);
        mAnswerButtons[0] = (Button) findViewById(R.id.button_A);
        mAnswerButtons[1] = (Button) findViewById(R.id.button_B);
        mAnswerButtons[2] = (Button) findViewById(R.id.button_C);
        mAnswerButtons[3] = (Button) findViewById(R.id.button_D);
        mAnswerButtons[4] = (Button) findViewById(R.id.button_E);
        mAnswerButtons[5] = (Button) findViewById(R.id.button_F);
        mAnswerButtons[6] = (Button) findViewById(R.id.button_yes);
        mAnswerButtons[7] = (Button) findViewById(R.id.button_no);
        for (int i = 0; i < mAnswerButtons.length; i++) {
            mAnswerButtons[i].setOnClickListener(mOnSelectedClick);
            mAnswerButtons[i].setTag(i);

        }
        RelativeLayout submit = (RelativeLayout) findViewById(R.id.submit_multiplechoice);

        submit.setOnClickListener(mOnSubmitClick);
        mQuestionImage.setOnClickListener(mOnLookQuestionClick);
        mAnswerList.setOnItemClickListener(mOnAnswerClick);

        if (mType == 0) {
            mChoiceType.setText("单选题");
        } else if (mType == 1) {
            mChoiceType.setText("多选题");
        } else {
            mChoiceType.setText("判断题");
        }
        // True/false shows only the yes/no bar; both other kinds show the A to F bar.
        if (mType == 2) {
            mJudgelayout.setVisibility(View.VISIBLE);
        } else {
            mChoicelayout.setVisibility(View.VISIBLE);
        }
        for (View view : mAnswerButtons) {
            view.setBackgroundResource(mCurrentTextBackground);
        }
        // For example, mQuestionsum 3 gives rows "1", "2" and "3", each with an empty answer; a
        // count of 0 or less gives an empty list.
        for (int i = 0; i < mQuestionsum; i++) {
            MyResourceMess row = new MyResourceMess();
            String id = String.valueOf(i + 1);
            row.setId(id);
            row.setName("");
            list.add(row);
        }
        // hId is still 0 here, so the adapter starts from the first row.
        mAdapter = new InteractionMultiplechoiceAdapter(this, list, hId);
        mAnswerList.setAdapter(mAdapter);
    }

    private AdapterView.OnItemClickListener mOnAnswerClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Tapping a row makes it the current question. getItems then re-highlights the buttons
            // from the answer already stored for it.
            mAdapter.setSelection(position);
            mId = position;
            hId = position;
            answer = list.get(position).getName();
            mCurrentChoices.clear();
            getItems();
        }
    };


    /**
     * Maps the pressed button to its symbol, updates the highlighted set, then stores the answer
     * through addAnswer.
     */
    private View.OnClickListener mOnSelectedClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.button_A) {
                mChoiceText = "A";

            } else if (id == R.id.button_B) {
                mChoiceText = "B";

            } else if (id == R.id.button_C) {
                mChoiceText = "C";

            } else if (id == R.id.button_D) {
                mChoiceText = "D";

            } else if (id == R.id.button_E) {
                mChoiceText = "E";

            } else if (id == R.id.button_F) {
                mChoiceText = "F";

            } else if (id == R.id.button_yes) {
                mChoiceText = "√";
            } else {
                mChoiceText = "×";
            }
            // Multiple choice toggles the button in the set; the other kinds keep exactly one
            // highlighted button.
            if (mType == 1) {
                if (mCurrentChoices.contains(v)) {
                    mCurrentChoices.remove(v);
                } else {
                    mCurrentChoices.add(v);
                }
            } else {
                mCurrentChoices.clear();
                mCurrentChoices.add(v);
            }
            // Multiple choice stays on the same row so more letters can be added; the other kinds
            // move on one row per press.
            if (mType == 1) {
                setBackground();
                addAnswer();
            } else {
                // Example with 3 rows and mId 2: the highlight moves to 3, addAnswer stores the
                // answer in row 2, and mId becomes 3, which equals the size, so the buttons are
                // cleared. Further presses then change nothing visible until a row is tapped.
                if (mId < list.size()) {
                    mAdapter.setSelection(mId + 1);
                    setBackground();
                    addAnswer();
                    if (mId < list.size()) {
                        mId = mId + 1;
                    }
                    if (mId == list.size()) {
                        mCurrentChoices.clear();
                        setBackground();

                    }
                }
            }
        }
    };

    /**
     * Rebuilds the highlighted set from the stored answer of row hId; hId must be below
     * list.size(). For example, a stored "AC" highlights the A and C buttons.
     */
    public void getItems() {
        answer = list.get(hId).getName();
        mCurrentChoices.clear();
        if (answer.contains("A")) {
            View view = findViewById(R.id.button_A);
            mCurrentChoices.add(view);
        }
        if (answer.contains("B")) {
            View view = findViewById(R.id.button_B);
            mCurrentChoices.add(view);

        }
        if (answer.contains("C")) {
            View view = findViewById(R.id.button_C);
            mCurrentChoices.add(view);

        }
        if (answer.contains("D")) {
            View view = findViewById(R.id.button_D);
            mCurrentChoices.add(view);

        }
        if (answer.contains("E")) {
            View view = findViewById(R.id.button_E);
            mCurrentChoices.add(view);

        }
        if (answer.contains("F")) {
            View view = findViewById(R.id.button_F);
            mCurrentChoices.add(view);

        }
        if (answer.contains("√")) {
            View view = findViewById(R.id.button_yes);
            mCurrentChoices.add(view);

        }
        if (answer.contains("×")) {
            View view = findViewById(R.id.button_no);
            mCurrentChoices.add(view);

        }
        setBackground();
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Clears every button first, then marks the current choices; reversing the order would leave
     * all buttons plain.
     */
    public void setBackground() {
        for (View view : mAnswerButtons) {
            view.setBackgroundResource(mCurrentTextBackground);
        }
        for (View view : mCurrentChoices) {
            view.setBackgroundResource(mCurrentTextBackgroundPressed);
        }
    }

    private View.OnClickListener mOnLookQuestionClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The picture string travels under the key "questionId", and choiceStyle is 1 only
            // when the question message's type is choice.
            Intent intent = new Intent(InteractionMultiplechoiceActivity.this, InteractionChoiceQuestionActivity.class);
            intent.putExtra("questionId", mPicture);
            int choiceStyle = 0;
            if (mQuestionMsg.mType == QuestionMsg.QuestionType.choice) {
                choiceStyle = 1;
            }
            intent.putExtra("choiceStyle", choiceStyle);
            startActivity(intent);
        }
    };

    /**
     * Writes the pressed symbol into row hId, replacing the row object rather than editing it,
     * then refreshes and scrolls the list.
     */
    public void addAnswer() {
        if (mType == 1) {
            // Multiple choice toggles the letter and sorts: with "C" stored, pressing A gives
            // "CA", which sorts to "AC"; pressing C again gives "A".
            if (answer.contains(mChoiceText)) {
                answer = answer.replace(mChoiceText, "");
            } else {
                answer = answer + mChoiceText;
            }
            char[] arrays = answer.toCharArray();
            // 进行排序
            Arrays.sort(arrays);
            // 按照charAt(0) + charAt(1)+... 顺序得到字符串
            answer = new String(arrays);
        } else {
            answer = mChoiceText;
        }
        String id = String.valueOf(hId+1);
        MyResourceMess row = new MyResourceMess();
        row.setId(id);
        row.setName(answer);
        list.set(hId, row);
        mAdapter.notifyDataSetChanged();
        // The scroll is posted so it runs after the list has handled the data change.
        mAnswerList.post(new Runnable() {
            @Override
            public void run() {
                mAnswerList.smoothScrollToPosition(hId);
            }
        });
        // Single choice and true/false advance to the next row. After the last row hId equals
        // list.size(), so getItems is skipped to avoid reading past the end.
        if (mType != 1) {
            if (hId < list.size()) {
                hId = hId + 1;
                if (hId < list.size()) {
                    getItems();
                }

            }
        }
    }

    /**
     * Counts empty rows and asks for confirmation either way; only the dialog text differs.
     */
    private View.OnClickListener mOnSubmitClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // 判断是否答完题
            mUnansweredCount = 0;
            for (int k = 0; k < list.size(); k++) {
                if (list.get(k).getName().equals("")) {
                    mUnansweredCount = mUnansweredCount + 1;
                }
            }
            if (mUnansweredCount == 0) {
                new AlertDialog.Builder(InteractionMultiplechoiceActivity.this)
                        .setTitle("温馨提示")
                        .setMessage(" 确定提交答案吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                sendAnswerUtil();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .create()
                        .show();

            } else {
                new AlertDialog.Builder(InteractionMultiplechoiceActivity.this)
                        .setTitle("温馨提示")
                        .setMessage("你还有" + mUnansweredCount + "道题未做，确定提交答案吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                sendAnswerUtil();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                // Cancelling resets the count so a stale value is not left behind.
                                mUnansweredCount = 0;
                            }
                        })
                        .create()
                        .show();
            }
        }
    };

    /**
     * Refuses to send when the client is not interacting, no question is held, or the question
     * already has an answer recorded; otherwise it builds and sends the joined answer string.
     */
    private void sendAnswerUtil() {

        if (mInteractionClient == null || !mInteractionClient.isInteracting()) {
            // 尚未加入互动
            ToastMsg.show("未加入互动");
        } else if (mQuestionMsg == null) {
            ToastMsg.show("老师尚未提问");
        } else if (!mQuestionMsg.mAnswers.isEmpty()) {
            ToastMsg.show("最近一次提问已回答，不允许重复作答");
        } else {
            // The answer message is tied to the question through its id; mAnswer starts empty and
            // is filled below.
            final QuestionAnsMsg msg = new QuestionAnsMsg(null, mQuestionMsg.mId, "");

            String answers = "";
            boolean allAnswered = true;
            for (int i = 0; i < list.size(); i++) {
                String str = list.get(i).getName();
                if ("".equals(str)) {
                    // Unanswered rows are sent as "N".
                    str = "N";
                }
                char[] choices = str.toCharArray();
                if (choices.length == 0) {
                    allAnswered = false;
                } else {
                    String answer = String.valueOf(choices[0]);
                    // A row's symbols are joined with "|", so "AC" becomes "A|C".
                    for (int j = 1; j < choices.length; j++) {

                        answer = answer + "|" + choices[j];
                    }
                    answers += "&DFJY&" + answer;
                }
            }
            if (allAnswered) {
                // Every row adds "&DFJY&" in front of its answer, and substring(6) drops the first
                // separator. For example, rows "AC", "" and "B" give "A|C&DFJY&N&DFJY&B".
                msg.mAnswer = answers.substring(6);

            }
            // The tick and cross used on screen are sent as 对 and 错.
            msg.mAnswer = msg.mAnswer.replace("√","对").replace("×","错");
            if (allAnswered) {
                sendQuestionAnsMsg(msg);
            } else {
                ToastMsg.show("请答完题再提交");
            }
        }
    }

    /**
     * On success, the message is recorded in the question's answers, so a later submit hits the
     * already-answered check, and the screen closes. On failure, the error is shown and the screen
     * stays open so the student can retry.
     */
    private void sendQuestionAnsMsg(final QuestionAnsMsg msg) {
        InteractionService.OnResultListener listener = new InteractionService.OnResultListener() {
            @Override
            public void onSuccess() {
                mQuestionMsg.mAnswers.add(msg);
                finish();
            }

            @Override
            public void onFailed(String error) {
                ToastMsg.show("消息发送失败, 原因:" + error);
            }
        };
        mInteractionClient.sendPackage(msg, listener);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While interacting, or before the service is bound, Back is ignored. super is never
            // called, so the default Back handling is not reached.
            if (mInteractionClient != null && !mInteractionClient.isInteracting()) {
                finish();
            }
        }
        return false;
    }
}

/*
 * Sends questions from the teacher side, answers them on each question screen and reads the
 * teacher log. This checks how each answer is encoded and that a second answer to the same
 * question is refused. Single choice sends the index of the option picked last. Multiple choice
 * sends sorted indices joined by a bar. The answer sheet joins its rows with &DFJY&, with N for an
 * unanswered row. True/false rows become 对 and 错. Back pressed before the service is bound keeps
 * each question screen open.
 */
package ckxt.tomorrow.studentapp;

import android.app.Activity;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import ckxt.tomorrow.stubs.TeacherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 8: answers reach the teacher in their encoding; a second answer is refused. */
public class InteractionAnswerTest extends InteractionTestBase {

    private void assertAnswer(String answer) {
        // The log line must name the student, the id of the last question sent and the exact
        // encoded answer; a failure shows the whole log.
        assertTrue(teacherSaid(), TeacherServer.output.contains("answer from 张三 to question " + lastSentId() + ": " + answer));
    }

    @Test
    public void choiceAnswerReachesTeacher() {
        joinByIp();
        teacher("choice p1_red.png");
        assertEquals(InteractionChoiceActivity.class, host.top().getClass());
        host.click("choice_c", 0);
        host.click("choice_b", 0);
        host.click("single_choice_commit", 0);
        host.waitMs(400);
        // C and then B: single choice keeps only the latest pick, and B is index 1 counting from A
        // = 0.
        assertAnswer("1");
        assertEquals(InteractionMainActivity.class, host.top().getClass());
    }

    @Test
    public void multiChoiceSendsSortedIndicesAndSecondAnswerIsRefused() {
        joinByIp();
        teacher("multiChoice p1_red.png");
        host.click("choice_d", 0);
        host.click("choice_a", 0);
        host.click("choice_b", 0);
        host.click("choice_c", 0);
        host.click("choice_b", 0);
        host.click("multiple_choice_commit", 0);
        host.waitMs(400);
        // D, A, B, C, B: the second B unselects it, leaving A, C and D, which are sent in
        // ascending order as 0|2|3 whatever the click order.
        assertAnswer("0|2|3");
        // Drains the earlier toasts, so the check below sees only the refusal.
        host.newToasts();

        redeliverQuestion(lastSentId());
        assertEquals(InteractionChoiceActivity.class, host.top().getClass());
        host.click("choice_a", 0);
        host.click("multiple_choice_commit", 0);
        host.waitMs(300);
        assertTrue(host.newToasts().contains("最近一次提问已回答，不允许重复作答"));
        // Splitting on the marker counts answer lines; exactly one answer reached the teacher.
        assertEquals(1, teacherSaid().split("answer from").length - 1);
    }

    @Test
    public void answerSheetRowsAndButtonsReachTeacher() {
        joinByIp();
        // The asserts show that type 0 opens the sheet as 单选题 and type 1 as 多选题; the count gives
        // the number of rows.
        teacher("moreQuestion 0 3 p1_red.png");
        assertEquals(InteractionMultiplechoiceActivity.class, host.top().getClass());
        assertEquals("单选题", text("choice_type"));
        host.click("button_D", 0);
        host.click("button_B", 0);
        host.item("list_answer", 0);
        host.click("button_A", 0);
        host.click("submit_multiplechoice", 0);
        assertEquals("温馨提示 | 你还有1道题未做，确定提交答案吗？", dialogText());
        host.dialog("positive");
        host.waitMs(400);
        // The expected string fits each button press filling the current row and moving to the
        // next. D fills row 0, B fills row 1, then tapping row 0 and pressing A replaces D. Row 2
        // stays N, the one unanswered question in the dialog.
        assertAnswer("A&DFJY&B&DFJY&N");
        assertEquals(InteractionMainActivity.class, host.top().getClass());
    }

    @Test
    public void answerSheetMultipleJoinsLettersTrueFalseMapsToWordsResubmitRefused() {
        joinByIp();
        teacher("moreQuestion 1 2 p1_red.png");
        assertEquals("多选题", text("choice_type"));
        host.click("button_C", 0);
        host.click("button_A", 0);
        host.click("button_E", 0);
        host.click("button_E", 0);
        host.click("submit_multiplechoice", 0);
        host.dialog("positive");
        host.waitMs(400);
        // C, A, E, E: the second E unselects it, the letters are sent sorted as A|C, and the
        // second row stays N.
        assertAnswer("A|C&DFJY&N");

        teacher("moreQuestion 2 2 p1_red.png");
        assertEquals("判断题", text("choice_type"));
        host.click("button_yes", 0);
        host.click("button_no", 0);
        host.click("submit_multiplechoice", 0);
        // With no unanswered rows, the dialog has no count of missing questions.
        assertEquals("温馨提示 |  确定提交答案吗？", dialogText());
        host.dialog("positive");
        host.waitMs(400);
        // yes and no fill rows 0 and 1 in turn and are sent as 对 and 错.
        assertAnswer("对&DFJY&错");

        host.newToasts();
        redeliverQuestion(lastSentId());
        host.click("button_no", 0);
        host.click("submit_multiplechoice", 0);
        host.dialog("positive");
        host.waitMs(300);
        assertTrue(host.newToasts().contains("最近一次提问已回答，不允许重复作答"));
        // The refused resubmit adds no line, so the log still holds two answers: one from the
        // multiple-choice sheet and one from the true/false sheet.
        assertEquals(2, teacherSaid().split("answer from").length - 1);
    }

    @Test
    public void backBeforeTheServiceIsBoundKeepsTheQuestionScreen() {
        for (Class<? extends Activity> cls : Arrays.asList(InteractionChoiceActivity.class, InteractionMultiplechoiceActivity.class,
                InteractionSubjectiveActivity.class, InteractionTakingPicturesActivity.class)) {
            // create() alone does not start or resume the screen, so no service is bound when back
            // is pressed.
            Activity screen = Robolectric.buildActivity(cls).create().get();
            screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertFalse(cls.getSimpleName(), screen.isFinishing());
        }
    }
}

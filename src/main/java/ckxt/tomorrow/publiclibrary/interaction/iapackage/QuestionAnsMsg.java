/*
 * Answer sent to the teacher. sendPackage tags it "answer" and records it under mQuestionId.
 */
package ckxt.tomorrow.publiclibrary.interaction.iapackage;

/**
 * 学生对提问的回答
 */
public class QuestionAnsMsg {
	public String mFrom;
	public int mQuestionId;
	public String mAnswer;

	public QuestionAnsMsg(String from, int questionId, String answer) {
		mFrom = from;
		mQuestionId = questionId;
		mAnswer = answer;
	}
}

/*
 * Question received from the teacher and looked up later by mId. transient keeps mAnswers out of
 * Gson, so after parsing it stays the empty list set here.
 */
package ckxt.tomorrow.publiclibrary.interaction.iapackage;

import java.util.ArrayList;
import java.util.List;

/**
 * 教师的提问。mAnswers 是本机已发送的回答，不在网络上传输
 */
public class QuestionMsg {
	public enum QuestionType {
		shortAns, capture, choice, multiChoice, moreQuestion
	}

	public int mId;
	public QuestionType mType;
	public String mDescribe;
	public transient List<QuestionAnsMsg> mAnswers = new ArrayList<QuestionAnsMsg>();
}

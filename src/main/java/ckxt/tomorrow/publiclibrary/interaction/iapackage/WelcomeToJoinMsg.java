/*
 * Welcome reply holding a group name. Gson fills it from the network line, and the Parcelable
 * methods copy that single string, which may be null, into and out of a broadcast extra.
 */
package ckxt.tomorrow.publiclibrary.interaction.iapackage;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 教师端对加入互动的学生的欢迎消息
 */
public class WelcomeToJoinMsg implements Parcelable {
	public String mGroupName;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mGroupName);
	}

	public static final Creator<WelcomeToJoinMsg> CREATOR = new Creator<WelcomeToJoinMsg>() {
		@Override
		public WelcomeToJoinMsg createFromParcel(Parcel source) {
			WelcomeToJoinMsg msg = new WelcomeToJoinMsg();
			msg.mGroupName = source.readString();
			return msg;
		}

		@Override
		public WelcomeToJoinMsg[] newArray(int size) {
			return new WelcomeToJoinMsg[size];
		}
	};
}

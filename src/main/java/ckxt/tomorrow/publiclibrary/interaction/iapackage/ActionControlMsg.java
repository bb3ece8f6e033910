/*
 * Control command carried as a single int. Gson parses it from the network, and it is passed
 * between components as a Parcelable. createFromParcel reads back exactly the one int that
 * writeToParcel wrote.
 */
package ckxt.tomorrow.publiclibrary.interaction.iapackage;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 教师的控制指令：mState 大于 0 开始控制，0 结束控制
 */
public class ActionControlMsg implements Parcelable {
	public int mState;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mState);
	}

	public static final Creator<ActionControlMsg> CREATOR = new Creator<ActionControlMsg>() {
		@Override
		public ActionControlMsg createFromParcel(Parcel source) {
			ActionControlMsg msg = new ActionControlMsg();
			msg.mState = source.readInt();
			return msg;
		}

		@Override
		public ActionControlMsg[] newArray(int size) {
			return new ActionControlMsg[size];
		}
	};
}

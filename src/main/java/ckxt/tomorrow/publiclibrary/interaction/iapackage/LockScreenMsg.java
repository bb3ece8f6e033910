/*
 * Lock command holding one int that travels as a Parcelable extra. writeToParcel and
 * createFromParcel must stay in step, each writing or reading only the single mLock int.
 */
package ckxt.tomorrow.publiclibrary.interaction.iapackage;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 锁屏指令：mLock 1 锁屏，0 解锁
 */
public class LockScreenMsg implements Parcelable {
	public int mLock;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mLock);
	}

	public static final Creator<LockScreenMsg> CREATOR = new Creator<LockScreenMsg>() {
		@Override
		public LockScreenMsg createFromParcel(Parcel source) {
			LockScreenMsg msg = new LockScreenMsg();
			msg.mLock = source.readInt();
			return msg;
		}

		@Override
		public LockScreenMsg[] newArray(int size) {
			return new LockScreenMsg[size];
		}
	};
}

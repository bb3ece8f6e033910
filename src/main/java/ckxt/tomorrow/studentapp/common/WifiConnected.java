/*
 * Reports whether the Wi-Fi network is connected, and treats a missing Wi-Fi NetworkInfo as not
 * connected.
 */
package ckxt.tomorrow.studentapp.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class WifiConnected {

	/**
	 * 是否已连接 wifi
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}
}

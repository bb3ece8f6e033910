/*
 * Stores and reads small string values in Android SharedPreferences: a per-user latest data id, a
 * login id, a microsite background id and an interaction string. Each save writes one key and
 * calls commit. Each read returns "0" when the key was never saved. The background id and the
 * interaction string share one preferences file but use different keys.
 */
package ckxt.tomorrow.studentapp.common;

import android.content.Context;
import android.content.SharedPreferences;

public class DataSharedPreferencesUtil {
	/*
	 * 保存最新的ID，每次获取保存
	 */
	public static void saveTheLatestData(Context context,String userId,String latestDataId) {
		// The preferences file is named after userId, so each user keeps a separate latest id, and
		// saving for one user leaves the others untouched.
		SharedPreferences settings = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("latestDataId",latestDataId);
		// commit writes to disk synchronously, so on the main thread this call blocks until the
		// write finishes.
		editor.commit();
	}
	/*
	 * 获取最新的ID
	 */
	public static String getTheLatestData(Context context,String userId) {
		SharedPreferences settings = context.getSharedPreferences(userId,Context.MODE_PRIVATE);
		// Because the default is "0", a caller cannot tell an id that was never saved from one
		// saved as "0".
		String loginDataId = settings.getString("latestDataId", "0");
		return loginDataId;
	}
	/*
	 * 登录 保存最新ID
	 */
	private static final String LOGIN_ROOT_NODE_NAME ="LoginIdData";
	public static void saveLoginIdData(Context context,String loginDataId) {
		SharedPreferences settings = context.getSharedPreferences(LOGIN_ROOT_NODE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("loginDataId",loginDataId);
		editor.commit();
	}
	/*
	 * 从登录中获取最新的ID
	 */
	public static String getLoginIdData(Context context) {
		SharedPreferences settings = context.getSharedPreferences(LOGIN_ROOT_NODE_NAME,Context.MODE_PRIVATE);
		String loginDataId = settings.getString("loginDataId", "0");
		return loginDataId;
	}
	
	/*
	 * 微站主页背景图ID
	 */
	private static final String MICROSITE_HOMEPAGE_BACKGROUND_ID = "BackgroundId";
	public static void saveMicroSiteHomePageBackgroundIdData(Context context,String backgroundId) {
		SharedPreferences settings = context.getSharedPreferences(MICROSITE_HOMEPAGE_BACKGROUND_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("backgroundId",backgroundId);
		editor.commit();
	}

	public static String getMicroSiteHomePageBackgroundIdData(Context context) {
		SharedPreferences settings = context.getSharedPreferences(MICROSITE_HOMEPAGE_BACKGROUND_ID,Context.MODE_PRIVATE);
		String backgroundId = settings.getString("backgroundId", "0");
		return backgroundId;
	}
	/**
	 * 保存互动数据
	 * @param context
	 * @param interactionData
	 */
	public static void saveInteractionData(Context context,String interactionData) {
		// This reuses the background-id file name, so the background id and the interaction data
		// live in one file and are kept apart only by their keys.
		SharedPreferences settings = context.getSharedPreferences(MICROSITE_HOMEPAGE_BACKGROUND_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("interactionData",interactionData);
		editor.commit();
	}
	/**
	 * 互动使用，记录登陆状态
	 * @param context
	 * @return
	 */
	public static String getInteractionData(Context context) {
		SharedPreferences settings = context.getSharedPreferences(MICROSITE_HOMEPAGE_BACKGROUND_ID,Context.MODE_PRIVATE);
		// "0" is returned when no interaction state has been saved yet.
		String interactionData = settings.getString("interactionData", "0");
		return interactionData;
	}
	
}

/*
 * Replacement for Umeng's analytics agent, whose server can't be reached here (and whose served
 * versions lack getConfigParams). Events are recorded in the log under the tag "MobclickAgent";
 * the online parameters that the server would hand out are kept in a preferences file of their
 * own.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	public static final String PARAMS = "com.umeng.analytics.params";

	public static void onEvent(Context context, String id, String label) {
		Log.i("MobclickAgent", "onEvent " + id + " " + label);
	}

	public static String getConfigParams(Context context, String key) {
		return context.getSharedPreferences(PARAMS, Context.MODE_PRIVATE).getString(key, "");
	}
}

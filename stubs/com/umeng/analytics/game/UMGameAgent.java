/*
 * Stand-in for the analytics SDK: each call is only logged. Maven Central serves com.umeng.umsdk:analytics 7.5.4
 * with this class, but that SDK and its common part fail the JVM's bytecode verifier (VerifyError) under Robolectric.
 */
package com.umeng.analytics.game;

import android.content.Context;
import android.util.Log;

public class UMGameAgent {

	private static final String TAG = "UMGameAgent";

	public static void setDebugMode(boolean debug) {
		Log.i(TAG, "setDebugMode " + debug);
	}

	public static void init(Context context) {
		Log.i(TAG, "init " + context.getPackageName());
	}

	public static void onResume(Context context) {
		Log.i(TAG, "onResume " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause " + context.getClass().getName());
	}

	public static void pay(double money, String item, int number, double price, int source) {
		Log.i(TAG, "pay " + money + " item=" + item + " number=" + number + " price=" + price + " source=" + source);
	}
}

/*
 * Stand-in for the SMS billing SDK: it sends no SMS and charges nothing. It signs the order,
 * logs it, and answers the handler given to init() with what == 1000 and "key=value&..." as the
 * SDK does. The answer is unpaid (pay_status=101) unless a test's own call to setStatus() says otherwise.
 */
package com.mellario.pay.sdk;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SkyPayServer {

	private static final String TAG = "SkyPayServer";
	private static final SkyPayServer sInstance = new SkyPayServer();
	private static String sStatus = "pay_status=101";

	private Handler mHandler;

	public static SkyPayServer getInstance() {
		return sInstance;
	}

	/** for tests only: the status pair of the next answers, e.g. "pay_status=102" */
	public static void setStatus(String status) {
		sStatus = status;
	}

	public void init(Handler handler) {
		mHandler = handler;
	}

	/** MD5, in hex, of "k1=v1&k2=v2&...&key=" + key */
	public String getSignature(String key, Object... keysAndValues) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			sb.append(keysAndValues[i]).append('=').append(keysAndValues[i + 1]).append('&');
		}
		sb.append("key=").append(key);
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public int startActivityAndPay(Activity activity, String order) {
		Log.i(TAG, "order " + order);
		String price = "0";
		for (String pair : order.split("&")) {
			if (pair.startsWith("price=")) {
				price = pair.substring("price=".length());
			}
		}
		mHandler.obtainMessage(1000, sStatus + "&pay_price=" + price + "&error_code=0&msg_code=0").sendToTarget();
		return 0;
	}
}

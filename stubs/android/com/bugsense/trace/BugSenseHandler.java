package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the BugSense crash reporter, whose library is not served: it records the key the
 * app starts it with and reports nothing.
 */
public final class BugSenseHandler {
	private static String apiKey;

	public static void initAndStartSession(Context context, String key) {
		apiKey = key;
		Log.d("BugSenseHandler", "crash reporting session for key " + apiKey);
	}
}

package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics agent, whose library is not served: it keeps the app's
 * session calls working and sends nothing. onStartSession runs SessionStarter,
 * which calls the two steps below.
 */
public final class FlurryAgent {
	private static final FlurryAgent agent = new FlurryAgent();
	private static String apiKey;
	private static int sessions;

	/** Set once the agent has been set up for a context, so later sessions skip that step. */
	boolean t;

	public static void onStartSession(Context context, String key) {
		synchronized (agent) {
			apiKey = key;
			new SessionStarter(agent, context, sessions++ == 0).run();
		}
	}

	public static void onEndSession(Context context) {
		synchronized (agent) {
			if (sessions > 0) sessions--;
		}
	}

	static void access$2100(FlurryAgent flurryAgent, Context context) {
		flurryAgent.t = true;
	}

	static void access$2400(FlurryAgent flurryAgent, Context context, boolean first) {
		Log.d("FlurryAgent", "session " + (first ? "started" : "continued") + " for key " + apiKey);
	}
}

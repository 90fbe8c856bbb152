/*
 * Stand-in for the Flurry analytics agent: sessions are only recorded, nothing is sent.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FlurryAgent {
	/** "start Name" and "end Name" for each session call, Name being the context's class. */
	public static final List<String> sessions = new ArrayList<String>();

	public static synchronized void onStartSession(Context context, String apiKey) {
		sessions.add("start " + context.getClass().getSimpleName());
	}

	public static synchronized void onEndSession(Context context) {
		sessions.add("end " + context.getClass().getSimpleName());
	}
}

// Analytics stand-in: logs each hit it is given; nothing is sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	final GoogleAnalytics analytics;
	final String trackingId;

	Tracker(GoogleAnalytics analytics, String trackingId) {
		this.analytics = analytics;
		this.trackingId = trackingId;
	}

	public void send(Map<String, String> params) {
		Log.d("Analytics", (analytics.dryRun ? "dry run " : "") + "hit " + trackingId + " " + params);
	}
}

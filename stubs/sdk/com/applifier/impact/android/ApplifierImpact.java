// Stand-in for the Applifier Impact SDK; its one campaign is a full-screen placeholder shown on the current activity.
package com.applifier.impact.android;

import android.app.Activity;

import com.standin.ads.StandInAd;

import java.util.Map;

public class ApplifierImpact {

	public static ApplifierImpact instance;

	private Activity activity;
	private IApplifierImpactListener listener;

	public ApplifierImpact(Activity activity, String gameId) {
		this.activity = activity;
		instance = this;
	}

	public static void setDebugMode(boolean debug) {
	}

	public static void setTestMode(boolean test) {
	}

	public void changeActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * True whenever an activity is set; nothing is fetched, and the listener gets only
	 * onImpactOpen and onImpactClose.
	 */
	public boolean canShowCampaigns() {
		return activity != null;
	}

	public void setImpactListener(IApplifierImpactListener listener) {
		this.listener = listener;
	}

	public boolean showImpact(Map<String, Object> properties) {
		StandInAd.show(activity, "Applifier", () -> {
			if (listener != null) {
				listener.onImpactOpen();
			}
		}, () -> {
			if (listener != null) {
				listener.onImpactClose();
			}
		});
		return true;
	}
}

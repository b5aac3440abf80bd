// Stand-in for the Facebook Audience Network SDK's AdSettings: a device is in test mode once its id hash is a test device.
package com.facebook.ads;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class AdSettings {

	private static final Set<String> TEST_DEVICES = new HashSet<String>();

	public static synchronized boolean isTestMode(Context context) {
		return TEST_DEVICES.contains(context.getSharedPreferences("FBAdPrefs", Context.MODE_PRIVATE).getString("deviceIdHash", null));
	}

	public static synchronized void addTestDevice(String deviceIdHash) {
		TEST_DEVICES.add(deviceIdHash);
	}
}

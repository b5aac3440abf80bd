// Stand-in for the Amazon Mobile Ads SDK's AdRegistration; the stand-in needs no key, test or log setting.
package com.amazon.device.ads;

public class AdRegistration {

	public static void setAppKey(String appKey) {
	}

	public static void enableTesting(boolean enable) {
	}

	public static void enableLogging(boolean enable) {
	}
}

// Stand-in for the AdMob dashboard's mediation setup: the custom event (class, label, parameter) that serves an ad unit.
package com.google.android.gms.ads;

import java.util.HashMap;
import java.util.Map;

public final class AdUnits {

	private static final Map<String, String[]> CUSTOM_EVENTS = new HashMap<String, String[]>();

	private AdUnits() {
	}

	/** An ad unit set here is served by the named custom-event class; any other ad unit gets AdMob's own ad. */
	public static synchronized void setCustomEvent(String adUnitId, String className, String label, String serverParameter) {
		CUSTOM_EVENTS.put(adUnitId, new String[] { className, label, serverParameter });
	}

	static synchronized String[] customEvent(String adUnitId) {
		return CUSTOM_EVENTS.get(adUnitId);
	}

	/** Creates the custom event the way the mediation does, by its class name. */
	static Object create(String className) throws Exception {
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}
}

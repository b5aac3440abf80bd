// Stand-in for the MoPub dashboard's ad-unit setup: the custom-event class and server extras that serve an ad unit.
package com.mopub.mobileads;

import java.util.HashMap;
import java.util.Map;

public final class AdUnits {

	private static final Map<String, String> CLASSES = new HashMap<String, String>();
	private static final Map<String, Map<String, String>> EXTRAS = new HashMap<String, Map<String, String>>();

	private AdUnits() {
	}

	/** An ad unit set here is served by the named custom-event class; any other ad unit gets MoPub's own ad. */
	public static synchronized void setCustomEvent(String adUnitId, String className, Map<String, String> serverExtras) {
		CLASSES.put(adUnitId, className);
		EXTRAS.put(adUnitId, new HashMap<String, String>(serverExtras));
	}

	static synchronized String className(String adUnitId) {
		return CLASSES.get(adUnitId);
	}

	static synchronized Map<String, String> serverExtras(String adUnitId) {
		return new HashMap<String, String>(EXTRAS.get(adUnitId));
	}

	/** Creates the custom event the way MoPub does, by its class name. */
	static Object create(String className) throws Exception {
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}
}

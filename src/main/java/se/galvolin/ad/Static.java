/*
 * Builds a read-only list of network names once, when the class loads. It starts with five base
 * names and appends whatever each optional class Statics1, Statics2, and so on returns from a
 * static getNetworks method.
 */
package se.galvolin.ad;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Static {
	private static List<String> networks;

	// Collects the base networks plus those listed by Statics1, Statics2, ... until one is missing
	static {
		ArrayList<String> networks = new ArrayList<String>(Arrays.asList("AdMob", "Applifier", "Amazon", "InMobi", "Facebook"));
		
		int i = 1;
		while(true) {
			try {
				Class<?> clazz = Class.forName("se.galvolin.ad.Statics" + i++);
				Object list;
				try {
					Method method = clazz.getMethod("getNetworks");
					list = method.invoke(null);
				} catch (Throwable t) {
					// A Statics class without a callable static getNetworks is skipped. i has
					// already been incremented, so the scan moves on to the next number.
					continue;
				}
				// A return value of any other type adds nothing.
				if(list instanceof NetworkList) networks.addAll((NetworkList) list);
			} catch (ClassNotFoundException e) {
				Static.networks = Collections.unmodifiableList(networks);
				break;
			}
		}
	}

	public static List<String> getNetworks() {
		return networks;
	}
	
	public static class NetworkList extends ArrayList<String> {
		public NetworkList(String... networks) {
			super(Arrays.asList(networks));
		}
	}
}

// Stand-in for the legacy AdMob SDK's com.google.ads.AdSize (custom-event API).
package com.google.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize();
}

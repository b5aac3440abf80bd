/*
 * Declares a banner loader that takes an activity, a result listener and string extras, plus a
 * destroy call.
 */
package se.galvolin.ad.generic;

import android.app.Activity;

import java.util.Map;

public interface BannerCE {
    public void loadBanner(Activity activity, CEBannerListener listener, Map<String, String> serverExtras);
    public void destroy();
}

/*
 * Adapts a MoPub custom banner event to the same-named controller in the networks.customevent
 * package. Loads cast the context to Activity and wrap MoPub's listener so the loaded view reaches
 * MoPub; invalidation destroys the controller.
 */
package se.galvolin.ad.mopub;

import android.app.Activity;
import android.content.Context;

import com.mopub.mobileads.CustomEventBanner;

import java.util.Map;

/**
 * Facebook Ad Network...
 */
public class FacebookAdBannerCE extends CustomEventBanner {

    private se.galvolin.ad.networks.customevent.FacebookAdBannerCE controller;

    public FacebookAdBannerCE() {
        controller = new se.galvolin.ad.networks.customevent.FacebookAdBannerCE();
    }

    @Override
    public void loadBanner(Context context, CustomEventBannerListener listener,
                             Map<String, Object> localExtras, Map<String, String> serverExtras) {
        // Only serverExtras reach the controller; a non-Activity context throws ClassCastException
        // here.
        controller.loadBanner((Activity)context, new MoPubCEBannerListener(listener), serverExtras);
    }

    @Override
    public void onInvalidate() {
        controller.destroy();
    }

}

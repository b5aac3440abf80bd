/*
 * Adapts a MoPub custom banner event to the same-named controller in the networks.customevent
 * package. Loads cast the context to Activity and wrap MoPub's listener; invalidation destroys the
 * controller.
 */
package se.galvolin.ad.mopub;

import android.app.Activity;
import android.content.Context;

import com.mopub.mobileads.CustomEventBanner;

import java.util.Map;

public class AmazonBannerCE extends CustomEventBanner{

    private se.galvolin.ad.networks.customevent.AmazonBannerCE controller;

    public AmazonBannerCE(){
        controller = new se.galvolin.ad.networks.customevent.AmazonBannerCE();
    }

    @Override
    public void loadBanner(Context context, CustomEventBannerListener listener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        // localExtras are not forwarded, and a non-Activity context makes the cast throw
        // ClassCastException.
        controller.loadBanner((Activity) context, new MoPubCEBannerListener(listener), serverExtras);
    }

    @Override
    public void onInvalidate() {
        controller.destroy();
    }

}

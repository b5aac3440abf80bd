/*
 * Adapts a MoPub custom interstitial event to the same-named controller in the
 * networks.customevent package. Loads cast the context to Activity and wrap MoPub's listener so
 * results reach MoPub; show and invalidation are passed straight through.
 */
package se.galvolin.ad.mopub;

import android.app.Activity;
import android.content.Context;

import com.mopub.mobileads.CustomEventInterstitial;

import java.util.Map;

public class ApplifierInterstitialCE extends CustomEventInterstitial {

    private se.galvolin.ad.networks.customevent.ApplifierInterstitialCE controller;

    public ApplifierInterstitialCE(){
        controller = new se.galvolin.ad.networks.customevent.ApplifierInterstitialCE();
    }

    @Override
    public void loadInterstitial(Context context, CustomEventInterstitialListener listener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        // Only serverExtras reach the controller; a context that is not an Activity makes the cast
        // throw.
        controller.requestInterstitialAd((Activity) context, new MoPubCEInterstitialListener(listener), serverExtras);
    }

    @Override
    public void onInvalidate() {
        controller.destroy();
    }

    @Override
    protected void showInterstitial() {
        controller.showInterstitial();
    }

}

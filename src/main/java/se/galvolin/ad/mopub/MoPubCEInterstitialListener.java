/*
 * Forwards CEInterstitialListener calls to MoPub's custom event interstitial listener, letting
 * network controllers report through the generic interface. Every failure becomes
 * MoPubErrorCode.UNSPECIFIED, because the generic callback carries no reason.
 */
package se.galvolin.ad.mopub;

import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;

import se.galvolin.ad.generic.CEInterstitialListener;

/**
 * MoPub CE Interstitial listener wrapper
 */
public class MoPubCEInterstitialListener implements CEInterstitialListener {

    private CustomEventInterstitial.CustomEventInterstitialListener listener;

    public MoPubCEInterstitialListener(CustomEventInterstitial.CustomEventInterstitialListener listener) {
        this.listener = listener;
    }

    @Override
    public void onInterstitialFailed() {
        listener.onInterstitialFailed(MoPubErrorCode.UNSPECIFIED);
    }

    @Override
    public void onInterstitialLoaded() {
        listener.onInterstitialLoaded();
    }

    @Override
    public void onInterstitialDismissed() {
        listener.onInterstitialDismissed();
    }

    @Override
    public void onInterstitialShow() {
        // The generic onInterstitialShow maps to MoPub's onInterstitialShown.
        listener.onInterstitialShown();
    }
}

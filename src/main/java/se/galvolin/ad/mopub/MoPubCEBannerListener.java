/*
 * Forwards CEBannerListener calls to MoPub's custom event banner listener, letting network
 * controllers report through the generic interface. Failures become MoPubErrorCode.UNSPECIFIED
 * because the generic callback carries no reason.
 */
package se.galvolin.ad.mopub;

import android.view.View;

import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;

import se.galvolin.ad.generic.CEBannerListener;

/**
 * MoPub CE Banner wrapper
 */
public class MoPubCEBannerListener implements CEBannerListener {

    CustomEventBanner.CustomEventBannerListener listener;

    public MoPubCEBannerListener(CustomEventBanner.CustomEventBannerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBannerClicked() {
        listener.onBannerClicked();
    }

    @Override
    public void onBannerFailed() {
        listener.onBannerFailed(MoPubErrorCode.UNSPECIFIED);
    }

    @Override
    public void onBannerLoaded(View view) {
        // The view handed over by the controller goes to MoPub unchanged.
        listener.onBannerLoaded(view);
    }

}

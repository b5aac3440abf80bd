/*
 * Callbacks a banner loader uses to hand over its view and report clicks or failure.
 */
package se.galvolin.ad.generic;

import android.view.View;

public interface CEBannerListener {
    void onBannerLoaded(View bannerAd);
    void onBannerClicked();
    void onBannerFailed();
}

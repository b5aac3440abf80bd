/*
 * Wraps a MoPubView as a GenericBanner by installing a banner listener that forwards load and
 * failure to every registered GenericBannerListener, while clicks, expansion and collapse are
 * ignored. destroy casts the stored view back to MoPubView, which holds because the constructor
 * accepts only that type.
 */
package se.galvolin.ad.mopub;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import se.galvolin.ad.generic.GenericBanner;
import se.galvolin.ad.generic.GenericBannerListener;

public class MoPubBanner extends GenericBanner {

    public MoPubBanner(MoPubView view) {
        super(view);
        // This replaces any banner listener already set on the view; listeners added later still
        // get events because the list is read on each callback.
        view.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView moPubView) {
                for(GenericBannerListener listener : listeners){
                    listener.onLoad();
                }
            }

            @Override
            public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {
                // The MoPub error code is dropped, so listeners learn only that loading failed.
                for(GenericBannerListener listener : listeners){
                    listener.onFailed();
                }
            }

            @Override
            public void onBannerClicked(MoPubView moPubView) {

            }

            @Override
            public void onBannerExpanded(MoPubView moPubView) {

            }

            @Override
            public void onBannerCollapsed(MoPubView moPubView) {

            }
        });
    }

    @Override
    public void destroy() {
        ((MoPubView)getView()).destroy();
    }
}

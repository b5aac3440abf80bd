/*
 * Wraps a MoPubInterstitial as a GenericInterstitial. The constructor installs one MoPub listener
 * that fans load, failure, show and dismissal out to every registered GenericInterstitialListener,
 * and it records failures in a flag that readiness checks consult. Callers load, wait for onLoaded
 * or check isReady, then show; destroy releases the MoPub object. Clicks are ignored.
 */
package se.galvolin.ad.mopub;

import android.app.Activity;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.galvolin.ad.generic.GenericInterstitial;
import se.galvolin.ad.generic.GenericInterstitialListener;

public class MoPubInterstitialAd implements GenericInterstitial {

    private MoPubInterstitial interstitialAd;
    /**
     * True from a failure callback until the next load call; it lets isReady report false even if
     * MoPub still claims readiness.
     */
    private boolean failed = false;
    /**
     * Copy-on-write, so listeners added while a callback is iterating do not cause
     * ConcurrentModificationException; they receive later events only.
     */
    private List<GenericInterstitialListener> listeners = new CopyOnWriteArrayList<GenericInterstitialListener>();

    public MoPubInterstitialAd(Activity activity, String adUnit ){

        interstitialAd = new MoPubInterstitial(activity, adUnit);
        // Installing the listener here means every event of this MoPubInterstitial goes through
        // this fan-out.
        interstitialAd.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {

            @Override
            public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
                for(GenericInterstitialListener listener : listeners){
                    listener.onLoaded();
                }
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode moPubErrorCode) {
                for(GenericInterstitialListener listener : listeners){
                    listener.onFail();
                }
                // Set after listeners run, so isFailed still returns false inside onFail. It is
                // cleared again when load is called.
                failed = true;
            }

            @Override
            public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {

                for(GenericInterstitialListener listener : listeners){
                    listener.onShow();
                }
            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitial) {

            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
                for(GenericInterstitialListener listener : listeners){
                    listener.onDismiss();
                }
            }
        });
    }

    @Override
    public void load(){
        // Cleared before loading, so a failure from an earlier attempt does not block this one.
        failed = false;
        interstitialAd.load();
    }

    @Override
    public void show(){
        // No readiness check is made here; callers should check isReady first.
        interstitialAd.show();
    }

    @Override
    public boolean isFailed(){
        return failed;
    }

    @Override
    public boolean isReady(){
        // Both must hold, so MoPub ready with failed still true (no load since the failure) gives
        // false.
        boolean ready = interstitialAd.isReady() && !failed;
        return ready;
    }

    @Override
    public void destroy(){
        // After this the wrapped MoPubInterstitial should not be loaded or shown again.
        interstitialAd.destroy();
    }

    @Override
    public void addListener(GenericInterstitialListener listener){
        listeners.add(listener);
    }

}

/*
 * Implements GenericInterstitial over an AdMob InterstitialAd. The constructor binds the ad unit
 * id and one AdListener that passes each AdMob event to every registered listener and keeps a
 * failed flag for isFailed. Callers call load, then call show once isReady reports the ad as
 * loaded; listeners hear onLoaded, onFail, onShow and onDismiss.
 */
package se.galvolin.ad.admob;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.galvolin.ad.generic.GenericInterstitial;
import se.galvolin.ad.generic.GenericInterstitialListener;

public class AdMobInterstitialAd implements GenericInterstitial {
	private InterstitialAd interstitialAd;
	/**
	 * A copy-on-write list lets a listener be added while a callback loop is running without a
	 * ConcurrentModificationException, since each loop walks a snapshot.
	 */
	private List<GenericInterstitialListener> listeners = new CopyOnWriteArrayList<GenericInterstitialListener>();
	/**
	 * False until a load fails and cleared by the next successful load, so it reflects only the
	 * most recent load result.
	 */
	private boolean failed = false;
	
	public AdMobInterstitialAd(Activity activity,String id) {
		interstitialAd = new InterstitialAd(activity);
		interstitialAd.setAdUnitId(id);
        interstitialAd.setAdListener(new AdListener() {
        	@Override
        	public void onAdClosed() {
        		super.onAdClosed();
    			for(GenericInterstitialListener listener:listeners){
    				listener.onDismiss();
    			}
        	}
        	
        	@Override
        	public void onAdFailedToLoad(int errorCode) {
        		super.onAdFailedToLoad(errorCode);
    			// This is set before the listeners run, so isFailed() called from inside
    			// onFail returns true. A later successful load resets it.
    			failed = true;
    			for(GenericInterstitialListener listener:listeners){
    				listener.onFail();
    			}
        	}
        	
        	@Override
        	public void onAdLoaded() {
        		super.onAdLoaded();
        		failed = false;
    			for(GenericInterstitialListener listener:listeners){
    				listener.onLoaded();
    			}
        	}
        	
        	@Override
        	public void onAdOpened() {
        		super.onAdOpened();
    			for(GenericInterstitialListener listener:listeners){
    				listener.onShow();
    			}
        	}
        });
	}

	@Override
	public void load() {
		// Each load builds a fresh request with no targeting options.
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
	}
	
	@Override
	public void show() {
		interstitialAd.show();
	}

	@Override
	public void destroy() {
	}

	@Override
	public void addListener(GenericInterstitialListener listener) {
		listeners.add(listener);
		
	}

	@Override
	public boolean isReady() {
		return interstitialAd.isLoaded();
	}

	@Override
	public boolean isFailed() {
		return failed;
	}

}

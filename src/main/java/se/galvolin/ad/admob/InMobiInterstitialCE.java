/*
 * Bridges an AdMob custom-event interstitial request to the InMobi interstitial base class: the
 * params string is parsed as JSON into a string map, and AdMob's listener is wrapped so InMobi
 * events reach it.
 */
package se.galvolin.ad.admob;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

import java.util.Map;

import se.galvolin.ad.AdHandler;
import se.galvolin.ad.util.AdUtil;

public class InMobiInterstitialCE extends se.galvolin.ad.networks.customevent.InMobiInterstitialCE implements CustomEventInterstitial {

	@Override
	public void requestInterstitialAd(CustomEventInterstitialListener listener,
			Activity activity, String label, String params,
			MediationAdRequest request, Object customEventData) {
		// Any exception from parsing or from the request is logged and reported to AdMob as a
		// failed load instead of propagating.
		try {
			Map<String, String> parameters = AdHandler.getInstance().getParser().parseJsonToMap(params);
			super.requestInterstitialAd(activity, new AdMobCEInterstitialListener(listener),parameters);
		} catch (Exception e) {
			AdUtil.logE("Ads", getClass().getName() + "::requestInterstitialAd -> Failed to load ad.", e);
			listener.onFailedToReceiveAd();
		}
	}

}

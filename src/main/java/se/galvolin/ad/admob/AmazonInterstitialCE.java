package se.galvolin.ad.admob;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

import java.util.Map;

import se.galvolin.ad.AdHandler;
import se.galvolin.ad.util.AdUtil;

public class AmazonInterstitialCE extends se.galvolin.ad.networks.customevent.AmazonInterstitialCE implements CustomEventInterstitial {

	@Override
	public void requestInterstitialAd(CustomEventInterstitialListener listener,
			Activity activity, String label, String params,
			MediationAdRequest request, Object customEventData) {
		try {
			// The params string from AdMob is parsed as JSON into a string map. On any exception
			// the error is logged and the listener is told the request failed.
			Map<String, String> parameters = AdHandler.getInstance().getParser().parseJsonToMap(params);
			super.requestInterstitialAd(activity, new AdMobCEInterstitialListener(listener),parameters);
		} catch (Exception e) {
			AdUtil.logE("Ads", getClass().getName() + "::requestInterstitialAd -> Failed to load ad.", e);
			listener.onFailedToReceiveAd();
		}
	}

}

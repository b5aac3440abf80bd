package se.galvolin.ad.admob;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

import java.util.Map;

import se.galvolin.ad.AdHandler;
import se.galvolin.ad.util.AdUtil;

public class PremiumSplashInterstitialCE extends se.galvolin.ad.networks.customevent.PremiumSplashInterstitialCE implements CustomEventInterstitial {

	@Override
	public void requestInterstitialAd(CustomEventInterstitialListener listener,
			Activity activity, String label, String params,
			MediationAdRequest request, Object customEventData) {
		try {
			// The params string is parsed from JSON into a string map before requesting.
			// Exceptions are logged here and reported to AdMob's listener as a failure
			// callback.
			Map<String, String> parameters = AdHandler.getInstance().getParser().parseJsonToMap(params);
			super.requestInterstitialAd(activity, new AdMobCEInterstitialListener(listener),parameters);
		} catch (Exception e) {
			AdUtil.logE("Ads", getClass().getName() + "::requestInterstitialAd -> Failed to load ad.", e);
			listener.onFailedToReceiveAd();
		}
	}

}

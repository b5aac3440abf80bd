package se.galvolin.ad.admob;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

import java.util.Map;

import se.galvolin.ad.AdHandler;
import se.galvolin.ad.util.AdUtil;

public class AmazonBannerCE extends se.galvolin.ad.networks.customevent.AmazonBannerCE implements CustomEventBanner {

	@Override
	public void requestBannerAd(CustomEventBannerListener listener,
			Activity activity, String label, String params, AdSize adSize,
			MediationAdRequest mediationAdRequest, Object customEventExtra) {
		try {
			// The custom-event params string is parsed as JSON into a string map for the network.
			// Any exception, including a parse error, is logged, and the AdMob listener gets
			// a failure callback.
			Map<String, String> parameters = AdHandler.getInstance().getParser().parseJsonToMap(params);
			super.loadBanner(activity, new AdMobCEBannerListener(listener),parameters);
		} catch (Exception e) {
			AdUtil.logE("Ads", getClass().getName() + "::requestBannerAd -> Failed to load ad.", e);
			listener.onFailedToReceiveAd();
		}
	}

}

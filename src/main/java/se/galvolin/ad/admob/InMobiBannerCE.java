package se.galvolin.ad.admob;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

import java.util.Map;

import se.galvolin.ad.AdHandler;
import se.galvolin.ad.util.AdUtil;

public class InMobiBannerCE extends se.galvolin.ad.networks.customevent.InMobiBannerCE implements CustomEventBanner {

	@Override
	public void requestBannerAd(CustomEventBannerListener listener,
			Activity activity, String label, String params, AdSize adSize,
			MediationAdRequest mediationAdRequest, Object customEventExtra) {
		try {
			// The params string is parsed as JSON into a string map for the InMobi banner. Any
			// exception is logged and reported to the AdMob listener as a failure.
			Map<String, String> parameters = AdHandler.getInstance().getParser().parseJsonToMap(params);
			super.loadBanner(activity, new AdMobCEBannerListener(listener),parameters);
		} catch (Exception e) {
			AdUtil.logE("Ads", getClass().getName() + "::requestBannerAd -> Failed to load ad.", e);
			listener.onFailedToReceiveAd();
		}
	}

	@Override
	public void destroy() {
		// This only delegates to the network-level banner's destroy.
		super.destroy();
	}

}

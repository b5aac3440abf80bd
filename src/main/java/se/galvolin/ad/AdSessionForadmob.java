/*
 * AdMob-backed AdSession, which AdHandler picks when the config's mediationSystem lower-cases to
 * admob. Banners are standard-size AdMob AdViews laid out at the bottom of a RelativeLayout
 * parent. Interstitials are wrapped in AdMobInterstitialAd.
 */
package se.galvolin.ad;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import se.galvolin.ad.admob.AdMobBanner;
import se.galvolin.ad.admob.AdMobInterstitialAd;
import se.galvolin.ad.generic.GenericBanner;
import se.galvolin.ad.generic.GenericInterstitial;

public class AdSessionForadmob extends AdSession {

	public AdSessionForadmob(Activity activity, AdHandler handler, AdConfig config) {
		// The networks to load come from Static.getNetworks().
		super(activity, handler, config, Static.getNetworks());
	}

	@Override
	protected GenericBanner generateBannerAd(Activity activity, String unitId) {
		AdView bannerAd = new AdView(activity);
		bannerAd.setAdUnitId(unitId);
		bannerAd.setAdSize(AdSize.BANNER);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
			    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bannerAd.setLayoutParams(lp);
		// The request starts before the view is returned, so callers receive a banner that is
		// already loading an ad.
		bannerAd.loadAd(new AdRequest.Builder().build());
		return new AdMobBanner(bannerAd);
	}

	@Override
	protected GenericInterstitial generateInterstitialAd(Activity activity, String unitId) {
		return new AdMobInterstitialAd(activity, unitId);
	}

}

/*
 * Fills the inherited defaults with fixed strings for AdColony, Applifier, Vungle, TapForTap,
 * AdMarvel and InMobi. Every other field, such as the Amazon key, the Facebook ids and all Nexage
 * settings, stays null because no setter is called for it.
 */
package se.galvolin.ad.adconfigdefault;

public class QuizCrossAdConfigDefault extends AdConfigDefault{

	
	public QuizCrossAdConfigDefault()
	{

		this.setAdColonyDefaultAppId("YOUR_ADCOLONY_APP_ID");
		this.setAdColonyDefaultZoneId("YOUR_ADCOLONY_ZONE_ID");
		this.setApplifierDefaultGameId("YOUR_APPLIFIER_GAME_ID");
		this.setVungleDefaultAppId("YOUR_VUNGLE_APP_ID");
		this.setTapForTapDefaultAPIKey("YOUR_TAPFORTAP_API_KEY");
		this.setAdMarvelDefaultPartnerId("YOUR_ADMARVEL_PARTNER_ID");

		this.setAdMarvelDefaultBannerSiteId("YOUR_ADMARVEL_BANNER_SITE_ID");
		this.setAdMarvelDefaultInterstitialSiteId("YOUR_ADMARVEL_INTERSTITIAL_SITE_ID");

		this.setInMobiBannerAppId("YOUR_INMOBI_BANNER_APP_ID");
		this.setInMobiInterstitialAppId("YOUR_INMOBI_INTERSTITIAL_APP_ID");
	
	}
	
	
}

/*
 * The constructor sets every string field that AdConfigDefault declares, apart from TAG, through
 * the inherited setters. As a result, none of its network getters returns null afterwards.
 */
package se.galvolin.ad.adconfigdefault;

public class RuzzleAdConfigDefault extends AdConfigDefault{

	
	public RuzzleAdConfigDefault()
	{

		this.setAdColonyDefaultAppId("YOUR_ADCOLONY_APP_ID");
		this.setAdColonyDefaultZoneId("YOUR_ADCOLONY_ZONE_ID");
		this.setApplifierDefaultGameId("YOUR_APPLIFIER_GAME_ID");
		this.setVungleDefaultAppId("YOUR_VUNGLE_APP_ID");
		this.setTapForTapDefaultAPIKey("YOUR_TAPFORTAP_API_KEY");
		this.setAdMarvelDefaultPartnerId("YOUR_ADMARVEL_PARTNER_ID");

		this.setAdMarvelDefaultBannerSiteId("YOUR_ADMARVEL_BANNER_SITE_ID");
		this.setAdMarvelDefaultInterstitialSiteId("YOUR_ADMARVEL_INTERSTITIAL_SITE_ID");
		this.setAmazonDefaultApiKey("YOUR_AMAZON_API_KEY");

		this.setInMobiBannerAppId("YOUR_INMOBI_BANNER_APP_ID");
		this.setInMobiInterstitialAppId("YOUR_INMOBI_INTERSTITIAL_APP_ID");
		this.setFacebookBannerPlacementId("YOUR_FACEBOOK_BANNER_PLACEMENT_ID");
		this.setFacebookInterstitialPlacementId("YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID");
		
		this.setNativeXAppId("YOUR_NATIVEX_APP_ID"); 

		this.setMillenailVideoAPID("YOUR_MILLENNIAL_VIDEO_APID");

		// The mediation value is a full URL with a scheme, not a bare id like the other values set
		// here.
		this.setNexageMediationURL("http://sjc.ads.nexage.com");
		this.setNexageDCN("YOUR_NEXAGE_DCN");
		// The banner uses the position name header, while the interstitial position is an empty
		// string rather than being left null.
		this.setNexageBannerPosition("header");
		this.setNexageInterstitialPosition("");
		this.setInneractiveInterstitialAppId("YOUR_INNERACTIVE_INTERSTITIAL_APP_ID");
		this.setInneractiveBannerAppId("YOUR_INNERACTIVE_BANNER_APP_ID");
	}
	
	
}

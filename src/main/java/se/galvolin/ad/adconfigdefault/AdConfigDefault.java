/*
 * Holds default ids and keys for ad networks as plain string fields, each with a getter and a
 * setter. Subclasses fill these fields in their constructors. Most setters are protected, but the
 * InMobi and Inneractive setters are public. Any field that is never set stays null.
 * getAvaibleAdConfigs separately builds a list of named MoPub configuration choices each time it
 * is called.
 */
package se.galvolin.ad.adconfigdefault;

import java.util.ArrayList;

public class AdConfigDefault {

	/**
	 * Simple name of the runtime subclass, for example RuzzleAdConfigDefault when that subclass is
	 * used.
	 */
	protected final String TAG = this.getClass().getSimpleName();
	/**
	 * Nexage settings: positions for banner and interstitial placements, a DCN value and a
	 * mediation server URL.
	 */
	private String nexageBannerPosition;
	private String nexageInterstitialPosition;
	private String nexageDCN;
	private String nexageMediationURL;
	/**
	 * Facebook and InMobi each keep a separate id per ad format, banner and interstitial.
	 */
	private String facebookInterstitialPlacementId;
	private String facebookBannerPlacementId;
	private String inMobiInterstitialAppId;
	private String inMobiBannerAppId;
	/**
	 * AdColony uses both an app id and a zone id. Both subclasses here set the two values
	 * together.
	 */
	private String adColonyAppId;
	private String adColonyZoneId;
	private String applifierGameId;
	private String vungleAppId;
	private String amazonApiKey;
	private String nativeXAppId;
	private String millenailVideoAPID;
	
	/**
	 * Inneractive also keeps one id per format, and its setters are public.
	 */
	private String inneractiveBannerAppId;
	
	private String inneractiveInterstitialAppId;
	
	private String tapForTapApiKey;
	
	/**
	 * AdMarvel takes one site id per format plus a partner id that both formats share.
	 */
	private String admarvelBannerSiteId;
	private String admarvelInterstitialSiteId;
	private String admarvelPartnerId;
	
	/**
	 * Getter and setter names do not always match, so this getter is paired with
	 * setAdColonyDefaultAppId. Find pairs by the field they touch, not by name.
	 */
	public String getAdColonyAppId() {
		return adColonyAppId;
	}

	protected void setAdColonyDefaultAppId(String adColonyAppId) {
		this.adColonyAppId = adColonyAppId;
	}

	/**
	 * Returns the value stored by setAdColonyDefaultZoneId, or null until a subclass sets it.
	 */
	public String getAdColonyDefaultZoneId() {
		return adColonyZoneId;
	}

	protected void setAdColonyDefaultZoneId(String adColonyZoneId) {
		this.adColonyZoneId = adColonyZoneId;
	}

	/**
	 * Applifier needs only a game id, which is set through the protected setter below.
	 */
	public String getApplifierDefaultGameId() {
		return applifierGameId;
	}

	protected void setApplifierDefaultGameId(String applifierGameId) {
		this.applifierGameId = applifierGameId;
	}

	public String getVungleDefaultAppId() {
		return vungleAppId;
	}

	protected void setVungleDefaultAppId(String vungleAppId) {
		this.vungleAppId = vungleAppId;
	}

	/**
	 * Spelled APIKey in both the getter and the setter, and backed by tapForTapApiKey.
	 */
	public String getTapForTapDefaultAPIKey() {
		return tapForTapApiKey;
	}

	protected void setTapForTapDefaultAPIKey(String tapForTapApiKey) {
		this.tapForTapApiKey = tapForTapApiKey;
	}

	public String getAdMarvelDefaultPartnerId() {
		return admarvelPartnerId;
	}

	protected void setAdMarvelDefaultPartnerId(String admarvelPartnerId) {
		this.admarvelPartnerId = admarvelPartnerId;
	}

	public String getAdMarvelDefaultBannerSiteId() {
		return admarvelBannerSiteId;
	}

	protected void setAdMarvelDefaultBannerSiteId(String admarvelBannerSiteId) {
		this.admarvelBannerSiteId = admarvelBannerSiteId;
	}
	public String getAdMarvelDefaultInterstitialSiteId() {
		return admarvelInterstitialSiteId;
	}

	protected void setAdMarvelDefaultInterstitialSiteId(String admarvelInterstitialSiteId) {
		this.admarvelInterstitialSiteId = admarvelInterstitialSiteId;
	}

	/**
	 * RuzzleAdConfigDefault sets this key. QuizCrossAdConfigDefault does not, so it returns null
	 * there.
	 */
	public String getAmazonDefaultApiKey() {
		return amazonApiKey;
	}

	protected void setAmazonDefaultApiKey(String amazonApiKey) {
		this.amazonApiKey = amazonApiKey;
	}

	public String getInMobiBannerAppId() {
		return inMobiBannerAppId;
	}

	/**
	 * Public, unlike most setters here, so code outside subclasses can replace the InMobi banner
	 * id after construction.
	 */
	public void setInMobiBannerAppId(String inmobiBannerAppId) {
		this.inMobiBannerAppId = inmobiBannerAppId;
	}

	public String getInMobiInterstitialAppId() {
		return inMobiInterstitialAppId;
	}

	public void setInMobiInterstitialAppId(String inMobiInterstitialAppId) {
		this.inMobiInterstitialAppId = inMobiInterstitialAppId;
	}

	/**
	 * Returns a new mutable list on each call, so a caller can reorder or trim it without
	 * affecting later calls. It holds 24 entries, inserted in case-insensitive alphabetical order
	 * by label. Each label is what AdConfigPair.toString shows.
	 */
	public ArrayList<AdConfigPair> getAvaibleAdConfigs() {

		
		ArrayList<AdConfigPair> avaibleAdConfigs = new ArrayList<AdConfigPair>();
		
		avaibleAdConfigs.add(new AdConfigPair("MoPub - AdColony","android-0ff470bd"));
		avaibleAdConfigs.add(new AdConfigPair("MoPub - AdMarvel","android-8b68d59b"));
		avaibleAdConfigs.add(new AdConfigPair("MoPub - AdMarvel (video)","android-620e0d8f"));
		avaibleAdConfigs.add(new AdConfigPair("MoPub - AdMob","android-3a079e8c"));
		avaibleAdConfigs.add(new AdConfigPair("MoPub - Amazon","android-c6983ba9"));
		avaibleAdConfigs.add(new AdConfigPair("MoPub - Applifier","android-45ade848"));
		avaibleAdConfigs.add(new AdConfigPair("MoPub - Facebook","android-fb4d4162"));
		avaibleAdConfigs.add(new AdConfigPair("MoPub - InMobi","android-300423c8"));
		avaibleAdConfigs.add(new AdConfigPair("MoPub - InMobi (video)","android-97cd0108"));
		avaibleAdConfigs.add(new AdConfigPair("MoPub - Inneractive","android-b74ab007"));
		avaibleAdConfigs.add(new AdConfigPair("MoPub - LoopMe","android-a0f94695"));
		avaibleAdConfigs.add(new AdConfigPair("MoPub - Marketplace","android-eeb3892a"));
		avaibleAdConfigs.add(new AdConfigPair("MoPub - Marketplace (video)","android-4453f4fb"));
		avaibleAdConfigs.add(new AdConfigPair("MoPub - MdotM","android-9bf8cf9b"));
		avaibleAdConfigs.add(new AdConfigPair("MoPub - Millennial","android-5bc7ee23"));
		avaibleAdConfigs.add(new AdConfigPair("MoPub - Millennial (video)","android-ad32e9ef"));
		avaibleAdConfigs.add(new AdConfigPair("MoPub - mNectar","android-bd7bef5e"));
		avaibleAdConfigs.add(new AdConfigPair("MoPub - NativeX","android-d198856f"));
		avaibleAdConfigs.add(new AdConfigPair("MoPub - Nexage","android-7a0a6f1f"));
		avaibleAdConfigs.add(new AdConfigPair("MoPub - Phunware","android-49503b14"));
		avaibleAdConfigs.add(new AdConfigPair("MoPub - Premium Interstitial","android-84935f04"));
		avaibleAdConfigs.add(new AdConfigPair("MoPub - Premium Unlock","android-d33655bc"));
		avaibleAdConfigs.add(new AdConfigPair("MoPub - Smaato","android-f64ad344"));
		avaibleAdConfigs.add(new AdConfigPair("MoPub - Vungle","android-23c2f907"));
		
		return avaibleAdConfigs;
		
	}

	/**
	 * Null in QuizCrossAdConfigDefault, which never calls either Facebook setter.
	 */
	public String getFacebookBannerPlacementId() {
		return facebookBannerPlacementId;
	}

	protected void setFacebookBannerPlacementId(String facebookBannerPlacementId) {
		this.facebookBannerPlacementId = facebookBannerPlacementId;
	}

	public String getFacebookInterstitialPlacementId() {
		return facebookInterstitialPlacementId;
	}

	protected void setFacebookInterstitialPlacementId(String facebookInterstitialPlacementId) {
		this.facebookInterstitialPlacementId = facebookInterstitialPlacementId;
	}

	public String getNativeXAppId() {
		return nativeXAppId;
	}

	protected void setNativeXAppId(String nativeXAppId) {
		this.nativeXAppId = nativeXAppId;
	}

	/**
	 * The field, getter and setter all share the same spelling, so keep the three consistent when
	 * renaming.
	 */
	public String getMillenailVideoAPID() {
		return millenailVideoAPID;
	}

	protected void setMillenailVideoAPID(String millenailVideoAPID) {
		this.millenailVideoAPID = millenailVideoAPID;
	}

	/**
	 * Holds a full server address rather than an id, unlike most fields here.
	 */
	public String getNexageMediationURL() {
		return nexageMediationURL;
	}

	protected void setNexageMediationURL(String nexageMediationURL) {
		this.nexageMediationURL = nexageMediationURL;
	}

	public String getNexageDCN() {
		return nexageDCN;
	}

	protected void setNexageDCN(String nexageDCN) {
		this.nexageDCN = nexageDCN;
	}

	public String getNexageBannerPosition() {
		return nexageBannerPosition;
	}

	protected void setNexageBannerPosition(String nexageBannerPosition) {
		this.nexageBannerPosition = nexageBannerPosition;
	}

	/**
	 * RuzzleAdConfigDefault sets this to an empty string, which is distinct from the null an unset
	 * field returns.
	 */
	public String getNexageInterstitialPosition() {
		return nexageInterstitialPosition;
	}

	protected void setNexageInterstitialPosition(String nexageInterstitialPosition) {
		this.nexageInterstitialPosition = nexageInterstitialPosition;
	}

	/**
	 * Public setter, like the InMobi ones, so this id can be changed after construction.
	 */
	public String getInneractiveInterstitialAppId() {
		return inneractiveInterstitialAppId;
	}

	public void setInneractiveInterstitialAppId(String inneractiveInterstitialAppId) {
		this.inneractiveInterstitialAppId = inneractiveInterstitialAppId;
	}
	public String getInneractiveBannerAppId() {
		return inneractiveBannerAppId;
	}
	
	public void setInneractiveBannerAppId(String inneractiveBannerAppId) {
		this.inneractiveBannerAppId = inneractiveBannerAppId;
	}
	

}

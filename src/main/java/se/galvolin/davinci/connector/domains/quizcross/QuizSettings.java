/*
 * Holds client configuration values with defaults: refresh intervals, game limits, an ad wait
 * time, a message, ad campaigns, upgrade details, a round-persistence flag and store products.
 * Every member is a plain getter or setter with no checks, so any int, including zero or a
 * negative value, and any null are stored exactly as given.
 */
package se.galvolin.davinci.connector.domains.quizcross;

import java.util.ArrayList;
import java.util.List;

import se.galvolin.davinci.connector.domains.BannerCampaign;
import se.galvolin.davinci.connector.domains.CommerceDetails;
import se.galvolin.davinci.connector.domains.Settings;

/*
 * Settings for the Quiz Cross game.
 */
public class QuizSettings extends Settings {

	/**
	 * These defaults stay in effect until a setter overrides them; the code does not state their
	 * unit.
	 */
	private int mainWaitingForRandomRefreshTime = 30;
	private int backgroundRefreshTime = 60;
	private boolean refreshOnNotifications = true; 
	private int chatRefreshTime = 20;
	private int gameRefreshTime = 30;
	/**
	 * Game-limit defaults; nothing in this class enforces them.
	 */
	private int numberFreeActiveGames = 5;
	private int numberGamesWithSameUser = 3; // The number of games a user can have with the same opponent
	private int adSplashWaitTime = 5;
	
	/**
	 * The message is null until set. The two lists start empty, so their getters return a non-null
	 * list unless a setter passed null.
	 */
	private String message;
	private List<BannerCampaign> ads = new ArrayList<BannerCampaign>();
	
	// Upgrading the app
	private String currentVersion;
	/**
	 * Together with currentVersion, these start null and are only stored here; this class never
	 * compares them against anything.
	 */
	private String currentVersionMessage;
	private String currentVersionUrl;
	
	/**
	 * Defaults to false, the Java default for an unset boolean field.
	 */
	private boolean persistRound;
	
	/**
	 * setProducts and setAds keep the passed list reference, so later changes the caller makes to
	 * that list show through the getters.
	 */
	private List<CommerceDetails.Product> products = new ArrayList<CommerceDetails.Product>();

	public int getMainWaitingForRandomRefreshTime() {
		return mainWaitingForRandomRefreshTime;
	}

	public void setMainWaitingForRandomRefreshTime(
			int mainWaitingForRandomRefreshTime) {
		this.mainWaitingForRandomRefreshTime = mainWaitingForRandomRefreshTime;
	}

	public int getBackgroundRefreshTime() {
		return backgroundRefreshTime;
	}

	public void setBackgroundRefreshTime(int backgroundRefreshTime) {
		this.backgroundRefreshTime = backgroundRefreshTime;
	}

	public boolean isRefreshOnNotifications() {
		return refreshOnNotifications;
	}

	public void setRefreshOnNotifications(boolean refreshOnNotifications) {
		this.refreshOnNotifications = refreshOnNotifications;
	}

	public int getChatRefreshTime() {
		return chatRefreshTime;
	}

	public void setChatRefreshTime(int chatRefreshTime) {
		this.chatRefreshTime = chatRefreshTime;
	}

	public int getGameRefreshTime() {
		return gameRefreshTime;
	}

	public void setGameRefreshTime(int gameRefreshTime) {
		this.gameRefreshTime = gameRefreshTime;
	}

	public int getNumberFreeActiveGames() {
		return numberFreeActiveGames;
	}

	public void setNumberFreeActiveGames(int numberFreeActiveGames) {
		this.numberFreeActiveGames = numberFreeActiveGames;
	}

	public int getNumberGamesWithSameUser() {
		return numberGamesWithSameUser;
	}

	public void setNumberGamesWithSameUser(int numberGamesWithSameUser) {
		this.numberGamesWithSameUser = numberGamesWithSameUser;
	}

	public int getAdSplashWaitTime() {
		return adSplashWaitTime;
	}

	public void setAdSplashWaitTime(int adSplashWaitTime) {
		this.adSplashWaitTime = adSplashWaitTime;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<BannerCampaign> getAds() {
		return ads;
	}

	public void setAds(List<BannerCampaign> ads) {
		this.ads = ads;
	}

	public String getCurrentVersion() {
		return currentVersion;
	}

	public void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}

	public String getCurrentVersionMessage() {
		return currentVersionMessage;
	}

	public void setCurrentVersionMessage(String currentVersionMessage) {
		this.currentVersionMessage = currentVersionMessage;
	}

	public String getCurrentVersionUrl() {
		return currentVersionUrl;
	}

	public void setCurrentVersionUrl(String currentVersionUrl) {
		this.currentVersionUrl = currentVersionUrl;
	}

	public boolean isPersistRound() {
		return persistRound;
	}

	public void setPersistRound(boolean persistRound) {
		this.persistRound = persistRound;
	}

	public List<CommerceDetails.Product> getProducts() {
		return products;
	}

	public void setProducts(List<CommerceDetails.Product> products) {
		this.products = products;
	}

}

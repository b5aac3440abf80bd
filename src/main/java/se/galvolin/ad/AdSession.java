package se.galvolin.ad;

import android.annotation.SuppressLint;
import android.app.Activity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import se.galvolin.ad.AdConfig.Campaign;
import se.galvolin.ad.AdConfig.Interval;
import se.galvolin.ad.AdConfig.NetworkDefinition;
import se.galvolin.ad.AdConfig.Placement;
import se.galvolin.ad.AdConfig.SponsorLogo;
import se.galvolin.ad.adconfigdefault.AdConfigDefault;
import se.galvolin.ad.generic.GenericBanner;
import se.galvolin.ad.generic.GenericInterstitial;
import se.galvolin.ad.generic.GenericInterstitialListener;
import se.galvolin.ad.interval.IntervalSession;
import se.galvolin.ad.util.AdUtil;

/**
 * Holds the networks for one config. Each subclass serves one mediation system and supplies the
 * concrete banner and interstitial objects.
 */
public abstract class AdSession {

	private AdHandler handler;
	private List<NetworkInstance> networksAsList = new ArrayList<NetworkInstance>();
	private Map<Class<?>, NetworkInstance> networksClassMapped = new HashMap<Class<?>, NetworkInstance>();

	private Map<String, IntervalSession> intervalSessions = new HashMap<String, IntervalSession>();

	private boolean isDestroying = false;
	private AdConfig config;

	AdSession(Activity activity, AdHandler handler, AdConfig config,
			List<String> networks) {
		this.handler = handler;
		this.config = config;

		// One network failing is logged and skipped while the others continue. The instance is
		// registered before init, so a network whose init or start throws stays in both
		// collections.
		for (String network : networks) {
			try {
				Class<? extends NetworkInstance> networkClass = AdHandler
						.getInstance().loadNetworkClass(network);
				// Requires a public no-argument constructor on each network class.
				NetworkInstance networkInstance = networkClass.newInstance();
				networkInstance.adSession = this;
				networkInstance.testEnabled = config.isTestMode();
				networksAsList.add(networkInstance);
				networksClassMapped.put(networkClass, networkInstance);
				networkInstance.init();

				// Enable test mode after init and before start
				if (config.isTestMode()) {
					networkInstance.enableTestMode();
				}

				// A null startup network list throws. The catch below logs it, and the network
				// stays registered but is never started.
				for (NetworkDefinition def : config.getStartupNetworks()) {
					if (network.equals(def.getNetwork()) && def.isStart()) {
						networkInstance.start(activity, def.getData());
						networkInstance.started = true;
						AdUtil.logD("AdSession", "Started the network "
								+ network);
					}
				}
			} catch (Throwable e) {
				AdUtil.logE("AdSession", "Could not create an new instance of "
						+ network, e);
			}
		}

		// Sessions are keyed by interval id. If two intervals share an id, the later one replaces
		// the earlier.
		for (Interval interval : config.getInterstitial().getIntervals()) {
			intervalSessions.put(interval.getId(), new IntervalSession(
					handler.getApplicationContext(), interval));
		}
	}

	/**
	 * Returns the interval session created for the given interval id.
	 * 
	 * @param id
	 *            the interval id from the ad config
	 * @return an instance to the interval session, or null of id was wrong
	 */
	public IntervalSession getIntervalSession(String id) {
		return intervalSessions.get(id);
	}

	/**
	 * Returns the current campaign logo id.
	 * 
	 * @return the id of the current campaign logo, or null if none logo is
	 *         currently active
	 */
	@SuppressLint("SimpleDateFormat")
	public String getCampaignLogo() {
		Campaign camp = getConfig().getCampaign();
		if (camp != null && camp.getSponsorLogo() != null) {
			SponsorLogo logo = camp.getSponsorLogo();
			// The dates are parsed in the device's default time zone. The window runs from
			// midnight of the start date to 24 hours after midnight of the end date (1000*60*60*24
			// = 86,400,000 ms), so the whole end day counts.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd",
					Locale.US);
			try {
				Date start = format.parse(logo.getStartDate());
				Date end = format.parse(logo.getEndDate());
				long currentTime = System.currentTimeMillis();
				if (currentTime >= start.getTime()
						&& currentTime <= end.getTime()
								+ (1000L * 60L * 60L * 24L)) {
					return logo.getId();
				}

			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public AdConfigDefault getAdConfigDefault() {
		return handler.getAdConfigDefault();
	}

	List<NetworkInstance> getNetworks() {
		return networksAsList;
	}

	public AdConfig getConfig() {
		return config;
	}

	public AdHandler getHandler() {
		return handler;
	}

	@SuppressWarnings("unchecked")
	public <T> T getNetworkInstance(Class<T> networkClass) {
		// Lookup uses the exact class returned by loadNetworkClass. Asking with a superclass or an
		// interface returns null.
		return (T) networksClassMapped.get(networkClass);
	}

	private void destroy() {
		for (NetworkInstance network : networksAsList) {
			network.destroy();
		}
	}

	void destroy(Runnable whenDestroyed) {
		// Only the first call tears down the networks and runs the callback. Later calls do
		// nothing, including not running their callback.
		if (!isDestroying) {
			isDestroying = true;
			destroy();
			whenDestroyed.run();
		}
	}

	protected abstract GenericBanner generateBannerAd(Activity activity,
			String unitId);

	protected abstract GenericInterstitial generateInterstitialAd(
			Activity activity, String unitId);

	/**
	 * Generate a banner ad based on the placement name and its adConfig values.
	 * 
	 * @param activity
	 *            the activity context
	 * @param placementName
	 *            the placement name
	 * @return An instance to an ad, or null if no placement matches the name.
	 */
	public GenericBanner getBannerAd(Activity activity, String placementName) {
		Placement placement = getConfig().getBannerPlacement(placementName);
		return placement == null ? null : getBannerAdById(activity,
				placement.getAdUnitId());
	}

	/**
	 * This method adds support for intervals. If you want to show an
	 * interstitial with an ad unit ID, unrelated to the placement name, use
	 * {@link #getInterstitialAdById(Activity, String)} instead.
	 * 
	 * @param activity
	 *            the activity context
	 * @param placementName
	 *            name of the placement
	 * @return An instance to an ad, or null of the ad unit ID was wrong, or the
	 *         interval has reached its max tick count or timestamp has not
	 *         passed the set timer delay.
	 */
	public GenericInterstitial getInterstitialAd(Activity activity,
			String placementName) {

		resetAllIntervalSessions();

		Placement placement = getConfig().getInterstitialPlacement(
				placementName);
		if (placement == null) {
			return null;
		}
		// A placement whose interval id matches no interval falls through to an ad with no
		// interval checks.
		if (placement.getIntervalId() != null) {
			// Try to detect an interval session
			final IntervalSession session = getIntervalSession(placement
					.getIntervalId());
			if (session != null) {
				// When tick() refuses, no ad is created. An impression is counted only when the ad
				// is actually shown.
				if (session.tick()) {
					GenericInterstitial ad = generateInterstitialAd(activity,
							placement.getAdUnitId());

					if (ad == null) {
						return null;
					}
					ad.addListener(new GenericInterstitialListener() {
						@Override
						public void onShow() {
							session.trackImpression();
						}

						@Override
						public void onLoaded() {
						}

						@Override
						public void onFail() {
						}

						@Override
						public void onDismiss() {
						}
					});
					return ad;
				} else {
					return null;
				}
			}
		}
		return generateInterstitialAd(activity, placement.getAdUnitId());
	}

	/**
	 * Generate an banner ad based on an ad unit ID. If you want to show an
	 * banner ad with an placement keyword, use
	 * {@link #getBannerAd(Activity, String)} instead.
	 * 
	 * @param context
	 * @param adUnitId
	 * @return An instance to an ad, or null of the ad unit ID was wrong.
	 */
	public GenericBanner getBannerAdById(Activity context, String adUnitId) {
		return generateBannerAd(context, adUnitId);
	}

	private void resetAllIntervalSessions() {
		for (IntervalSession session : intervalSessions.values()) {
			session.resetSession();
		}
	}

	/**
	 * Generate an interstitial ad based on an ad unit ID. If you want to show
	 * an interstitial with an placement keyword, use
	 * {@link #getInterstitialAd(Activity, String)} instead.
	 * 
	 * @param activity
	 * @param adUnitId
	 * @return An instance to an ad, or null of the ad unit ID was wrong.
	 */
	public GenericInterstitial getInterstitialAdById(Activity activity,
			String adUnitId) {

		resetAllIntervalSessions();

		return generateInterstitialAd(activity, adUnitId);
	}

}

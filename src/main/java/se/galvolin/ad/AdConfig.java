/*
 * Holds the ad configuration that AdHandler parses from a JSON string with its JsonParser, as
 * nested plain objects filled through setters. AdSession reads it in three ways: it starts the
 * networks listed in startupNetworks, it builds an IntervalSession for each interstitial Interval,
 * and it turns a placement name into an ad unit id and an optional interval id. The lookup methods
 * scan their lists in order and return the first match, or null when nothing matches.
 */
package se.galvolin.ad;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AdConfig {

	private Banner banner;
	private Interstitial interstitial;
	private boolean testMode;
	private List<NetworkDefinition> startupNetworks;
	private Campaign campaign;
	private String mediationSystem;

	public Banner getBanner() {
		return banner;
	}

	public void setBanner(Banner banner) {
		this.banner = banner;
	}

	public Interstitial getInterstitial() {
		return interstitial;
	}

	public void setInterstitial(Interstitial interstitial) {
		this.interstitial = interstitial;
	}

	public boolean isTestMode() {
		return testMode;
	}

	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	public void setStartupNetworks(List<NetworkDefinition> startupNetworks) {
		this.startupNetworks = startupNetworks;
	}

	public void setCampaign(Campaign campaign) {
		this.campaign = campaign;
	}

	public String getMediationSystem() {
		return mediationSystem;
	}

	public void setMediationSystem(String mediationSystem) {
		this.mediationSystem = mediationSystem;
	}

	/**
	 * Matches by exact string comparison, where compareTo returns zero only for equal strings. A
	 * null id returns null without reading the list. When two intervals share an id, the earlier
	 * one wins. The interstitial section must already be set.
	 */
	public Interval getInterval(String id) {
		if (id != null) {
			for (Interval interval : interstitial.getIntervals()) {
				if (id.compareTo(interval.getId()) == 0) {
					return interval;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first interstitial Placement whose name list contains place, so a name listed in
	 * several placements resolves to the earlier one. Returns null when none matches.
	 */
	public Placement getInterstitialPlacement(String place) {
		for (Placement placement : interstitial.getPlacements()) {
			if (placement.hasPlacement(place)) {
				return placement;
			}
		}
		return null;
	}

	/**
	 * Same first-match rule as the interstitial lookup, applied to the banner placements.
	 */
	public Placement getBannerPlacement(String place) {
		for (Placement placement : banner.getPlacements()) {
			if (placement.hasPlacement(place)) {
				return placement;
			}
		}
		return null;
	}

	public List<NetworkDefinition> getStartupNetworks() {
		return startupNetworks;
	}

	public Campaign getCampaign() {
		return campaign;
	}

	/**
	 * One entry of startupNetworks. AdSession starts the network named here, passing data to its
	 * start call, only when start is true and the name equals a network that the session loads.
	 */
	public static class NetworkDefinition {

		private String network;
		private boolean start;
		private Map<String, Object> data;

		public void setNetwork(String network) {
			this.network = network;
		}

		public void setStart(boolean start) {
			this.start = start;
		}

		public void setData(Map<String, Object> data) {
			this.data = data;
		}

		public Map<String, Object> getData() {
			return data;
		}

		public String getNetwork() {
			return network;
		}

		public boolean isStart() {
			return start;
		}

	}

	public static class Interstitial {
		private List<Placement> placements;

		/**
		 * Defaults to an empty list, so AdSession builds no interval sessions when the config sets
		 * none.
		 */
		private List<Interval> intervals = new ArrayList<AdConfig.Interval>();

		public void setPlacements(List<Placement> placements) {
			this.placements = placements;
		}

		public void setIntervals(List<Interval> intervals) {
			this.intervals = intervals;
		}

		public List<Interval> getIntervals() {
			return intervals;
		}

		public List<Placement> getPlacements() {
			return placements;
		}
	}

	public static class Interval {
		private String id;
		private int timeDelay;
		private int tickDelay;
		private int sessionTickDelay;
		private int totalTickDelay;
		/**
		 * Defaults to Integer.MAX_VALUE when the config does not set it.
		 */
		private int maxImpressions = Integer.MAX_VALUE;

		public String getId() {
			return id;
		}

		public int getTickDelay() {
			return tickDelay;
		}

		public int getSessionTickDelay() {
			return sessionTickDelay;
		}

		public int getTimeDelay() {
			return timeDelay;
		}

		public int getMaxImpressions() {
			return maxImpressions;
		}

		public int getTotalTickDelay() {
			return totalTickDelay;
		}

		public void setId(String id) {
			this.id = id;
		}

		/**
		 * The parameter name says seconds, and the value is stored as given with no conversion.
		 */
		public void setTimeDelay(int delayInSec) {
			this.timeDelay = delayInSec;
		}

		public void setTickDelay(int tickDelay) {
			this.tickDelay = tickDelay;
		}

		public void setSessionTickDelay(int tickDelay) {
			this.sessionTickDelay = tickDelay;
		}

		public void setTotalTickDelay(int totalTickDelay) {
			this.totalTickDelay = totalTickDelay;
		}

		public void setMaxImpressions(int impressions) {
			this.maxImpressions = impressions;
		}

	}

	public static class Banner {
		private List<Placement> placements;

		public void setPlacements(List<Placement> placements) {
			this.placements = placements;
		}

		public List<Placement> getPlacements() {
			return placements;
		}
	}
	
	/**
	 * Maps one or more placement names to a single ad unit id. A non-null intervalId names the
	 * Interval whose session must tick before AdSession returns an interstitial for this
	 * placement.
	 */
	public static class Placement {
		private List<String> name;
		private String adUnitId;
		private String intervalId;

		/**
		 * Uses String.equals, so matching is case-sensitive and a null argument matches no name.
		 * The name list must be set.
		 */
		public boolean hasPlacement(String argPlacement) {
			for (String placement : name) {
				if (placement.equals(argPlacement)) {
					return true;
				}
			}
			return false;
		}

		public String getAdUnitId() {
			return adUnitId;
		}

		public List<String> getName() {
			return name;
		}

		public void setName(List<String> name) {
			this.name = name;
		}

		public void setAdUnitId(String adUnitId) {
			this.adUnitId = adUnitId;
		}
		
		public String getIntervalId() {
			return intervalId;
		}

		public void setIntervalId(String intervalId) {
			this.intervalId = intervalId;
		}

	}

	public static class Campaign {

		private SponsorLogo sponsorLogo;

		public SponsorLogo getSponsorLogo() {
			return sponsorLogo;
		}

		public void setSponsorLogo(SponsorLogo logo) {
			this.sponsorLogo = logo;
		}
	}

	/**
	 * The dates are strings that AdSession.getCampaignLogo parses with the yyyyMMdd pattern. The
	 * logo counts as active from the start date through one full day past the end date.
	 */
	public static class SponsorLogo {
		private String id;
		private String startDate;
		private String endDate;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getStartDate() {
			return startDate;
		}

		public void setStartDate(String startDate) {
			this.startDate = startDate;
		}

		public String getEndDate() {
			return endDate;
		}

		public void setEndDate(String endDate) {
			this.endDate = endDate;
		}
	}
}

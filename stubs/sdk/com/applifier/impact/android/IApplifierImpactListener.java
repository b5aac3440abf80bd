// Stand-in for the Applifier Impact SDK's listener.
package com.applifier.impact.android;

public interface IApplifierImpactListener {

	void onVideoStarted();

	void onImpactOpen();

	void onImpactClose();

	void onVideoCompleted(String rewardItemKey, boolean skipped);

	void onCampaignsAvailable();

	void onCampaignsFetchFailed();
}

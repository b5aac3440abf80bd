/*
 * Presents Applifier Impact campaigns as interstitials through the SDK's shared instance, which
 * ApplifierNetwork creates at start. Nothing is fetched on request. If isDisplayAd allows it and
 * campaigns can be shown, the listener is told the ad is loaded right away. On show, availability
 * is checked again and the SDK is opened with a mute flag derived from the app's audio setting. A
 * one-off SDK listener then forwards open and close to the CE listener.
 */
package se.galvolin.ad.networks.customevent;

import android.app.Activity;

import com.applifier.impact.android.ApplifierImpact;
import com.applifier.impact.android.IApplifierImpactListener;

import java.util.HashMap;
import java.util.Map;

import se.galvolin.ad.AdHandler;
import se.galvolin.ad.generic.CEInterstitialListener;
import se.galvolin.ad.generic.InterstitialCE;
import se.galvolin.ad.interval.IntervalManager;
import se.galvolin.ad.util.AdUtil;

public class ApplifierInterstitialCE extends IntervalManager implements InterstitialCE
{

	private CEInterstitialListener listener;
	private Activity activity;

	@Override
	public void requestInterstitialAd(Activity activity, CEInterstitialListener l, Map<String, String> serverExtras)
	{
		super.requestInterstitialAd(activity, serverExtras);
		this.listener = l;
		// The activity is kept so that showInterstitial can look up the audio setting for it.
		this.activity = activity;
		try
		{
			if(!isDisplayAd())
			{
				listener.onInterstitialFailed();
				AdUtil.logD("Ads", this.getClass().getName() + "::requestInterstitialAd -> Not displaying ad.");
			}
			else if(ApplifierImpact.instance.canShowCampaigns())
			{
				listener.onInterstitialLoaded();
				AdUtil.logD("Ads", this.getClass().getName() + "::requestInterstitialAd -> Ad loaded.");
			}
			else
			{
				listener.onInterstitialFailed();
				AdUtil.logD("Ads", this.getClass().getName() + "::requestInterstitialAd -> Ad not available");
			}
		}
		catch(Exception e)
		{
			listener.onInterstitialFailed();	
			AdUtil.logE("Ads", this.getClass().getName() + "::requestInterstitialAd -> Failed to load ad.", e);
		}
	}

	@Override
	public void showInterstitial()
	{
		try
		{
			// Checked again at show time; when it is false, the CE listener is told the ad failed.
			if(ApplifierImpact.instance.canShowCampaigns())
			{
				HashMap<String, Object> externalProperties = new HashMap<String, Object>();
				// Video sound is muted exactly when the external code assets report audio as
				// disabled for the kept activity.
				boolean muteVideoSounds = !AdHandler.getInstance().getExternalCodeAssets().isAudioEnabled(activity);
				externalProperties.put("muteVideoSounds", muteVideoSounds);
				// noOfferScreen is passed as true on every show.
				externalProperties.put("noOfferScreen", true);
				ApplifierImpact.instance.showImpact(externalProperties);
				// A fresh anonymous listener is installed on each show. Only open and close are
				// forwarded, and the remaining SDK events are ignored.
				ApplifierImpact.instance.setImpactListener(new IApplifierImpactListener()
				{
					
					@Override
					public void onVideoStarted()
					{
					}
					
					@Override
					public void onImpactOpen()
					{
						listener.onInterstitialShow();
					}
					
					@Override
					public void onImpactClose()
					{
						listener.onInterstitialDismissed();
						// Clearing the SDK listener on close stops later SDK events from reaching
						// this CE listener until the next show installs a new one.
						ApplifierImpact.instance.setImpactListener(null);
					}
					
					@Override
					public void onCampaignsFetchFailed()
					{
					}
					
					@Override
					public void onCampaignsAvailable()
					{
					}
					
					@Override
					public void onVideoCompleted(String videoId, boolean skipped)
					{
					}
				});
				// The superclass records the show only after showImpact and the listener setup
				// returned without throwing.
				super.showInterstitial();
			}
			else
			{
				listener.onInterstitialFailed();
			}
		}
		catch(Exception e)
		{
			// Failures here are logged and the CE listener is told.
			listener.onInterstitialFailed();
			AdUtil.logE("Ads", this.getClass().getName() + "::showInterstitial -> Failed to show ad.", e);
		}
	}

	@Override
	public void destroy()
	{
	}


}

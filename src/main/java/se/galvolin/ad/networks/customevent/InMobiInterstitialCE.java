/*
 * Loads and shows an InMobi interstitial, gated by isDisplayAd from IntervalManager and by having
 * a non-null activity. The app id starts as the configured InMobi interstitial id and is replaced
 * by the serverExtras appId entry when that key exists. This object is the IMInterstitial's
 * listener and forwards load, failure, screen-shown and dismissed events to the CE listener.
 * destroy drops both the ad and the listener, so a new request is needed before the next show.
 */
package se.galvolin.ad.networks.customevent;

import android.app.Activity;

import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMInterstitial;
import com.inmobi.monetization.IMInterstitialListener;

import java.util.HashMap;
import java.util.Map;

import se.galvolin.ad.AdHandler;
import se.galvolin.ad.generic.CEInterstitialListener;
import se.galvolin.ad.generic.InterstitialCE;
import se.galvolin.ad.interval.IntervalManager;
import se.galvolin.ad.util.AdUtil;

public class InMobiInterstitialCE extends IntervalManager implements IMInterstitialListener, InterstitialCE
{
	private final String TAG = getClass().getSimpleName();
	private final String SP_APP_ID = "appId";

	private String appId;
	private IMInterstitial mInMobiInterstitial;
	private CEInterstitialListener mInterstitialListener;

	@Override
	public void requestInterstitialAd(Activity activity, CEInterstitialListener listener, Map<String, String> serverExtras)
	{
		// The superclass sees every request, including ones that are declined below for a missing
		// activity or by isDisplayAd.
		super.requestInterstitialAd(activity, serverExtras);
		AdUtil.logD("Ads", TAG + ":: requestInterstitialAd()");
		try
		{
			appId = AdHandler.getInstance().getAdConfigDefault().getInMobiInterstitialAppId();
			mInterstitialListener = listener;
			// Without an activity, or when no ad should be shown, nothing is built and the
			// listener gets a failure.
			if(activity == null || !isDisplayAd())
			{
				mInterstitialListener.onInterstitialFailed();
			}
			else
			{
				// As in the banner CE, key presence decides, so an appId key mapped to null or an
				// empty value still replaces the default.
				if(serverExtras != null && serverExtras.containsKey(SP_APP_ID))
				{
					appId = serverExtras.get(SP_APP_ID);
					AdUtil.logD("Ads", TAG + ":: AppId set from extras: " + appId);
				}
				mInMobiInterstitial = new IMInterstitial(activity, appId);

				Map<String, String> map = new HashMap<>();
				// Every request carries the fixed tp=c_mopub request parameter.
				map.put("tp", "c_mopub");
				mInMobiInterstitial.setRequestParams(map);

				mInMobiInterstitial.setIMInterstitialListener(this);
				mInMobiInterstitial.loadInterstitial();
			}
		}
		catch(Exception e)
		{
			// This failure goes to the debug log and a printed stack trace, not to logE.
			AdUtil.logD("Ads", TAG + ":: requestInterstitialAd() -> failed. " + e.getMessage());
			e.printStackTrace();
			mInterstitialListener.onInterstitialFailed();
		}
	}

	@Override
	public void showInterstitial()
	{
		AdUtil.logD("Ads", TAG + ":: showInterstitial()");
		try
		{
			mInMobiInterstitial.show();
			// The superclass records the show only when show() returned without throwing.
			super.showInterstitial();
		}
		catch(Exception e)
		{
			mInterstitialListener.onInterstitialFailed();
			AdUtil.logE("Ads", TAG + "::showInterstitial -> Failed to show ad.", e);
		}
	}

	/**
	 * Interactions are not forwarded; clicks never reach the CE listener from this class.
	 */
	@Override
	public void onInterstitialInteraction(IMInterstitial imInterstitial, Map<String, String> stringStringMap)
	{

	}

	@Override
	public void onInterstitialFailed(IMInterstitial imInterstitial, IMErrorCode imErrorCode)
	{
		AdUtil.logD("Ads", TAG + ":: onAdRequestFailed()");
		mInterstitialListener.onInterstitialFailed();
	}

	@Override
	public void onInterstitialLoaded(IMInterstitial imInterstitial)
	{
		AdUtil.logD("Ads", TAG + ":: onAdRequestLoaded()");
		mInterstitialListener.onInterstitialLoaded();
	}

	@Override
	public void onLeaveApplication(IMInterstitial imInterstitial)
	{

	}

	@Override
	public void onShowInterstitialScreen(IMInterstitial imInterstitial)
	{
		AdUtil.logD("Ads", TAG + ":: onInterstitialShow()");
		mInterstitialListener.onInterstitialShow();
	}

	@Override
	public void onDismissInterstitialScreen(IMInterstitial imInterstitial)
	{
		AdUtil.logD("Ads", TAG +  ":: onDismissAdScreen()");
		mInterstitialListener.onInterstitialDismissed();
	}

	@Override
	public void destroy()
	{
		if(mInMobiInterstitial != null)
		{
			// Only the listener link is cut and the reference dropped; no SDK destroy call is made
			// on the interstitial.
			mInMobiInterstitial.setIMInterstitialListener(null);
			mInMobiInterstitial = null;
		}
		mInterstitialListener = null;
	}

}

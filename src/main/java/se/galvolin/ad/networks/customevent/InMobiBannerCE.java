/*
 * Loads a single InMobi banner and forwards the SDK's success, failure and interaction callbacks
 * to the CE banner listener. On success it hands over the IMBanner itself as the view. The app id
 * starts as the configured InMobi banner id and is replaced by the serverExtras appId entry when
 * that key exists.
 */
package se.galvolin.ad.networks.customevent;

import android.app.Activity;

import com.inmobi.monetization.IMBanner;
import com.inmobi.monetization.IMBannerListener;
import com.inmobi.monetization.IMErrorCode;

import java.util.HashMap;
import java.util.Map;

import se.galvolin.ad.AdHandler;
import se.galvolin.ad.generic.BannerCE;
import se.galvolin.ad.generic.CEBannerListener;
import se.galvolin.ad.util.AdUtil;

public class InMobiBannerCE implements IMBannerListener, BannerCE
{
	private final String TAG = getClass().getSimpleName();
	private final String SP_APP_ID = "appId";

	private String appId;
	private IMBanner mInMobiBanner;
	private CEBannerListener mBannerListener;

	@Override
	public void loadBanner(Activity activity, CEBannerListener listener, java.util.Map<String, String> serverExtras)
	{
		AdUtil.logD("Ads", TAG + ":: loadBanner()");
		try
		{
			appId = AdHandler.getInstance().getAdConfigDefault().getInMobiBannerAppId();
			mBannerListener = listener;
			// Without an activity no banner is built and failure is reported at once.
			if(activity == null)
			{
				mBannerListener.onBannerFailed();
			}
			else
			{
				// This checks containsKey rather than the value, so an appId key mapped to null or
				// an empty string still replaces the default.
				if(serverExtras != null && serverExtras.containsKey(SP_APP_ID))
				{
					appId = serverExtras.get(SP_APP_ID);
					AdUtil.logD("Ads", TAG + ":: AppId set from extras: " + appId);
				}
				// 15 is the 320x50 banner ad unit
				mInMobiBanner = new IMBanner(activity, appId, 15);

				java.util.Map<String, String> map = new HashMap<>();
				// Every request carries the fixed tp=c_mopub request parameter.
				map.put("tp", "c_mopub");
				mInMobiBanner.setRequestParams(map);

				mInMobiBanner.setIMBannerListener(this);
				// A refresh interval of -1 turns off the SDK's automatic refresh, so each
				// loadBanner call yields one request.
				mInMobiBanner.setRefreshInterval(-1);
				mInMobiBanner.loadBanner();

			}

		}
		catch(Exception e)
		{
			AdUtil.logE("Ads", this.getClass().getName() + "::loadBanner -> Failed to load ad", e);
			mBannerListener.onBannerFailed();
		}
	}

	@Override
	public void destroy()
	{
		AdUtil.logD("Ads", TAG + ":: destroy()");
		if(mInMobiBanner != null)
		{
			// This object is detached as listener before the banner is destroyed, so callbacks
			// during or after teardown are no longer routed here.
			mInMobiBanner.setIMBannerListener(null);
			mInMobiBanner.destroy();
		}
	}

	@Override
	public void onBannerInteraction(IMBanner imBanner, java.util.Map<String, String> map)
	{
		// Any banner interaction is reported as a click, whatever the map contains.
		mBannerListener.onBannerClicked();
	}

	@Override
	public void onBannerRequestFailed(IMBanner imBanner, IMErrorCode imErrorCode)
	{
		mBannerListener.onBannerFailed();
	}

	@Override
	public void onBannerRequestSucceeded(IMBanner imBanner)
	{
		mBannerListener.onBannerLoaded(imBanner);
	}

	@Override
	public void onDismissBannerScreen(IMBanner imBanner)
	{

	}

	@Override
	public void onLeaveApplication(IMBanner imBanner)
	{

	}

	@Override
	public void onShowBannerScreen(IMBanner imBanner)
	{

	}

}

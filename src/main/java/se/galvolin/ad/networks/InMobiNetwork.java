/*
 * Initializes the InMobi SDK with an app id from the start data, falling back to the default
 * banner app id, and raises the SDK log level to verbose in test mode.
 */
package se.galvolin.ad.networks;

import android.app.Activity;

import com.inmobi.commons.InMobi;

import java.util.Map;

import se.galvolin.ad.NetworkInstance;

public class InMobiNetwork extends NetworkInstance
{

	@Override
	protected void start(Activity activity, Map<String, Object> data)
	{
		String appId;
		if(data != null)
		{
			// Only a null appId falls back to the default here; an empty string is passed to
			// initialize unchanged.
			appId = (String) data.get("appId") == null ? getDefaults().getInMobiBannerAppId() : (String) data.get("appId");
		}
		else
		{
			appId = getDefaults().getInMobiBannerAppId();
		}
		InMobi.initialize(activity, appId);
	}
	
	@Override
	protected void enableTestMode()
	{
		InMobi.setLogLevel(InMobi.LOG_LEVEL.VERBOSE);
	}

	@Override
	protected void destroy()
	{	
		
	}
	
}

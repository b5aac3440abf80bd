/*
 * Starts the Amazon ad SDK by registering an app key, taken from the start data or else from the
 * defaults. When test mode is on, it also turns on SDK testing and logging.
 */
package se.galvolin.ad.networks;

import android.app.Activity;

import com.amazon.device.ads.AdRegistration;

import java.util.Map;

import se.galvolin.ad.NetworkInstance;
import se.galvolin.ad.util.AdUtil;

public class AmazonNetwork extends NetworkInstance
{

	@Override
	protected void start(Activity activity, Map<String, Object> data)
	{
		String appKey = data == null ? null : (String) data.get("apiKey");
		// A missing or empty apiKey entry, or a null data map, falls back to the configured
		// default key.
		appKey = AdUtil.nullOrEmpty(appKey) ? getDefaults().getAmazonDefaultApiKey() : appKey;
		AdRegistration.setAppKey(appKey);
		if(isTestEnabled())
		{
			AdRegistration.enableTesting(true);
			AdRegistration.enableLogging(true);
			AdUtil.logD(TAG, "Enabled TestMode for " + TAG);
		}
	}
	
	@Override
	protected void enableTestMode()
	{
	}

	@Override
	protected void destroy()
	{
		
		
	}
	
}

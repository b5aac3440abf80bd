/*
 * Registers this device as a Facebook Audience Network test device when test mode is enabled and
 * the SDK does not already report test mode. Start and destroy have empty bodies.
 */
package se.galvolin.ad.networks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.ads.AdSettings;

import java.util.Map;

import se.galvolin.ad.NetworkInstance;
import se.galvolin.ad.util.AdUtil;

public class FacebookNetwork extends NetworkInstance
{

	@Override
	protected void start(Activity activity, Map<String, Object> data)
	{
	}
	
	@Override
	protected void enableTestMode()
	{
		if(!AdSettings.isTestMode(getApplicationContext()))
		{
			// The hashed device id is read from the FBAdPrefs preferences file; if the
			// deviceIdHash key is absent, null is what gets passed to addTestDevice.
			SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("FBAdPrefs", Context.MODE_PRIVATE);
			String hashedDeviceId = sharedPreferences.getString("deviceIdHash", null);
			AdSettings.addTestDevice(hashedDeviceId);
			AdUtil.logD("FacebookNetwork", "Added " + hashedDeviceId + " as test device since test mode is on.");
		}
	}

	@Override
	protected void destroy()
	{
	}
	
}

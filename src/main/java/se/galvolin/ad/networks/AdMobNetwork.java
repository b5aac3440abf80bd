/*
 * Subclass of NetworkInstance whose start, test-mode and destroy hooks all have empty bodies, so
 * starting it sets up no SDK.
 */
package se.galvolin.ad.networks;

import android.app.Activity;

import java.util.Map;

import se.galvolin.ad.NetworkInstance;

public class AdMobNetwork extends NetworkInstance
{

	@Override
	protected void start(Activity activity, Map<String, Object> data)
	{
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

/*
 * Starts the Applifier Impact SDK with a game id from the start data or the defaults, and in test
 * mode turns on its debug and test flags. After start, the create and resume hooks rebind the
 * SDK's shared instance to the activity that was just created or resumed.
 */
package se.galvolin.ad.networks;

import android.app.Activity;

import com.applifier.impact.android.ApplifierImpact;

import java.util.Map;

import se.galvolin.ad.NetworkInstance;
import se.galvolin.ad.util.AdUtil;

public class ApplifierNetwork extends NetworkInstance
{

	@Override
	protected void start(Activity activity, Map<String, Object> data)
	{
		String gameId = data == null ? null : (String) data.get("gameId");
		gameId = AdUtil.nullOrEmpty(gameId) ? getDefaults().getApplifierDefaultGameId() : gameId;
		new ApplifierImpact(activity, gameId);
		if(isTestEnabled())
		{
			ApplifierImpact.setDebugMode(true);
			ApplifierImpact.setTestMode(true);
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
	
	@Override
	protected void onCreate(Activity attached)
	{
		// The shared ApplifierImpact.instance is used only once isStarted() holds, after start has
		// constructed the SDK object.
		if(isStarted())
		{
			ApplifierImpact.instance.changeActivity(attached);
		}
	}
	
	@Override
	protected void onResume(Activity resumed)
	{
		if(isStarted())
		{
			ApplifierImpact.instance.changeActivity(resumed);
		}
	}
	
}

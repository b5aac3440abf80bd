/*
 * Base class for one ad network inside an AdSession. Subclasses must implement start, destroy and
 * enableTestMode, and they may override the empty hooks that mirror Activity and application
 * lifecycle callbacks. The package-private fields adSession, started and testEnabled have no
 * setters, so code in this package fills them. getDefaults and getApplicationContext read through
 * adSession, so it must be assigned before either is called.
 */
package se.galvolin.ad;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

import se.galvolin.ad.adconfigdefault.AdConfigDefault;

public abstract class NetworkInstance
{

	public final String getName()
	{
		// Uses the runtime subclass's simple name, so every instance of one subclass reports the
		// same name.
		return this.getClass().getSimpleName();
	}
	
	public final AdSession getAdSession()
	{
		return adSession;
	}
	
	public final AdConfigDefault getDefaults()
	{
		return adSession.getAdConfigDefault();
	}
	
	public final boolean isTestEnabled()
	{
		return testEnabled;
	}

	public final boolean isStarted()
	{
		return started;
	}
	
	public final Context getApplicationContext()
	{
		return getAdSession().getHandler().getApplicationContext();
	}
	
	protected void init()
	{
	}

	protected void onCreate(Activity activity)
	{
	}

	protected void onStart(Activity activity)
	{
	}

	protected void onResume(Activity activity)
	{
	}

	protected void onPause(Activity activity)
	{
	}

	protected void onStop(Activity activity)
	{
	}

	protected void onDestroy(Activity activity)
	{
	}

	protected void onApplicationStart(Activity activity)
	{
	}

	protected void onApplicationStop(Activity activity)
	{
	}
	
	protected boolean onBackPressed(final Activity activity)
	{
		return false;
	}
	
	protected abstract void start(Activity activity, Map<String,Object> options);
	
	protected abstract void destroy();
	
	protected abstract void enableTestMode();

	
	AdSession adSession;
	boolean started;
	boolean testEnabled;
	/**
	 * Computed per instance from the runtime subclass, so it matches getName.
	 */
	protected final String TAG = this.getClass().getSimpleName();

}

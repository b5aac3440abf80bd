/*
 * Holds one user's connection state: user id, application, session key, platform, client version,
 * language, premium flag, a profile setting and a free-form map of custom values. Every field has
 * a setter and nothing is synchronized, so changes made on one thread have no ordering guarantee
 * for readers on another. In this package the user id keys stored failed requests and the session
 * key decides whether RequestExecutor resends them.
 */
package se.galvolin.davinci.connector;

import java.util.HashMap;
import java.util.Map;

import se.galvolin.davinci.Application;
import se.galvolin.davinci.Platform;
import se.galvolin.davinci.setting.AbstractIntegerSetting;

public class Session
{
	private long 								userId;
	private Application							application;
	private String								sessionKey;
	private Platform							platform;
	private String 								version;
	private String								lang;
	private boolean								premium;
	/**
	 * A plain HashMap, so null keys and values are allowed and access is not thread-safe.
	 */
	private Map<String, Object>					customVars = new HashMap<String, Object>();
	private AbstractIntegerSetting				userProfile;
	
	/**
	 * The int user id is widened into the long field.
	 */
	public Session(int userId, Application application, String sessionKey, Platform platform, String version, String lang, boolean premium)
	{
		super();
		this.userId = userId;
		this.application = application;
		this.sessionKey = sessionKey;
		this.platform = platform;
		this.version = version;
		this.lang = lang;
		this.premium = premium;
	}

	public long getUserId()
	{
		return userId;
	}

	public Application getApplication()
	{
		return application;
	}

	public String getSessionKey()
	{
		return sessionKey;
	}

	public Platform getPlatform()
	{
		return platform;
	}

	public void setUserId(long userId)
	{
		this.userId = userId;
	}

	public void setApplication(Application application)
	{
		this.application = application;
	}

	public void setSessionKey(String sessionKey)
	{
		this.sessionKey = sessionKey;
	}

	public void setPlatform(Platform platform)
	{
		this.platform = platform;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public String getVersion()
	{
		return version;
	}

	public String getLang()
	{
		return lang;
	}

	public void setLang(String lang)
	{
		this.lang = lang;
	}

	public AbstractIntegerSetting getUserProfileSetting()
	{
		return userProfile;
	}

	public void setUserProfileSetting(AbstractIntegerSetting userprofile)
	{
		this.userProfile = userprofile;
	}

	public boolean isPremium()
	{
		return premium;
	}

	public void setPremium(boolean premium)
	{
		this.premium = premium;
	}
	
	/**
	 * All applications have a special map where they can store variables.
	 * @param key
	 * @param value
	 */
	public void putCustomVar(String key, Object value) {
		// A second put with the same key replaces the earlier value.
		customVars.put(key, value);
	}

	public Object getCustomVar(String key)
	{
		return customVars.get(key);
	}

	/**
	 * The cast is unchecked, so a value of another type fails only where the caller uses it: after
	 * putCustomVar("n", "x"), Integer i = getCustomVar("n", 0) throws ClassCastException at the
	 * assignment. A key mapped to null returns defValue, the same as a missing key.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getCustomVar(String key, T defValue)
	{
		T var = (T) getCustomVar(key);
		return var != null ? var : defValue;
	}
}

/*
 * Shared cache status strings, profile and rating codes, and a helper that derives an age profile
 * from a birthday JSON object.
 */
package se.galvolin.davinci;

import org.json.JSONException;
import org.json.JSONObject;

public final class DaVinciConstants {

	public static final String CACHE_OK = "OK";

	public static final String CACHE_CACHE_OK = "CACHE_OK";

	//ProfileIndicator
	public static final int PROFILE_YOUNG = 1;
	public static final int PROFILE_OLD = 2;
	public static final int PROFILE_UNDEFINED = -1;

	//Rating constants
	public static final int RATING_UNDEFINED = -1;
	public static final int RATING_POSTIVE = 1;
	public static final int RATING_NEGATIVE = 2;
	public static final int RATING_BAD = 3;

	/**
	 * Null input gives PROFILE_UNDEFINED. A missing min counts as 0 and gives YOUNG; min 20 gives
	 * YOUNG and 21 or more gives OLD. A non-integer min throws JSONException and leaves UNDEFINED.
	 */
	public static int calculateUserProfile(JSONObject birthdayObject)
	{
		int profile = PROFILE_UNDEFINED;
		if(birthdayObject != null)
		{
			try
			{
				int min = 0;
				if(birthdayObject.has("min"))
					min = birthdayObject.getInt("min");
				if(min>=21)
					profile = PROFILE_OLD;
				else
					profile = PROFILE_YOUNG;
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
		return profile;
	}

}

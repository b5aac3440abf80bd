package se.galvolin.ad.util;

import android.app.Activity;
import android.content.Context;

/**
 * An interface in order to ease some functionality in the library by referencing client methods.
 */
public interface ExternalCodeAssets {

	/**
	 * The gender of the player
	 */
	public static enum Gender {
		/**
		 * Declaration order sets the ordinals. Anything using ordinal() would change if this order
		 * changed.
		 */
		unknown(), female(), male;
	}

	/**
	 * The player's currently set gender.
	 */
	abstract Gender getGender(Context context);

	/**
	 * Is audio enabled by the user?
	 */
	abstract boolean isAudioEnabled(Context context);

	/**
	 * Start the premium splash activity.
	 */
	abstract void startPremiumSplashActivity(Activity activity);

	/**
	 * The application's Facebook app id.
	 */
	abstract String getFacebookAppId(Context context);

}

/*
 * Adapts the app's own settings and screens to the ad library's ExternalCodeAssets callbacks. It
 * translates the stored gender into the library's Gender values, reports the shared sound setting,
 * opens PremiumActivity, and returns the applicationId string resource.
 */
package se.galvolin.quizcross.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import se.galvolin.ad.util.ExternalCodeAssets;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.settings.premium.PremiumActivity;
import se.galvolin.quizcross.settings.shared.SharedSettings;

// quizcross specific methods for the ad library
public class AdCodeAssets implements ExternalCodeAssets {

	@Override
	public Gender getGender(Context appContext) {
		// Starts as unknown, so any stored value other than female or male, including null, is
		// reported as unknown.
		Gender returnValue = Gender.unknown;
		
		Toolkit.Gender quizcrossGender = SharedSettings.getGender(appContext);
		if (quizcrossGender == Toolkit.Gender.female){
			returnValue = Gender.female;
		}
		if (quizcrossGender == Toolkit.Gender.male){
			returnValue = Gender.male;
		}
		return returnValue;
	}

	@Override
	public boolean isAudioEnabled(Context appContext) {
		return SharedSettings.soundEnabled.get();
	}

	@Override
	public void startPremiumSplashActivity(Activity activity) {
		// Starts the premium screen with the calling activity as context, so it joins that
		// activity's task.
		activity.startActivity(new Intent(activity, PremiumActivity.class));
	}

	@Override
	public String getFacebookAppId(Context context) {
		return context.getString(R.string.applicationId);
	}

}

package se.galvolin.quizcross.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;

import java.util.Locale;

import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.util.Native;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.statics.Statics;
import se.galvolin.quizcross.settings.objects.Language;
import se.galvolin.quizcross.settings.shared.SharedSettings;

/**
 * Static helpers used all over the app. The Log* methods write to the log only while
 * Statics.DEBUGGING is set.
 */
public final class Toolkit {

	/**
	 * The names are the gender strings of the social network's user; the ordinal is what
	 * SharedSettings stores, so the order must stay.
	 */
	public static enum Gender {
		male, female
	}

	/** The premium SKU, as MagQuiz hands it to DaVinci. */
	private static final String PREMIUM_SKU = "adfree_and_stats";

	/** Names of the question categories 1..7, as the server numbers them. */
	private static final int[] CATEGORY_NAMES = { R.string.category_misc, R.string.category_geography,
			R.string.category_science, R.string.category_misc, R.string.category_sports, R.string.category_music,
			R.string.category_history, R.string.category_movies };

	private Toolkit() {
	}

	public static void Logd(String tag, String msg) {
		if (Statics.DEBUGGING) Log.d(tag, msg);
	}

	public static void Logd(String tag, String msg, Throwable t) {
		if (Statics.DEBUGGING) Log.d(tag, msg, t);
	}

	public static void Logi(String tag, String msg) {
		if (Statics.DEBUGGING) Log.i(tag, msg);
	}

	public static void Logv(String tag, String msg) {
		if (Statics.DEBUGGING) Log.v(tag, msg);
	}

	public static void Logw(String tag, String msg) {
		if (Statics.DEBUGGING) Log.w(tag, msg);
	}

	public static void Logw(String tag, String msg, Throwable t) {
		if (Statics.DEBUGGING) Log.w(tag, msg, t);
	}

	public static void Loge(String tag, String msg) {
		if (Statics.DEBUGGING) Log.e(tag, msg);
	}

	public static void Loge(String tag, String msg, Throwable t) {
		if (Statics.DEBUGGING) Log.e(tag, msg, t);
	}

	public static float dpToPixels(float dp, Resources res) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
	}

	/**
	 * Decodes a resource at 1/inSampleSize of its size in each direction.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int inSampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * Decodes a resource halved as often as it stays at least reqWidth x reqHeight.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		int inSampleSize = 1;
		while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return decodeSampledBitmapFromResource(res, resId, inSampleSize);
	}

	public static Point getDisplaySize(Display d) {
		Point p = new Point();
		d.getSize(p);
		return p;
	}

	/**
	 * The localised name of a question category; unknown ids read as miscellaneous.
	 */
	public static String getCategoryName(Context c, int categoryId) {
		if (categoryId < 0 || categoryId >= CATEGORY_NAMES.length) categoryId = 0;
		return c.getString(CATEGORY_NAMES[categoryId]);
	}

	public static String getDeviceId(Context c) {
		return Native.getDeviceID();
	}

	/**
	 * Server clock minus local clock in ms, from the timestamp of the last server settings read;
	 * 0 while none has been read.
	 */
	public static long getServerTimeDifference() {
		long serverTime = DaVinci.getServerSettings().getTimestamp();
		return serverTime == 0 ? 0 : serverTime - System.currentTimeMillis();
	}

	public static boolean isEmailValid(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static boolean isOnline(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isPremium() {
		return PREMIUM_SKU.equals(SharedSettings.premiumSku.get());
	}

	public static String readAppVersion(Context c) {
		try {
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * Applies the language chosen in the settings to the app's resources.
	 */
	public static void setApplicationLocaleFromSettings(Context c) {
		Language language = SharedSettings.getLanguage(c);
		Locale locale = new Locale(language.getLangCode(), language.getCountryCode());
		Locale.setDefault(locale);
		Resources res = c.getResources();
		Configuration config = new Configuration(res.getConfiguration());
		config.locale = locale;
		res.updateConfiguration(config, res.getDisplayMetrics());
	}
}

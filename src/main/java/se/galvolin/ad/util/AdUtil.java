package se.galvolin.ad.util;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;

/**
 * Class used for various misc. functionalities
 */
public final class AdUtil {

	/* Constants */
	/**
	 * Default tag
	 */
	public static final String TAG = "Ads";

	/* For cache cleaning */
	private static final String WEBVIEW_CACHE_DB = "webviewCache.db";

	/**
	 * If this library is in debug/test, set to true. When set to true, additional logging will be taking place.
	 */
	public static boolean debugging = false;

	/**
	 * Returns true only if the database could be opened and closed again; any Throwable gives
	 * false instead of propagating.
	 */
	private static boolean openWebviewCacheDB(Context context) {
		boolean success = false;
		try {
			SQLiteDatabase db = context.openOrCreateDatabase(WEBVIEW_CACHE_DB, Context.MODE_PRIVATE, null);
			if (db != null) {
				db.close();
				success = true;
			}
		} catch (Throwable e) {
		}
		return success;
	}

	/**
	 * Checks if the webview on Pre-Gingerbread devices is corrupted. Only for Pre-Gingerbread.
	 * 
	 * @return {@code false} if no corruption present, else {@code true}.
	 */
	public static boolean isWebViewCacheCorrupt(Context context) {
		boolean corrupt = false;
		// Only checked below Gingerbread; on later SDKs this always returns false without touching
		// the database.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
			try {
				// The cache is fine if it opens, or opens again after being deleted
				if (openWebviewCacheDB(context)) {
					return corrupt;
				}
				// Second chance: the cache is deleted and counts as fine only if it then opens.
				if (context.deleteDatabase(WEBVIEW_CACHE_DB) && openWebviewCacheDB(context)) {
					return corrupt;
				}
			} catch (Throwable e) {
			}
			// Reached when both open attempts fail or anything throws. The log line appears only
			// while debugging is true.
			logE(TAG, "Webview cache is corrupt.");
			corrupt = true;
		}
		return corrupt;
	}

	/**
	 * Checks if a String is {@code null} or empty("").
	 * 
	 * @param s
	 *            The string in question.
	 * @return {@code true} if the given String is {@code null} or empty(""). Otherwise {@code false}.
	 */
	public static boolean nullOrEmpty(String s) {
		// The null test must come first, because compareTo on a null argument would throw.
		return (s == null) || ("".compareTo(s) == 0);
	}

	/**
	 * Logs a Debug message. Only logged if {@link AdUtil#debugging} is set to {@code true}.
	 */
	public static void logD(String tag, String message) {
		if (debugging) {
			Log.d(AdUtil.TAG, tag + ": " + (message == null ? "" : message));
		}
	}

	/**
	 * Logs a Error message. Only logged if {@link AdUtil#debugging} is set to {@code true}.
	 */
	public static void logE(String tag, String message) {
		if (debugging) {
			Log.e(AdUtil.TAG, tag + ": " + (message == null ? "" : message));
		}
	}

	/**
	 * Logs a Error message & a exception. The messages are only logged if {@link AdUtil#debugging} is set to
	 * {@code true}; the stack trace is always printed.
	 */
	public static void logE(String tag, String message, Throwable exception) {
		// AdUtil.TAG is passed as the tag, so the text carries it twice, e.g. "Ads: Net: failed".
		// The exception must not be null.
		logE(AdUtil.TAG, tag + ": " + message);
		if (exception.getMessage() != null) {
			logE(AdUtil.TAG, tag + ": " + exception.getMessage());
		}
		// Printed regardless of the debugging flag.
		exception.printStackTrace();

	}

	/**
	 * If size is in DPI, this method will recalculate it to pixels that will be the same independent of which
	 * resolution the device has.
	 * 
	 * @param dp
	 *            The size in dpi
	 * @param resources
	 *            The resources in order to get the metrics.
	 * @return The size as pixels that will be proportionally right for the device.
	 */
	public static float dpToPixels(float dp, Resources resources) {
		// Scales by the display density, e.g. 10 dp at density 2.0 gives 20 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
	}

}

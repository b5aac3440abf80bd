package se.galvolin.quizcross.social.twitter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;

/**
 * Posts through the Twitter app. The post is started for result with request code 1000, which the
 * callers read as the return from a post.
 */
public final class TwitterHelper {

	private static final String TWITTER_PACKAGE = "com.twitter.android";
	private static final int REQUEST_CODE_POST = 1000;

	private TwitterHelper() {
	}

	public static boolean isTwitterInstalled(PackageManager pm) {
		try {
			pm.getPackageInfo(TWITTER_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void postTwitter(Fragment f, String text) {
		f.startActivityForResult(getPostIntent(text), REQUEST_CODE_POST);
	}

	public static void postTwitter(Activity a, String text) {
		a.startActivityForResult(getPostIntent(text), REQUEST_CODE_POST);
	}

	private static Intent getPostIntent(String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.setPackage(TWITTER_PACKAGE);
		return intent;
	}
}

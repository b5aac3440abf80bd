// Stand-in for the GCM client library's GCMRegistrar: registers with the in-process PushDelivery.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
		// Only the API level is checked here; the real library also throws when the Google
		// services framework package is missing.
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	/** Throws unless the manifest declares the C2D_MESSAGE permission and a receiver as the push service needs. */
	public static void checkManifest(Context context) {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		String permission = packageName + ".permission.C2D_MESSAGE";
		try {
			pm.getPermissionInfo(permission, PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
		PackageInfo info;
		try {
			info = pm.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Could not get receivers for package " + packageName);
		}
		Set<String> allowed = new HashSet<String>();
		if (info.receivers != null) {
			for (ActivityInfo receiver : info.receivers) {
				if (PERMISSION_SEND.equals(receiver.permission)) {
					allowed.add(receiver.name);
				}
			}
		}
		if (allowed.isEmpty()) {
			throw new IllegalStateException("No receiver allowed to receive " + PERMISSION_SEND);
		}
		for (String action : new String[] { PushDelivery.REGISTRATION, PushDelivery.RECEIVE }) {
			Intent intent = new Intent(action).setPackage(packageName);
			boolean found = false;
			for (ResolveInfo receiver : pm.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS)) {
				if (!allowed.contains(receiver.activityInfo.name)) {
					throw new IllegalStateException("Receiver " + receiver.activityInfo.name + " is not set with permission " + PERMISSION_SEND);
				}
				found = true;
			}
			if (!found) {
				throw new IllegalStateException("No receivers for action " + action);
			}
		}
	}

	/** The stored registration id, or "" when not registered. */
	public static String getRegistrationId(Context context) {
		// No app-version check clears the stored id after an update, unlike the real library.
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
	}

	/** Asks the push service for an id; it comes to the app's GCMIntentService.onRegistered. */
	public static void register(Context context, String... senderIds) {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		// The sender ids go no further than this check; the real library sends them with its
		// registration request.
		PushDelivery.register(context);
	}

	/** The push service answers at the app's GCMIntentService.onUnregistered. */
	public static void unregister(Context context) {
		PushDelivery.unregister(context);
	}

	/** Stores the id and returns the one it replaces. */
	static String setRegistrationId(Context context, String regId) {
		String old = getRegistrationId(context);
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, regId).commit();
		return old;
	}
}

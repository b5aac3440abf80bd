// Stand-in for the phone's push service (not in the GCM library): answers registrations, delivers messages.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Everything reaches the app as a broadcast to its GCMBroadcastReceiver, as on a phone. */
public final class PushDelivery {

	public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private static final Map<String, String> ids = new HashMap<String, String>();

	private PushDelivery() {
	}

	static void register(Context context) {
		String id;
		synchronized (ids) {
			id = ids.get(context.getPackageName());
			if (id == null) {
				id = UUID.randomUUID().toString();
				ids.put(context.getPackageName(), id);
			}
		}
		send(context, new Intent(REGISTRATION).putExtra("registration_id", id));
	}

	static void unregister(Context context) {
		synchronized (ids) {
			ids.remove(context.getPackageName());
		}
		send(context, new Intent(REGISTRATION).putExtra("unregistered", context.getPackageName()));
	}

	/** Delivers a message whose fields (e.g. "payload") are the extras, as the phone does. */
	public static void deliver(Context context, Bundle data) {
		send(context, new Intent(RECEIVE).putExtras(data));
	}

	private static void send(Context context, Intent intent) {
		context.sendBroadcast(intent.setPackage(context.getPackageName()).addCategory(context.getPackageName()));
	}
}

// Stand-in for Facebook SDK 3.x Session: the user signs in through the in-process Graph.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** State changes reach the callbacks on the main looper, after the call that made them returns. */
public class Session implements Serializable {

	private static final long serialVersionUID = 1L;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;
		StatusCallback callback;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private static volatile Session activeSession;

	private transient List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private volatile SessionState state = SessionState.CREATED;
	private volatile AccessToken token;
	private boolean pendingPermissions;

	/**
	 * The context is ignored and no token cache is read, so a new session starts in CREATED, never
	 * in CREATED_TOKEN_LOADED as the SDK's can.
	 */
	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		// With no token cache, nothing can open without the login screen; the SDK would first try
		// a cached token.
		if (!allowLoginUI) {
			return null;
		}
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public static Session openActiveSessionWithAccessToken(Context context, AccessToken accessToken, StatusCallback callback) {
		Session session = new Session(context);
		setActiveSession(session);
		session.addCallback(callback);
		session.token = accessToken;
		session.change(SessionState.OPENED, null);
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		bundle.putSerializable("com.facebook.sdk.Session.saveSessionKey", session);
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public List<String> getPermissions() {
		AccessToken t = token;
		return t == null ? Collections.<String>emptyList() : t.permissions;
	}

	public String getAccessToken() {
		AccessToken t = token;
		return t == null ? null : t.token;
	}

	public Date getExpirationDate() {
		AccessToken t = token;
		return t == null ? null : t.expires;
	}

	public void addCallback(StatusCallback callback) {
		synchronized (callbacks) {
			if (callback != null && !callbacks.contains(callback)) {
				callbacks.add(callback);
			}
		}
	}

	public void removeCallback(StatusCallback callback) {
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	/** Signs the account chosen in Graph in, unless the user declines ("login"). */
	public void openForRead(OpenRequest openRequest) {
		if (state == SessionState.OPENING) {
			throw new UnsupportedOperationException("Session: an attempt was made to open a session that has a pending request.");
		}
		if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
			throw new UnsupportedOperationException("Session: an attempt was made to open an already opened or closed session.");
		}
		addCallback(openRequest.callback);
		change(SessionState.OPENING, null);
		post(new Runnable() {
			@Override
			public void run() {
				if (state != SessionState.OPENING) {
					return;
				}
				if (Graph.declines("login")) {
					change(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("User canceled log in."));
				} else {
					token = Graph.signIn();
					change(SessionState.OPENED, null);
				}
			}
		});
	}

	/** Grants the permissions to the token, unless the user declines ("publish"). */
	public void requestNewPublishPermissions(final NewPermissionsRequest request) {
		if (!state.isOpened()) {
			throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not currently open.");
		}
		if (pendingPermissions) {
			throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that has a pending request.");
		}
		pendingPermissions = true;
		addCallback(request.callback);
		// No permission screen is started; the grant comes straight from Graph on the main looper,
		// so onActivityResult plays no part.
		post(new Runnable() {
			@Override
			public void run() {
				pendingPermissions = false;
				if (!state.isOpened()) {
					return;
				}
				if (Graph.declines("publish")) {
					change(state, new FacebookOperationCanceledException("User canceled log in."));
				} else {
					token = Graph.grant(token, request.permissions);
					change(SessionState.OPENED_TOKEN_UPDATED, null);
				}
			}
		});
	}

	/** No login screen is started by the stand-in, so no result is ever its own. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void close() {
		if (state == SessionState.OPENING) {
			change(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("Log in attempt aborted."));
		} else if (!state.isClosed()) {
			change(SessionState.CLOSED, null);
		}
	}

	public void closeAndClearTokenInformation() {
		token = null;
		close();
	}

	private void change(final SessionState newState, final Exception exception) {
		state = newState;
		final List<StatusCallback> targets;
		synchronized (callbacks) {
			targets = new ArrayList<StatusCallback>(callbacks);
		}
		post(new Runnable() {
			@Override
			public void run() {
				for (StatusCallback callback : targets) {
					callback.call(Session.this, newState, exception);
				}
			}
		});
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}

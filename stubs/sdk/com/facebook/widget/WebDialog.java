// Stand-in for Facebook SDK 3.x widget.WebDialog: the feed dialog posts through the in-process Graph.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Graph;
import com.facebook.Session;

/** Once shown, the user confirms (or declines, "dialog"): the listener hears it on the main looper. */
public class WebDialog extends Dialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class FeedDialogBuilder {
		private final Context context;
		private final Session session;
		private final Bundle parameters;
		private OnCompleteListener listener;

		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			this.context = context;
			this.session = session;
			this.parameters = parameters;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, session, parameters, listener);
		}
	}

	private final Session session;
	private final Bundle parameters;
	private final OnCompleteListener listener;
	private boolean completed;

	private WebDialog(Context context, Session session, Bundle parameters, OnCompleteListener listener) {
		super(context);
		this.session = session;
		this.parameters = parameters == null ? new Bundle() : parameters;
		this.listener = listener;
	}

	@Override
	public void show() {
		super.show();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				complete();
			}
		});
	}

	private void complete() {
		if (completed) {
			return;
		}
		completed = true;
		Bundle values = null;
		FacebookException error = null;
		String me = session == null || !session.isOpened() ? null : Graph.accountOf(session.getAccessToken());
		if (me == null) {
			// A closed or null session reaches the listener as an error here; the real builder
			// throws this same message from its constructor instead.
			error = new FacebookException("Attempted to use a Session that was not open.");
		} else if (Graph.declines("dialog")) {
			error = new FacebookOperationCanceledException("User canceled request");
		} else {
			String to = parameters.getString("to");
			values = new Bundle();
			try {
				values.putString("post_id", Graph.post(me, (to == null ? me : to) + "/feed", parameters).getString("id"));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		dismiss();
		if (listener != null) {
			listener.onComplete(values, error);
		}
	}
}

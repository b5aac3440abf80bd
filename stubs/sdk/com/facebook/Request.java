// Stand-in for Facebook SDK 3.x Request: graph requests answered by the in-process Graph.
package com.facebook;

import android.os.AsyncTask;
import android.os.Bundle;

import java.util.List;

import com.facebook.model.GraphUser;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		this(session, graphPath, parameters, httpMethod, null);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
		this.callback = callback;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	Callback getCallback() {
		return callback;
	}

	/** Runs off the main thread; the callback comes on the main thread. */
	public RequestAsyncTask executeAsync() {
		RequestAsyncTask task = new RequestAsyncTask(this);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task;
	}

	public static RequestAsyncTask executeMyFriendsRequestAsync(Session session, final GraphUserListCallback callback) {
		return new Request(session, "me/friends", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback != null) {
					callback.onCompleted(response.getGraphUsers(), response);
				}
			}
		}).executeAsync();
	}

	/** Sends the request and waits for the answer. */
	Response send() {
		if (session != null && !session.isOpened()) {
			return new Response(null, new FacebookRequestError(new FacebookException("Session provided to a Request in un-opened state.")));
		}
		// Answered by the in-process Graph, not over HTTP; with no session the token must come
		// from the access_token parameter.
		return Graph.answer(session == null ? null : session.getAccessToken(), graphPath, parameters, httpMethod);
	}
}

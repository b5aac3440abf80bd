// Stand-in for Facebook SDK 3.x RequestAsyncTask.
package com.facebook;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class RequestAsyncTask extends AsyncTask<Void, Void, List<Response>> {

	private final Request[] requests;

	public RequestAsyncTask(Request... requests) {
		this.requests = requests;
	}

	@Override
	protected List<Response> doInBackground(Void... params) {
		List<Response> responses = new ArrayList<Response>();
		// Sends each request alone, where the SDK sends them as one batch.
		for (Request request : requests) {
			responses.add(request.send());
		}
		return responses;
	}

	@Override
	protected void onPostExecute(List<Response> responses) {
		for (int i = 0; i < requests.length; i++) {
			Request.Callback callback = requests[i].getCallback();
			if (callback != null) {
				callback.onCompleted(responses.get(i));
			}
		}
	}
}

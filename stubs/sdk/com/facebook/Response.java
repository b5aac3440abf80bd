// Stand-in for Facebook SDK 3.x Response.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

public class Response {

	/** A graph object over its JSON; users are graph objects too. */
	private static final class Node implements GraphUser {
		private final JSONObject json;

		Node(JSONObject json) {
			this.json = json;
		}

		@Override
		public Object getProperty(String propertyName) {
			return json.opt(propertyName);
		}

		@Override
		public JSONObject getInnerJSONObject() {
			return json;
		}

		@Override
		public String getId() {
			return json.optString("id", null);
		}

		@Override
		public String getName() {
			return json.optString("name", null);
		}

		@Override
		public String toString() {
			return "GraphObject{" + json + "}";
		}
	}

	private final Node graphObject;
	private final FacebookRequestError error;

	Response(JSONObject graphObject, FacebookRequestError error) {
		this.graphObject = graphObject == null ? null : new Node(graphObject);
		this.error = error;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	public <T extends GraphObject> T getGraphObjectAs(Class<T> graphObjectClass) {
		// Unlike the SDK, which builds a proxy for a graph-object interface, this casts the one
		// node it holds, so a type the node does not implement throws ClassCastException.
		return graphObject == null ? null : graphObjectClass.cast(graphObject);
	}

	public FacebookRequestError getError() {
		return error;
	}

	/** The users listed under "data", or null without a graph object. */
	List<GraphUser> getGraphUsers() {
		if (graphObject == null) {
			return null;
		}
		JSONArray data = graphObject.json.optJSONArray("data");
		List<GraphUser> users = new ArrayList<GraphUser>();
		for (int i = 0; data != null && i < data.length(); i++) {
			users.add(new Node(data.optJSONObject(i)));
		}
		return users;
	}

	@Override
	public String toString() {
		return "{Response: responseCode: " + (error == null ? 200 : 400) + ", graphObject: " + graphObject + ", error: " + error + "}";
	}
}

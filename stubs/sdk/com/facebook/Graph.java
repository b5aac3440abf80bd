// Stand-in for the social network's graph server: its accounts, tokens, posts and profile pictures, kept in this process.
package com.facebook;

import android.os.Bundle;
import android.util.Log;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account that signs in is chosen by system properties: facebook.id, facebook.name,
 * facebook.gender, facebook.age_min. facebook.decline names steps the user declines: "login",
 * "publish", "dialog". Friends of an account are the other accounts that signed in here.
 */
public final class Graph {

	private static final class Grant {
		final String id;
		final Date expires;
		final List<String> permissions = new ArrayList<String>();

		Grant(String id, Date expires) {
			this.id = id;
			this.expires = expires;
		}
	}

	private static final Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>();
	private static final Map<String, Grant> tokens = new HashMap<String, Grant>();
	/** Every post accepted, oldest first: id, from, path and the parameters sent. */
	public static final List<JSONObject> posts = new ArrayList<JSONObject>();

	private Graph() {
	}

	public static boolean declines(String step) {
		return System.getProperty("facebook.decline", "").contains(step);
	}

	/** Signs the chosen account in and returns a new token for it, valid 60 days. */
	static synchronized AccessToken signIn() {
		JSONObject me = new JSONObject();
		try {
			me.put("id", System.getProperty("facebook.id", "100001"));
			me.put("name", System.getProperty("facebook.name", "Alex Lind"));
			me.put("gender", System.getProperty("facebook.gender", "male"));
			int min = Integer.parseInt(System.getProperty("facebook.age_min", "21"));
			JSONObject age = new JSONObject().put("min", min);
			if (min < 21) {
				age.put("max", min < 18 ? 17 : 20);
			}
			me.put("age_range", age);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		accounts.put(me.optString("id"), me);
		String token = UUID.randomUUID().toString().replace("-", "");
		Date expires = new Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000);
		tokens.put(token, new Grant(me.optString("id"), expires));
		Log.i("Graph", "signed in " + me);
		return new AccessToken(token, expires, null);
	}

	/** Grants the permissions to the token and returns it as it now stands. */
	static synchronized AccessToken grant(AccessToken token, List<String> permissions) {
		Grant grant = tokens.get(token.token);
		if (grant == null) {
			return token;
		}
		for (String permission : permissions) {
			if (!grant.permissions.contains(permission)) {
				grant.permissions.add(permission);
			}
		}
		return new AccessToken(token.token, token.expires, grant.permissions);
	}

	/** The account id a token was issued to, or null. */
	public static synchronized String accountOf(String token) {
		Grant grant = token == null ? null : tokens.get(token);
		return grant == null ? null : grant.id;
	}

	/** The account's profile picture as the picture host serves it: a small PNG in a colour made from its id; null for an id it doesn't know. */
	public static synchronized byte[] picture(String id) {
		if (!accounts.containsKey(id)) {
			return null;
		}
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 32 * 32; i++) {
			image.setRGB(i % 32, i / 32, id.hashCode() & 0xF8FCF8);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", png);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return png.toByteArray();
	}

	/** Forgets every account, token and post. */
	public static synchronized void reset() {
		accounts.clear();
		tokens.clear();
		posts.clear();
	}

	/** Answers one request as the graph server would. */
	static synchronized Response answer(String token, String path, Bundle params, HttpMethod method) {
		if (token == null && params != null) {
			token = params.getString("access_token");
		}
		Grant grant = token == null ? null : tokens.get(token);
		if (grant == null || grant.expires.before(new Date())) {
			return error(190, "Invalid OAuth access token.");
		}
		String[] parts = path.split("/");
		String who = parts[0].equals("me") ? grant.id : parts[0];
		JSONObject account = accounts.get(who);
		if (account == null) {
			return error(803, "(#803) Some of the aliases you requested do not exist: " + parts[0]);
		}
		try {
			if (method == HttpMethod.POST) {
				if (!who.equals(grant.id) || !grant.permissions.contains("publish_actions")) {
					return error(200, "(#200) Requires extended permission: publish_actions");
				}
				return new Response(post(grant.id, path, params), null);
			}
			if (parts.length == 1) {
				return new Response(fields(account, params == null ? null : params.getString("fields")), null);
			}
			if (parts.length == 2 && parts[1].equals("friends")) {
				JSONArray data = new JSONArray();
				for (JSONObject other : accounts.values()) {
					if (!other.optString("id").equals(who)) {
						data.put(fields(other, "id,name"));
					}
				}
				return new Response(new JSONObject().put("data", data), null);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return error(2500, "Unknown path components: " + path);
	}

	/** Records a post by the given account and returns the graph's answer. */
	public static synchronized JSONObject post(String from, String path, Bundle params) throws JSONException {
		String id = from + "_" + (posts.size() + 1);
		JSONObject post = new JSONObject().put("id", id).put("from", from).put("path", path);
		if (params != null) {
			for (String key : params.keySet()) {
				if (!key.equals("access_token")) {
					post.put(key, String.valueOf(params.get(key)));
				}
			}
		}
		posts.add(post);
		Log.i("Graph", "posted " + post);
		return new JSONObject().put("id", id);
	}

	private static JSONObject fields(JSONObject account, String fields) throws JSONException {
		if (fields == null) {
			return new JSONObject(account.toString());
		}
		JSONObject picked = new JSONObject().put("id", account.get("id"));
		for (String field : fields.split(",")) {
			if (account.has(field.trim())) {
				picked.put(field.trim(), account.get(field.trim()));
			}
		}
		return picked;
	}

	private static Response error(int code, String message) {
		return new Response(null, new FacebookRequestError(code, message));
	}
}

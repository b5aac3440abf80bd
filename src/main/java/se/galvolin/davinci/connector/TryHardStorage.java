package se.galvolin.davinci.connector;

import org.json.JSONObject;

/**
 * Keeps failed try-hard requests per user until they are resent.
 */
public interface TryHardStorage {
	void storeFailedRequest(Session session, JSONObject object) throws Exception;

	/** Removes and returns the newest stored request, null when there is none. */
	JSONObject pullFailedRequest(Session session) throws Exception;
}

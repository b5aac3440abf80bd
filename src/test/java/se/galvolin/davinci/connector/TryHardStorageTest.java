/*
 * Runs the same checks on two try-hard stores, one writing files in a temporary folder and one
 * writing to a string setting. Failed requests are stored per user id taken from the session and
 * are pulled back one at a time.
 */
package se.galvolin.davinci.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.galvolin.davinci.Application;
import se.galvolin.davinci.Platform;
import se.galvolin.davinci.setting.AbstractStringSetting;

public class TryHardStorageTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * String setting kept in a map, where the empty sub-key holds the plain value.
	 */
	static class MemorySetting extends AbstractStringSetting {
		Map<String, String> values = new HashMap<String, String>();

		MemorySetting() { super("tryhard", ""); }

		@Override public String get() { return get(""); }
		@Override public String get(String subKey) { return values.containsKey(subKey) ? values.get(subKey) : def; }
		@Override public void set(String value) { set("", value); }
		@Override public void set(String subKey, String value) { values.put(subKey, value); }
	}

	private static Session session(long userId) {
		Session session = new Session(0, Application.QUIZCROSS, "key", Platform.TEST, "1", "en", false);
		session.setUserId(userId);
		return session;
	}

	/** Newest first, kept apart per user, null when empty. */
	private static void pullsNewestFirstPerUser(TryHardStorage storage) throws Exception {
		// Two requests are stored for user 1 and one for user 2. Pulling gives user 1's second
		// request before its first, then null, and user 2's request stays separate.
		storage.storeFailedRequest(session(1), new JSONObject().put("uri", "a/first"));
		storage.storeFailedRequest(session(1), new JSONObject().put("uri", "a/second"));
		storage.storeFailedRequest(session(2), new JSONObject().put("uri", "b/only"));
		assertEquals("a/second", storage.pullFailedRequest(session(1)).getString("uri"));
		assertEquals("a/first", storage.pullFailedRequest(session(1)).getString("uri"));
		assertNull(storage.pullFailedRequest(session(1)));
		assertEquals("b/only", storage.pullFailedRequest(session(2)).getString("uri"));
	}

	@Test
	public void fileStorage() throws Exception {
		pullsNewestFirstPerUser(new FileTryHardStorage(dir.getRoot()));
		// Once all of user 1's requests are pulled, no file for that user remains.
		assertFalse(new File(dir.getRoot(), "userId_1.json").exists());
	}

	@Test
	public void settingStorage() throws Exception {
		MemorySetting setting = new MemorySetting();
		pullsNewestFirstPerUser(new SettingTryHardStorage(setting));
		// Two sub-keys remain in the setting after all the pulls.
		assertEquals(2, setting.values.size());
	}
}

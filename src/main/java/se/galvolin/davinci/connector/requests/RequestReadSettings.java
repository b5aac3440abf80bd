package se.galvolin.davinci.connector.requests;

import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.domains.Settings;

/**
 * Reads the server settings; the answer is the application's Settings class.
 */
public class RequestReadSettings extends DomainRequest<Settings> {

	private String key;

	public RequestReadSettings(String key) {
		super(Settings.class, "game/common/readSettings");
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}

package se.galvolin.davinci.connector.domains;

import se.galvolin.davinci.connector.Domain;

/**
 * Answer to a registered event; status "ok" when the server accepted it.
 */
public class RegisterEvent extends Domain {

	private String status;

	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
}

/*
 * Holds the common envelope of a request body. The command is fixed by the constructor. Every
 * other field stays at its Java default, 0 or null, until a caller sets it through the setters.
 * Subclasses add their own payload and can hook into preparation by overriding init.
 */
package se.galvolin.davinci.connector;

import se.galvolin.davinci.event.Event;

/**
 * The fields every request body carries; APIConnector.prepareRequest fills them in before sending.
 */
public abstract class Request extends Event {

	private String command;
	private long userId;
	private int applicationId;
	private String platform;
	private String ticket;
	private long timestamp;
	private String version;
	private String locale;
	private int userProfile;
	private String premium;

	public long getUserId() { return userId; }
	public void setUserId(long userId) { this.userId = userId; }
	public int getApplicationId() { return applicationId; }
	public void setApplicationId(int applicationId) { this.applicationId = applicationId; }
	public String getPlatform() { return platform; }
	public void setPlatform(String platform) { this.platform = platform; }
	public String getTicket() { return ticket; }
	public void setTicket(String ticket) { this.ticket = ticket; }
	public long getTimestamp() { return timestamp; }
	public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
	public String getVersion() { return version; }
	public void setVersion(String version) { this.version = version; }
	public String getLocale() { return locale; }
	public void setLocale(String locale) { this.locale = locale; }
	public int getUserProfile() { return userProfile; }
	public void setUserProfile(int userProfile) { this.userProfile = userProfile; }
	public String getPremium() { return premium; }
	public void setPremium(String premium) { this.premium = premium; }

	/**
	 * Sets only the command. For example, a new request has userId 0 and ticket null until it is
	 * prepared.
	 */
	public Request(String command) {
		this.command = command;
	}

	/**
	 * There is no setter, so a request's command cannot change after construction.
	 */
	public String getCommand() {
		return command;
	}

	/**
	 * The last step of prepareRequest. Does nothing here.
	 */
	public void init(APIConnector connector) {
	}
}

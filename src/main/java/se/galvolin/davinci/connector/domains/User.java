/*
 * User bean sent to and from the server, plus helpers on the client side. haveApplication checks
 * the applications list, and clone gives a shallow copy. Three static validators test raw
 * username, email and password strings.
 */
package se.galvolin.davinci.connector.domains;

import java.io.Serializable;
import java.util.List;

import se.galvolin.davinci.Application;
import se.galvolin.davinci.connector.Domain;
import se.galvolin.davinci.util.ShallowUser;

/**
 * A user. Password is the encoded one (Native.encode); session is the session key a login or
 * register answer carries.
 */
public class User extends Domain implements ShallowUser, Cloneable {

	private static final long serialVersionUID = 1L;

	private long userId;
	private String username;
	private String password;
	private String email;
	private String session;
	private String deviceId;
	private String deviceToken;
	private int avatarId;
	private boolean usingFacebookImage;
	private String facebookId;
	private String faceBookAccessToken;
	private int ranking;
	/**
	 * Application identifiers, which haveApplication compares against Application.getIdentifier().
	 */
	private List<Integer> applications;
	private List<Long> blockedUsers;
	private List<Item> inventory;

	public long getUserId() { return userId; }
	public void setUserId(long userId) { this.userId = userId; }
	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getSession() { return session; }
	public void setSession(String session) { this.session = session; }
	public String getDeviceId() { return deviceId; }
	public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
	public String getDeviceToken() { return deviceToken; }
	public void setDeviceToken(String deviceToken) { this.deviceToken = deviceToken; }
	public int getAvatarId() { return avatarId; }
	public void setAvatarId(int avatarId) { this.avatarId = avatarId; }
	public boolean isUsingFacebookImage() { return usingFacebookImage; }
	public void setUsingFacebookImage(boolean usingFacebookImage) { this.usingFacebookImage = usingFacebookImage; }
	public String getFacebookId() { return facebookId; }
	public void setFacebookId(String facebookId) { this.facebookId = facebookId; }
	public String getFaceBookAccessToken() { return faceBookAccessToken; }
	public void setFaceBookAccessToken(String faceBookAccessToken) { this.faceBookAccessToken = faceBookAccessToken; }
	public int getRanking() { return ranking; }
	public void setRanking(int ranking) { this.ranking = ranking; }
	public List<Integer> getApplications() { return applications; }
	public void setApplications(List<Integer> applications) { this.applications = applications; }
	public List<Long> getBlockedUsers() { return blockedUsers; }
	public void setBlockedUsers(List<Long> blockedUsers) { this.blockedUsers = blockedUsers; }
	public List<Item> getInventory() { return inventory; }
	public void setInventory(List<Item> inventory) { this.inventory = inventory; }

	/** Whether the user has played the application. */
	public boolean haveApplication(Application application) {
		// A null list counts as no applications and gives false. contains compares with equals, so
		// the boxed identifier must equal a stored Integer. For example, the list [3, 7] with
		// identifier 7 gives true.
		return applications != null && applications.contains(application.getIdentifier());
	}

	/** A shallow copy: the lists are shared. */
	@Override
	public User clone() {
		try {
			// Object.clone copies each field, but the lists stay shared. Adding to the copy's
			// inventory therefore changes the original's inventory too.
			return (User) super.clone();
		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so this cannot be reached. The exception is wrapped
			// so that callers need no checked-exception handling.
			throw new RuntimeException(e);
		}
	}

	/** 1 to 12 characters, the length the username prompt allows. */
	public static boolean validateUsername(String username) {
		// length counts UTF-16 units. For example, "Anna" passes with 4, while a 13-character
		// name, an empty string or null fails.
		return username != null && username.length() > 0 && username.length() <= 12;
	}

	public static boolean validateEmail(String email) {
		// matches must cover the whole string. It needs text, one @, then a domain with at least
		// one dot that has text on both sides, and no whitespace or second @ anywhere. A domain
		// with no dot fails.
		return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	/** At least 5 characters. */
	public static boolean validatePassword(String password) {
		// There is no upper bound and no rule on characters. For example, "1234" fails with 4
		// characters and "12345" passes.
		return password != null && password.length() >= 5;
	}

	/**
	 * An owned product, matched by name.
	 */
	public static class Item implements Serializable {

		private static final long serialVersionUID = 1L;

		private String name;

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
	}
}

/*
 * Sends the given User to user/updateUser through RequestUser's user field.
 */
package se.galvolin.davinci.connector.requests.user;

import se.galvolin.davinci.connector.domains.User;

/**
 * Saves the logged-in user's changes.
 */
public class RequestUpdateUser extends RequestUser {

	public RequestUpdateUser(User user) {
		super("user/updateUser");
		setUser(user);
	}
}

/*
 * Sends the target's user id to "user/blockUser", given either a raw id or a User.
 */
package se.galvolin.davinci.connector.requests.user;

import se.galvolin.davinci.connector.domains.User;

public class RequestBlockUser extends RequestUser
{
	public RequestBlockUser(long userId)
	{
		super("user/blockUser");
		getUser().setUserId(userId);
	}
	
	/**
	 * Only the id is copied; a null User throws before anything is set.
	 */
	public RequestBlockUser(User other)
	{
		this(other.getUserId());
	}
}

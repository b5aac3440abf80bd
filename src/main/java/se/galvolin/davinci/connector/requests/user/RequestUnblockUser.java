package se.galvolin.davinci.connector.requests.user;

import se.galvolin.davinci.connector.domains.User;

/**
 * Sends the target's user id to "user/unblockUser", given either a raw id or a User.
 */
public class RequestUnblockUser extends RequestUser
{
	public RequestUnblockUser(long userId)
	{
		super("user/unblockUser");
		getUser().setUserId(userId);
	}
	
	public RequestUnblockUser(User other)
	{
		this(other.getUserId());
	}
}

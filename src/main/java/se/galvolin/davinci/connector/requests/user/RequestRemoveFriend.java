/*
 * Asks "user/removeFriend" to drop the user with the given id.
 */
package se.galvolin.davinci.connector.requests.user;

public class RequestRemoveFriend extends RequestUser{
	public RequestRemoveFriend(long userId)
	{
		super("user/removeFriend");
		getUser().setUserId(userId);
	}
}

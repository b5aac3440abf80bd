/*
 * Asks "user/addFriend" for the user whose id is put into the shared User.
 */
package se.galvolin.davinci.connector.requests.user;

public class RequestAddFriend extends RequestUser{
	public RequestAddFriend(long userId)
	{
		super("user/addFriend");
		getUser().setUserId(userId);
	}
}

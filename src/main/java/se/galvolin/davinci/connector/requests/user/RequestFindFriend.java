/*
 * Sends a username to "user/findFriend" through the shared User.
 */
package se.galvolin.davinci.connector.requests.user;

public class RequestFindFriend extends RequestUser{
	public RequestFindFriend(String name)
	{
		super("user/findFriend");
		getUser().setUsername(name);
	}
}

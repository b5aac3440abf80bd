/*
 * Asks "user/readUser" for the user with the given id.
 */
package se.galvolin.davinci.connector.requests.user;

public class RequestReadUser extends RequestUser
{
	public RequestReadUser(long userId)
	{
		super("user/readUser");
		getUser().setUserId(userId);
	}
}

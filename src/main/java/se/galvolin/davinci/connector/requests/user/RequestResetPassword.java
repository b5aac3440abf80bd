/*
 * Sends an email to "user/resetPassword" through the shared User.
 */
package se.galvolin.davinci.connector.requests.user;

public class RequestResetPassword extends RequestUser{
	public RequestResetPassword(String email)
	{
		super("user/resetPassword");
		getUser().setEmail(email);
	}
}

/*
 * Fills the shared User for "user/register" with a name, email, device id and a password that is
 * always passed through Native.encode.
 */
package se.galvolin.davinci.connector.requests.user;

import se.galvolin.davinci.util.Native;

public class RequestRegister extends RequestUser{
	public RequestRegister(String username, String email, String password, String deviceId)
	{
		super("user/register");
		getUser().setUsername(username);
		getUser().setEmail(email);
		getUser().setPassword(Native.encode(password));
		getUser().setDeviceId(deviceId);
	}
	
	/**
	 * Also sets the Facebook token and id, and marks the account as using the Facebook image.
	 */
	public RequestRegister(String username, String email, String password, String facebookAccessToken, String facebookUserId, String deviceId)
	{
		super("user/register");
		getUser().setUsername(username);
		getUser().setEmail(email);
		getUser().setPassword(Native.encode(password));
		getUser().setDeviceId(deviceId);

		getUser().setFaceBookAccessToken(facebookAccessToken);
		getUser().setFacebookId(facebookUserId);
		getUser().setUsingFacebookImage(true);
	}

}

/*
 * Fills the shared User with username, password and device id for "user/login". The password is
 * encoded by Native.encode unless the caller passes false.
 */
package se.galvolin.davinci.connector.requests.user;

import se.galvolin.davinci.util.Native;

public class RequestLogin extends RequestUser{
	public RequestLogin(String username, String password, String deviceId, boolean encodePassword)
	{
		super("user/login");
		getUser().setUsername(username);
		getUser().setPassword(encodePassword ? Native.encode(password) : password);
		getUser().setDeviceId(deviceId);
	}
	
	public RequestLogin(String username, String password, String deviceId)
	{
		// The three-argument form always encodes the password.
		this(username, password, deviceId, true);
	}
}

/*
 * Puts the device id and a user id of -1 into the shared User for "user/device".
 */
package se.galvolin.davinci.connector.requests.user;

public class RequestReadUserByDeviceId extends RequestUser{
	public RequestReadUserByDeviceId(String deviceID)
	{
		super("user/device");
		getUser().setDeviceId(deviceID);
		getUser().setUserId(-1L);
	}
}

/*
 * Stores a device token in the shared User for "user/registerPushId".
 */
package se.galvolin.davinci.connector.requests.user;

public class RequestRegisterPushId extends RequestUser{
	
	public RequestRegisterPushId(String deviceToken)
	{
		super("user/registerPushId");
		getUser().setDeviceToken(deviceToken);
	}
}

/*
 * Fills the shared User with the access token, user id and device id for "user/loginFacebookUser".
 */
package se.galvolin.davinci.connector.requests.user;

public class RequestLoginFacebook extends RequestUser{
	public RequestLoginFacebook(String facebookUserId, String accessToken, String deviceId)
	{
		super("user/loginFacebookUser");
		getUser().setFaceBookAccessToken(accessToken);
		getUser().setFacebookId(facebookUserId);
		getUser().setDeviceId(deviceId);
	}
}

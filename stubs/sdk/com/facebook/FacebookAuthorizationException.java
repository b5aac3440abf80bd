// Stand-in for Facebook SDK 3.x FacebookAuthorizationException.
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {

	private static final long serialVersionUID = 1L;

	public FacebookAuthorizationException(String message) {
		super(message);
	}
}

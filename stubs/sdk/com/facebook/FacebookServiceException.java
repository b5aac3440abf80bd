// Stand-in for Facebook SDK 3.x FacebookServiceException: an error answered by the graph server.
package com.facebook;

public class FacebookServiceException extends FacebookException {

	private static final long serialVersionUID = 1L;

	public FacebookServiceException(String message) {
		super(message);
	}
}

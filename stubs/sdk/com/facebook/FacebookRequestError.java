// Stand-in for Facebook SDK 3.x FacebookRequestError.
package com.facebook;

public class FacebookRequestError {

	private final int code;
	private final String message;
	private final FacebookException exception;

	/** An error the graph server answered. */
	FacebookRequestError(int code, String message) {
		this.code = code;
		this.message = message;
		this.exception = new FacebookServiceException(message);
	}

	/** An error on this side, before anything was sent. */
	FacebookRequestError(FacebookException exception) {
		this.code = -1;
		this.message = exception.getMessage();
		this.exception = exception;
	}

	public String getErrorMessage() {
		return message;
	}

	public FacebookException getException() {
		return exception;
	}

	@Override
	public String toString() {
		return "{errorCode: " + code + ", errorMessage: " + message + "}";
	}
}

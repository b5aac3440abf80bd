/*
 * Checked exception for failed calls, carrying the failed request when it is known and a message
 * that includes the request's toString.
 */
package se.galvolin.davinci.connector;

public class ConnectorException extends Exception {

	private static final long serialVersionUID = 1L;

	private DomainRequest<?> failedRequest;

	public ConnectorException() {
		super();
	}

	public ConnectorException(DomainRequest<?> failedRequest) {
		this(failedRequest, "no message");
		this.failedRequest = failedRequest;
	}

	/**
	 * failedRequest must not be null, because its toString is built into the message.
	 */
	public ConnectorException(DomainRequest<?> failedRequest, String errorMsg) {
		super("Could not execute request " + failedRequest.toString() + "\nMSG: " + errorMsg);
		this.failedRequest = failedRequest;
	}

	public DomainRequest<?> getFailedRequest() {
		return failedRequest;
	}

}

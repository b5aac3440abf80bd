package se.galvolin.davinci.connector;

/**
 * Base of every server answer and request payload. Has no bean properties of its own.
 */
public abstract class Domain {

	/**
	 * Called by APIConnector after an answer is read and before it is cached. Does nothing here.
	 */
	public void init(DomainRequest<?> request, APIConnector connector) {
	}
}

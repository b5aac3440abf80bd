/*
 * Callback for a commerce request on the user domain: it receives either the request and its User
 * response, or the connector exception.
 */
package se.galvolin.quizcross.commerce.interfaces;

import se.galvolin.davinci.connector.ConnectorException;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.domains.User;

public interface CommerceHelperListener {
	public void commerceResponseReceived(DomainRequest<User> request, User response);

	public void commerceConnectionFailed(ConnectorException exception);
}

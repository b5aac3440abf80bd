/*
 * Builds a request for the "commerce/readDetails" path, typed on CommerceDetails, that carries no
 * fields of its own.
 */
package se.galvolin.davinci.connector.requests.quizcross;

import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.domains.CommerceDetails;

public class RequestReadCommerceDetails extends DomainRequest<CommerceDetails> {
	public RequestReadCommerceDetails() {
		super(CommerceDetails.class, "commerce/readDetails");
	}
}

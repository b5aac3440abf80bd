/*
 * Builds a purchase request for the "commerce/purchase" path, typed on User, that carries the
 * chosen product and the numeric id of the currency used to pay.
 */
package se.galvolin.davinci.connector.requests.quizcross;

import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.domains.CommerceDetails;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.connector.domains.Wallet;

public class RequestPurchase extends DomainRequest<User> {
	private CommerceDetails.Product product;
	/**
	 * Holds the currency as the int from Wallet.Currency.getId(), not as the currency object; the
	 * setter stores any int unchecked.
	 */
	private int currency;

	public RequestPurchase(CommerceDetails.Product product, Wallet.Currency currency) {
		super(User.class, "commerce/purchase");
		this.product = product;
		// A null currency throws a NullPointerException here, before any field but product is set.
		setCurrency(currency.getId());
	}

	public CommerceDetails.Product getProduct() {
		return product;
	}

	public void setProduct(CommerceDetails.Product product) {
		this.product = product;
	}

	public int getCurrency() {
		return currency;
	}

	public void setCurrency(int currency) {
		this.currency = currency;
	}
}

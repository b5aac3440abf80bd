/*
 * Requests the balance for one currency on the "commerce/getBalance" path, typed on Wallet,
 * storing only the currency's int id.
 */
package se.galvolin.davinci.connector.requests.quizcross;

import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.domains.Wallet;

public class RequestWallet extends DomainRequest<Wallet> {
	public RequestWallet(Wallet.Currency currency) {
		super(Wallet.class, "commerce/getBalance");
		setCurrency(currency.getId());
	}

	/**
	 * Has no initializer, so the value the constructor set through setCurrency stays in place.
	 */
	private int currency;

	public int getCurrency() {
		return currency;
	}

	public void setCurrency(int currency) {
		this.currency = currency;
	}
}

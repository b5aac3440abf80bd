package se.galvolin.davinci.connector.domains;

import se.galvolin.davinci.connector.APIConnector;
import se.galvolin.davinci.connector.Domain;
import se.galvolin.davinci.connector.DomainRequest;

/**
 * A balance. Each answer is kept as the session custom var "wallet".
 */
public class Wallet extends Domain {

	private long amount;

	public long getAmount() { return amount; }
	public void setAmount(long amount) { this.amount = amount; }

	@Override
	public void init(DomainRequest<?> request, APIConnector connector) {
		connector.getSession().putCustomVar("wallet", this);
	}

	/**
	 * The id is the currency code sent to the server and used in prices.
	 */
	public static enum Currency {
		STARS(1), GOOGLE_PLAY(2);

		private int id;

		private Currency(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
	}
}

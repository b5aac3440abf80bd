/*
 * The server's catalogue of products and awards. Each entry lists its costs as Price objects, and
 * each Price pairs an amount with a currency code, so one item can cost different amounts in
 * different currencies.
 */
package se.galvolin.davinci.connector.domains;

import java.util.List;

import se.galvolin.davinci.connector.Domain;

/**
 * Products for sale and awards for events, each with prices per currency (Wallet.Currency ids).
 */
public class CommerceDetails extends Domain {

	private List<Product> products;
	private List<Award> awards;

	public List<Product> getProducts() { return products; }
	public void setProducts(List<Product> products) { this.products = products; }
	public List<Award> getAwards() { return awards; }
	public void setAwards(List<Award> awards) { this.awards = awards; }

	public static class Product {

		private String name;
		private int applicationId;
		/**
		 * One Price per currency. Finding the price in a given currency means scanning this list,
		 * and the list is null if the answer left it out.
		 */
		private List<Price> prices;

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getApplicationId() { return applicationId; }
		public void setApplicationId(int applicationId) { this.applicationId = applicationId; }
		public List<Price> getPrices() { return prices; }
		public void setPrices(List<Price> prices) { this.prices = prices; }
	}

	public static class Price {

		private long amount;
		/**
		 * Matches Wallet.Currency.getId: 1 is STARS and 2 is GOOGLE_PLAY.
		 */
		private int currency;

		public long getAmount() { return amount; }
		public void setAmount(long amount) { this.amount = amount; }
		public int getCurrency() { return currency; }
		public void setCurrency(int currency) { this.currency = currency; }
	}

	/**
	 * awardId is the id of the event that earns it.
	 */
	public static class Award {

		/**
		 * A string, so comparisons with an event id must use the string form.
		 */
		private String awardId;
		private String name;
		/**
		 * Same shape as a product's prices, with one entry per currency.
		 */
		private List<Price> awardPrice;

		public String getAwardId() { return awardId; }
		public void setAwardId(String awardId) { this.awardId = awardId; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public List<Price> getAwardPrice() { return awardPrice; }
		public void setAwardPrice(List<Price> awardPrice) { this.awardPrice = awardPrice; }
	}
}

/*
 * Event holding one SKU string, fixed at construction and read back through getSku.
 */
package se.galvolin.quizcross.events;

import se.galvolin.davinci.event.Event;

public class PremiumActivateEvent extends Event {
	private String sku;
	
	public PremiumActivateEvent(String sku) {
		this.sku = sku;
	}
	
	public String getSku() {
		return this.sku;
	}
}

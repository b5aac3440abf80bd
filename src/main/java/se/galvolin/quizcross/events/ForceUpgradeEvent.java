/*
 * Event subtype with no payload, so its type alone is the signal.
 */
package se.galvolin.quizcross.events;

import se.galvolin.davinci.event.Event;

public class ForceUpgradeEvent extends Event {

	public ForceUpgradeEvent() {
		super();
	}
}

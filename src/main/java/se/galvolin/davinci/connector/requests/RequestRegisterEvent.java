package se.galvolin.davinci.connector.requests;

import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.domains.RegisterEvent;

/**
 * Registers an event such as an invite; its id is also the id of the award it earns.
 */
public class RequestRegisterEvent extends DomainRequest<RegisterEvent> {

	private String event;

	public RequestRegisterEvent(String event) {
		super(RegisterEvent.class, "game/common/registerEvent");
		this.event = event;
	}

	public String getEvent() {
		return event;
	}
}

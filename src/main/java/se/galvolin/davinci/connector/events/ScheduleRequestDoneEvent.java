package se.galvolin.davinci.connector.events;

import se.galvolin.davinci.connector.Domain;
import se.galvolin.davinci.event.Event;

/**
 * Fired when a scheduled request has finished; the response is null when it failed.
 */
public class ScheduleRequestDoneEvent extends Event {

	private ScheduleRequestEvent previousEvent;
	private Domain response;

	public ScheduleRequestDoneEvent(ScheduleRequestEvent previousEvent, Domain response) {
		this.previousEvent = previousEvent;
		this.response = response;
	}

	public ScheduleRequestEvent getPreviousEvent() {
		return previousEvent;
	}

	public Domain getResponse() {
		return response;
	}
}

/*
 * Hands the executor and the request being queued to the listeners of this event.
 * ScheduleRequestDoneEvent later points back to this object as its previous event, which pairs
 * each scheduled request with its result.
 */
package se.galvolin.davinci.connector.events;

import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.RequestCallback;
import se.galvolin.davinci.connector.RequestExecutor;
import se.galvolin.davinci.event.Event;

/**
 * Fired on the scheduling thread right before a request is queued.
 */
public class ScheduleRequestEvent extends Event {

	private RequestExecutor requestExecutor;
	private DomainRequest<?> request;

	public ScheduleRequestEvent(RequestExecutor requestExecutor, DomainRequest<?> request, RequestCallback<?> callback) {
		this.requestExecutor = requestExecutor;
		this.request = request;
	}

	public RequestExecutor getRequestExecutor() {
		return requestExecutor;
	}

	public DomainRequest<?> getRequest() {
		return request;
	}
}

/*
 * Describes a request whose reply is a domain object: its URI, the class to decode the reply into,
 * optional nested requests and a fallback for a null reply. The last item of the URI split at "/"
 * is passed to the superclass. Getters marked @JsonIgnore keep this routing data out of the
 * serialized body. getRequests is not marked, so nested requests are sent with the body.
 */
package se.galvolin.davinci.connector;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import se.galvolin.davinci.util.Util;

public class DomainRequest<T extends Domain> extends Request {
	
	private String uri;
	private Class<T> returnModel;
	private boolean tryHard = false;
	
	private List<Request> requests;
	private NullFallback<T> nullFallback;

	public DomainRequest(Class<T> returnModel, String uri) {
		super(Util.getLastItem(uri.split("/")));
		this.returnModel = returnModel;
		this.uri = uri;
	}
	
	public void onSchedule(RequestExecutor executor) {}
	
	@JsonIgnore
	public String getUri() {
		return uri;
	}
	
	@JsonIgnore
	public void setUri(String uri) {
		this.uri = uri;
	}
	
	@JsonIgnore
	public Class<T> getReturnModel() {
		return returnModel;
	}
	
	@JsonIgnore
	public boolean isTryHard() {
		return tryHard;
	}

	@JsonIgnore
	public void setTryHard(boolean tryHard) {
		this.tryHard = tryHard;
	}

	public List<Request> getRequests() {
		return requests;
	}

	public void setRequests(List<Request> requests) {
		this.requests = requests;
	}

	@JsonIgnore
	public NullFallback<T> getNullFallback() {
		return nullFallback;
	}
	
	@JsonIgnore
	public void setNullFallback(NullFallback<T> nullFallback) {
		this.nullFallback = nullFallback;
	}

}

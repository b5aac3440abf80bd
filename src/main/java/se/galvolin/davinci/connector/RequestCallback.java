/*
 * Receives the outcome of a request run by RequestExecutor: received on success, onDone after
 * every attempt, and onServerException or onConnectorException on failure. The optional executor
 * picks the thread for these calls, and the filter lists which server responses reach
 * onServerException.
 */
package se.galvolin.davinci.connector;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Callback for a scheduled request.
 *
 * @param <T> the response type
 */
public abstract class RequestCallback<T extends Domain>
{
	private Executor executor;
	private List<ServerException.ServerResponse> serverResponseFilter;
	
	/**
	 * Leaves the filter null, so every server exception reaches onServerException.
	 */
	public RequestCallback()
	{
		// No executor and no response filter.
	}
	
	/**
	 * With no arguments the filter is empty, so no server response reaches onServerException and
	 * the fallback handles them all.
	 */
	public RequestCallback(ServerException.ServerResponse... list)
	{
		this(null, Arrays.asList(list));
	}

	public RequestCallback(Executor executor, ServerException.ServerResponse... list)
	{
		this(executor, Arrays.asList(list));
	}

	public RequestCallback(Executor executor, List<ServerException.ServerResponse> list)
	{
		this.executor = executor;
		this.serverResponseFilter = list;
	}
	
	public final List<ServerException.ServerResponse> getServerResponseFilter()
	{
		return serverResponseFilter;
	}
	
	public final Executor getExecutor()
	{
		return executor;
	}
	
	/**
	 * Returning true lets RequestExecutor also run its fallback; false suppresses it.
	 */
	public boolean onServerException(ServerException e) {
		return true;
	}
	
	public boolean onConnectorException(ConnectorException e) {
		return true;
	}
	
	public abstract void received(DomainRequest<T> request, T response);

	public void onDone() {}
}

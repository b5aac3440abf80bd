/*
 * Runs requests one at a time on a single-thread pool. scheduleRequest fires events and queues the
 * work; on the worker, stored tryhard requests are resent first when a session key exists, then
 * the request itself runs. The outcome becomes a Runnable that either calls received or decides
 * whether a fallback runs, and it is posted together with the done event and onDone to the
 * callback's executor, or to the shared callbackExecutor. Tryhard requests that fail with
 * ConnectorException are saved to the TryHardStorage and resent before a later request.
 */
package se.galvolin.davinci.connector;

import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import se.galvolin.davinci.connector.events.ScheduleRequestDoneEvent;
import se.galvolin.davinci.connector.events.ScheduleRequestEvent;
import se.galvolin.davinci.event.EventHandler;
import se.galvolin.davinci.util.ExceptionFallback;
import se.galvolin.davinci.util.Native;
import se.galvolin.davinci.util.Util;

public class RequestExecutor
{
	private ThreadPoolExecutor							executor;
	private APIConnector								connector;
	private TryHardStorage								tryHardStorage;
	private Executor									callbackExecutor;
	private ExceptionFallback<ServerException>			serverExceptionFallback;
	private ExceptionFallback<ConnectorException>		connectorExceptionFallback;
	private EventHandler								eventHandler;
	private static final String							TAG = RequestExecutor.class.getSimpleName();
	
	public RequestExecutor(APIConnector connector, Executor callbackExecutor, TryHardStorage storage, EventHandler eventHandler) {
		// One thread and an unbounded queue: requests run strictly in submission order, one at a
		// time.
		this.executor =  new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		// Both default fallbacks only print the stack trace; the setters replace them.
		this.serverExceptionFallback = new ExceptionFallback<ServerException>()
		{
			@Override
			public void onException(ServerException exception)
			{
				exception.printStackTrace();
			}
		};
		this.connectorExceptionFallback = new ExceptionFallback<ConnectorException>()
		{
			
			@Override
			public void onException(ConnectorException exception)
			{
				exception.printStackTrace();

			}
		};
		
		this.connector = connector;
		this.callbackExecutor = callbackExecutor;
		this.tryHardStorage = storage;
		this.eventHandler = eventHandler;
	}
	
	public <T extends Domain> void scheduleRequest(final DomainRequest<T> request, final RequestCallback<T> callback) {
		// The request is posted as an event on its own, then wrapped in a ScheduleRequestEvent
		// that the done event refers to later.
		eventHandler.callEvent(request);
		final ScheduleRequestEvent requestEvent = new ScheduleRequestEvent(this, request, callback);
		eventHandler.callEvent(requestEvent);
		
		// Called on the caller's thread before the work is queued.
		request.onSchedule(this);
		
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				
				// Resending needs the session key, because each stored request is signed again
				// with it.
				if(connector.getSession().getSessionKey() != null) {
					try {
						// Pulls newest first until storage returns null; each request sent without
						// error stays removed.
						while(true) {
							JSONObject object = tryHardStorage.pullFailedRequest(connector.getSession());
							
							if(object == null)
								break;
							//Resign the request with new timestamp
							long timestamp = System.currentTimeMillis();
							Session session = connector.getSession();
							String uri = object.getString("uri");
							
							// Signs again with the last "/" segment of the stored uri, the new
							// timestamp, the session key and the stored "version", so a stored
							// object must hold "uri" and "version". A missing key throws, and the
							// outer catch ends resending while the current request still runs.
							object.put("ticket", Native.sign(Util.getLastItem(uri.split("/")), Long.toString(timestamp), session.getSessionKey(), object.getString("version")));
							object.put("timestamp", timestamp);
							
							try {
								connector.requestRaw(uri, object);
							} catch (ConnectorException e1) {
								try {
									// A ConnectorException puts the request back and ends the resending
									// for now. Any other exception ends the loop too.
									tryHardStorage.storeFailedRequest(session, object);
								} catch (Exception e) {
									e.printStackTrace();
								}
								break;
							}
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				
				// Stays null on failure, so the done event then carries a null response.
				T response = null;
				Runnable run;
				
				try {
					response = connector.request(request);
					final T receivedResponse = response;
					run = new Runnable()
					{
						@Override
						public void run()
						{
							if(callback != null)
								callback.received(request, receivedResponse);
						}
					};
				} catch(final ConnectorException e) {
					if(request.isTryHard()) { //Tryhard requests are stored for a later resend.
						try {
							Log.d(TAG, "Request " + request + " was tryhard, storing for future send.");
							// Stored as the mapper's JSON plus "uri", the shape the resend loop
							// above reads back.
							JSONObject object = new JSONObject(connector.getMapper().writeValueAsString(request));
							
							object.put("uri", request.getUri());
							tryHardStorage.storeFailedRequest(connector.getSession(), object);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
					
					run = new Runnable()
					{
						@Override
						public void run()
						{
							// The fallback runs only with no callback or when onConnectorException
							// returns true.
							if(callback == null || callback.onConnectorException(e)) {
								// When the callback has its own executor, the fallback hops to
								// callbackExecutor; in the other branch this code already runs
								// there, so fallbacks always run on callbackExecutor.
								if(callback != null && callback.getExecutor() != null && callback.getExecutor() != callbackExecutor) {
									callbackExecutor.execute(new Runnable()
									{
										@Override
										public void run()
										{
											connectorExceptionFallback.onException(e);
										}
									});
								} else
									connectorExceptionFallback.onException(e);
							}
						}
					};
				} catch(final ServerException e) {
					run = new Runnable()
					{
						@Override
						public void run()
						{
							// Example: with filter [WRONG_PASSWORD], a "wrong user" response is
							// outside the filter and goes straight to the fallback, while "wrong
							// password" lets onServerException decide.
							if(callback == null || ((callback.getServerResponseFilter() != null && !callback.getServerResponseFilter().contains(e.getServerMessage()))) || callback.onServerException(e)) {
								if(callback != null && callback.getExecutor() != null && callback.getExecutor() != callbackExecutor) {
									callbackExecutor.execute(new Runnable()
									{
										@Override
										public void run()
										{
											serverExceptionFallback.onException(e);
										}
									});
								} else
									serverExceptionFallback.onException(e);
							}
						}
					};
				}
				
				final Runnable runLast = run;
				final T finalResponse = response;
				
				(callback == null ? callbackExecutor : (callback.getExecutor() == null ? callbackExecutor : callback.getExecutor())).execute(new Runnable()
				{
					@Override
					public void run()
					{
						// Order on the chosen executor: done event, then onDone, then received or
						// the error handling, so onDone runs before received.
						eventHandler.callEvent(new ScheduleRequestDoneEvent(requestEvent, finalResponse));
						
						if(callback != null)
							callback.onDone();
						
						runLast.run();
					}
				});
			}
		});
	}

	/**
	 * The cache entry is read right after queuing, not after the request has finished.
	 */
	public <T extends CachedDomain> T scheduleCachedRequest(CacheableDomainRequest<T> req, RequestCallback<T> callback)
	{
		scheduleRequest(req, callback);
		return connector.getCache().getCacheEntry(req.getReturnModel(), req.getCacheId());
	}
	
	public ExceptionFallback<ServerException> getServerExceptionFallback()
	{
		return serverExceptionFallback;
	}

	public void setServerExceptionFallback(ExceptionFallback<ServerException> serverExceptionFallback)
	{
		this.serverExceptionFallback = serverExceptionFallback;
	}

	public ExceptionFallback<ConnectorException> getConnectorExceptionFallback()
	{
		return connectorExceptionFallback;
	}

	public void setConnectorExceptionFallback(ExceptionFallback<ConnectorException> connectorExceptionFallback)
	{
		this.connectorExceptionFallback = connectorExceptionFallback;
	}

	public APIConnector getConnector()
	{
		return connector;
	}
	
	public TryHardStorage getTryHardStorage()
	{
		return tryHardStorage;
	}
	
	public Executor getCallbackExecutor()
	{
		return callbackExecutor;
	}
	
	/**
	 * Counts waiting requests only, not the one running.
	 */
	public int queueSize() {
		return executor.getQueue().size();
	}
	
	public void shutdown() throws InterruptedException
	{
		executor.shutdown();
		// Waits at most 5 seconds; requests already queued are still allowed to run.
		executor.awaitTermination(5, TimeUnit.SECONDS);
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		executor.shutdown();
	}
}

/*
 * Runs the request made by generateRequest repeatedly through a RequestExecutor, at most once per
 * interval, and hands each response to received. A Timer drives the repeats: resume creates it and
 * triggers, each finished run schedules the next one interval ms later, and pause cancels it. The
 * running flag keeps a single run in flight, and callbacks passed to trigger meanwhile wait until
 * that run is done.
 */
package se.galvolin.davinci.connector;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class RepeatRequestHandler<P extends Domain>
{
	private Timer							timer;
	private RepeatRequestHandler<P>.TriggerTask task;
	private long							interval;
	private Executor						receiveExecutor;
	/**
	 * Set when a run finishes; it starts at 0, so the first trigger normally falls outside the
	 * interval and runs at once.
	 */
	private long							lastTaskRun;
	private AtomicBoolean					running = new AtomicBoolean();
	/**
	 * Callbacks from trigger, run on the executor's callback executor after the next run
	 * completes, then cleared.
	 */
	private List<Runnable>					waitingCallbacks = Collections.synchronizedList(new LinkedList<Runnable>());
	private RequestExecutor 				executor;
	
	public RepeatRequestHandler(RequestExecutor executor)
	{
		this.executor = executor;
	}
	
	public long getInterval()
	{
		return interval;
	}

	public void setInterval(long interval)
	{
		this.interval = interval;
	}

	public Executor getReceiveExecutor()
	{
		return receiveExecutor;
	}

	public void setReceiveExecutor(Executor receiveExecutor)
	{
		this.receiveExecutor = receiveExecutor;
	}

	private void stopTask()
	{
		if(task != null) {
			task.cancel();
			task = null;
		}
	}
	
	private synchronized void scheduleTask(long time) {
		// Without a timer, before resume or after pause, nothing is scheduled and the repeating
		// stops.
		if(timer != null) {
			// Cancelling the pending task first keeps at most one TriggerTask scheduled.
			stopTask();
			task = new TriggerTask();
			try {
				timer.schedule(task, time);
			} catch(IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void doTask(Runnable callback)
	{
		if(callback != null) {
			waitingCallbacks.add(callback);
		}
		
		// Only the caller that flips running from false to true sends a request; others just leave
		// their callback in the list.
		if(running.compareAndSet(false, true))
			executor.scheduleRequest(generateRequest(), new RequestCallback<P>(receiveExecutor) {
				@Override
				public void onDone() {
					scheduleTask(interval);
					// lastTaskRun is written before running is cleared, so the next run that
					// starts sees the new time.
					lastTaskRun = System.currentTimeMillis();
					running.set(false);
					// Holding the list's lock while iterating is required for a synchronized list,
					// and it blocks adds until clear, so no callback is lost between the loop and
					// clear.
					synchronized(waitingCallbacks) {
						for(Runnable runnable : waitingCallbacks) {
							RepeatRequestHandler.this.executor.getCallbackExecutor().execute(runnable);
						}
						
						waitingCallbacks.clear();
					}
				}

				@Override
				public void received(DomainRequest<P> request, P response) {
					RepeatRequestHandler.this.received(response);
				}
			});
	}
	
	protected abstract DomainRequest<P> generateRequest();
	
	protected abstract void received(P response);
	
	public void trigger(boolean force, Runnable callback) {
		// Within the interval and not forced, the callback is not kept. The delay equals the time
		// left in the interval, so a run 20 s ago with a 30 s interval schedules the task 10 s out.
		if(lastTaskRun > System.currentTimeMillis() - interval && !force) {
			// A pending task is left alone, so repeated unforced triggers do not push the next run
			// further back.
			if(task == null) {
				scheduleTask(Math.max(0, lastTaskRun + interval - System.currentTimeMillis()));
			}
		} else
			doTask(callback);
	}
	
	public void trigger(boolean force) {
		trigger(force, null);
	}
	
	public void resume() {
		if(timer == null) {
			this.timer = new Timer();
			trigger(false);
		}
	}
	
	/**
	 * Nulling the timer also makes a run that finishes after pause skip scheduling the next one.
	 */
	public synchronized void pause() {
		stopTask();
		
		if(timer != null)
			timer.cancel();
		
		timer = null;
	}
	
	private class TriggerTask extends TimerTask
	{
		@Override
		public void run()
		{
			doTask(null);
		}
	}
}

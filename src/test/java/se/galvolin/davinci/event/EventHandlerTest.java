/*
 * Checks EventHandler dispatch: listeners get events of the exact class they registered for, each
 * call goes through the executor chosen for its listener, and methods annotated with
 * @EventListener are registered and removed together. Executors here are lists that queue the
 * Runnables, so a test can see what was handed to which executor and run it later.
 */
package se.galvolin.davinci.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class EventHandlerTest {

	public static class Ping extends Event {
	}

	public static class LoudPing extends Ping {
	}

	public static class Receiver {
		final List<Event> got = new ArrayList<Event>();

		@EventListener
		public void onPing(Ping ping) { got.add(ping); }

		/**
		 * Handled on the executor registered under id 7, not on the handler's default.
		 */
		@EventListener(executorId = 7)
		public void onLoudPing(LoudPing ping) { got.add(ping); }
	}

	public static class TwoParameters {
		@EventListener
		public void on(Ping a, Ping b) {}
	}

	public static class UnknownExecutor {
		@EventListener(executorId = 9)
		public void on(Ping ping) {}
	}

	@Test
	public void listenerGetsEventsOfItsExactClassThroughItsExecutor() {
		List<Runnable> queued = new ArrayList<Runnable>();
		// The default executor queues work instead of running it.
		EventHandler handler = new EventHandler(queued::add);
		List<Ping> got = new ArrayList<Ping>();
		handler.registerListener(Ping.class, got::add);
		Ping ping = new Ping();
		handler.callEvent(ping);
		// LoudPing is a Ping subclass but reaches no listener, so only one task is queued.
		handler.callEvent(new LoudPing());
		assertTrue(got.isEmpty());
		assertEquals(1, queued.size());
		// The listener runs only when the queued task does.
		queued.get(0).run();
		assertEquals(Arrays.asList(ping), got);
	}

	@Test
	public void annotatedMethodsAreRegisteredAndRemovedTogether() {
		EventHandler handler = new EventHandler(Runnable::run);
		List<Runnable> seven = new ArrayList<Runnable>();
		// Id 7 queues its tasks, while the default runs them at once.
		handler.registerListenerExecutor(7, seven::add);
		Receiver receiver = new Receiver();
		handler.registerListeners(receiver);
		Ping ping = new Ping();
		LoudPing loud = new LoudPing();
		handler.callEvent(ping);
		handler.callEvent(loud);
		// Ping was handled at once, while LoudPing waits in the id 7 queue.
		assertEquals(Arrays.asList(ping), receiver.got);
		seven.get(0).run();
		assertEquals(Arrays.asList(ping, loud), receiver.got);
		// Removing the receiver drops both of its methods.
		handler.unRegisterListeners(receiver);
		handler.callEvent(ping);
		assertEquals(2, receiver.got.size());
	}

	@Test
	public void aClassRegisteredWithAnotherHandlerStillRunsOnThisHandlersExecutors() {
		List<Runnable> first = new ArrayList<Runnable>(), second = new ArrayList<Runnable>();
		EventHandler firstHandler = new EventHandler(first::add), secondHandler = new EventHandler(second::add);
		// Both handlers register id 7 and a receiver, but only the one that raises the events gets
		// tasks: Ping on its default executor and LoudPing on its id 7 executor.
		firstHandler.registerListenerExecutor(7, first::add);
		secondHandler.registerListenerExecutor(7, second::add);
		firstHandler.registerListeners(new Receiver());
		secondHandler.registerListeners(new Receiver());
		secondHandler.callEvent(new Ping());
		secondHandler.callEvent(new LoudPing());
		assertTrue(first.isEmpty());
		assertEquals(2, second.size());
	}

	@Test
	public void badListenersAreRejected() {
		EventHandler handler = new EventHandler(Runnable::run);
		// A two-parameter method and an unregistered executor id make registerListeners throw
		// IllegalStateException, while registerListener with an unknown id throws
		// IllegalArgumentException.
		assertThrows(IllegalStateException.class, () -> handler.registerListeners(new TwoParameters()));
		assertThrows(IllegalStateException.class, () -> handler.registerListeners(new UnknownExecutor()));
		assertThrows(IllegalArgumentException.class, () -> handler.registerListener(Ping.class, p -> {}, 3));
	}
}

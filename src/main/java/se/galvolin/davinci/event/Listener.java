/*
 * Single-method callback that takes an event of type T.
 */
package se.galvolin.davinci.event;

public interface Listener<T extends Event> {
	void onEvent(T event);
}

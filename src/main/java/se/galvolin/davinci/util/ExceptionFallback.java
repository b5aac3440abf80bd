package se.galvolin.davinci.util;

/**
 * Global handler of a failed request whose callback is missing or passes the exception on.
 */
public interface ExceptionFallback<E extends Exception> {
	void onException(E exception);
}

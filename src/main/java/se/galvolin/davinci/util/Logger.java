package se.galvolin.davinci.util;

/**
 * Sink for Log. Log.logD gives DEBUG, logW WARNING and logE SEVERE.
 */
public interface Logger {
	enum Level {
		DEBUG, WARNING, SEVERE
	}

	void log(Level level, String tag, String message);

	void log(Level level, String tag, String message, Throwable thrown);
}

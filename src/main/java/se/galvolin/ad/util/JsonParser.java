package se.galvolin.ad.util;

import java.util.Map;

import se.galvolin.ad.exception.JsonParseException;

/**
 * Interface for parsing logic.
 */
public interface JsonParser {

	/**
	 * Parse from a String to a specific class.
	 * 
	 * @param toParse
	 *            The String to parse.
	 * @param resultClazz
	 *            The class of the result.
	 * 
	 * @return The parsed object of the given class.
	 */
	<T> T parseJson(final String toParse, Class<T> resultClazz) throws JsonParseException;

	/**
	 * Parses a simple keyed JSON, un-nested. Returns a Map of keys as String and values as String.
	 * 
	 * @param toParse
	 *            The string that you want to parse.
	 * @return Parsed entities.
	 * @throws JsonParseException
	 *             if parsing could not be made.
	 */
	Map<String, String> parseJsonToMap(final String toParse) throws JsonParseException;

}

/*
 * Wraps a JSON parsing failure in a checked exception with a fixed message.
 */
package se.galvolin.ad.exception;

public class JsonParseException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public JsonParseException(Throwable cause){
		super("An error occured when parsing json data.",cause);
	}

}

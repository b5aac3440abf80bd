/*
 * Checked exception that carries no message or cause; only its type matters.
 */
package se.galvolin.ad.exception;

public class SessionNotOpen extends Exception {
	private static final long serialVersionUID = 1L;

}

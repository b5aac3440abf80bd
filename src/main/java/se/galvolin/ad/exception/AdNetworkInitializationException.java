/*
 * Checked exception for network init failure; prefixes the message and attaches the given cause.
 */
package se.galvolin.ad.exception;

public class AdNetworkInitializationException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public AdNetworkInitializationException(String msg,Throwable e){
		super("Could not init network " + msg);
		this.initCause(e);
	}

}

/*
 * Callback for the outcome of connecting to in-app billing.
 */
package se.galvolin.quizcross.commerce.interfaces;

public interface IapConnectListener {
	public void iapConnectSucceeded();

	public void iapConnectFailed();

	public void iapAlreadyConnected();
}

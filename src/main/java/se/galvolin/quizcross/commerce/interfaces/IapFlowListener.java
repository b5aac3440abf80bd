/*
 * Callback for the stages of an in-app purchase: started, succeeded with a Purchase, or failed
 * with an IabResult.
 */
package se.galvolin.quizcross.commerce.interfaces;

import se.galvolin.quizcross.util.iap.IabResult;
import se.galvolin.quizcross.util.iap.Purchase;

public interface IapFlowListener {
	public void iapFLowStarted();
	public void iapFlowSucceeded(Purchase purchase);
	public void iapFlowFailed(IabResult result);
}

/*
 * Callback for an in-app inventory query: a start signal, then either the list of Products found
 * or a failure IabResult.
 */
package se.galvolin.quizcross.commerce.interfaces;

import java.util.ArrayList;

import se.galvolin.quizcross.commerce.objects.Product;
import se.galvolin.quizcross.util.iap.IabResult;

public interface IapInventoryListener {

	public void iapInventoryQueryStarted();
	public void iapInventoryQuerySucceeded(ArrayList<Product> list);
	public void iapInventoryQueryFailed(IabResult result);
}

/*
 * Wraps the in-app billing helper in a lazily created singleton that connects to the billing
 * service, launches purchases and reports each outcome to one of three listeners. iapConnect
 * builds the IabHelper once and starts its asynchronous setup; the isConnecting flag stops a
 * second setup from starting while one is in flight. buyFeatureWithMoney needs a helper that is
 * already set up, and iapDestroy disposes of it so that later callbacks see a null helper and
 * report failure. Listeners must be set through the setters before the matching calls, because the
 * callbacks call them without checking for null.
 */
package se.galvolin.quizcross.commerce;

import android.app.Activity;
import android.content.Context;

import se.galvolin.quizcross.commerce.interfaces.IapConnectListener;
import se.galvolin.quizcross.commerce.interfaces.IapFlowListener;
import se.galvolin.quizcross.commerce.interfaces.IapInventoryListener;
import se.galvolin.quizcross.core.statics.Statics;
import se.galvolin.quizcross.util.Toolkit;
import se.galvolin.quizcross.util.iap.IabHelper;
import se.galvolin.quizcross.util.iap.IabResult;
import se.galvolin.quizcross.util.iap.Inventory;
import se.galvolin.quizcross.util.iap.Purchase;

/**
 * Singleton wrapping the in-app billing helper: connects to the billing
 * service, launches purchase flows and reports results to the registered listeners.
 **/

public class IAP {

    private Context mContext;
    private IabHelper mHelper;

    private static IAP mInstance;

    /**
     * True only while a startSetup call is waiting for its callback; every outcome, including the
     * IllegalStateException path, sets it back to false so that a later iapConnect can try again.
     */
    private boolean isConnecting;

    private String tag = "IAP";

    private IapConnectListener iapConnectListener;
    private IapInventoryListener iapInventoryListener;
    private IapFlowListener iapFlowListener;

    private IAP(Context context) {
        this.mContext = context;
    }

    /**
     * The first context passed in is kept for the life of the process; contexts passed on later
     * calls are ignored.
     */
    public static IAP getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new IAP(context);
        }
        return mInstance;
    }

    /**
     * Returns without doing anything while a setup is still in flight. An existing helper is
     * reused, so calling this again after a failed setup retries it on the same helper instead of
     * building a new one.
     */
    public void iapConnect() {
        Toolkit.Logd(tag, "Creating IAB helper");
        try {
            if (!isConnecting) {
                if (mHelper == null) {
                    mHelper = new IabHelper(mContext, Statics.base64EncodedPublicKey);
                }
                mHelper.enableDebugLogging(Statics.DEBUGGING);

                // Start setup. This is asynchronous and the specified listener
                // will be called once setup completes.
                Toolkit.Logd(tag, "Starting setup");
                // A helper that is already set up reports iapAlreadyConnected at once, inside this
                // call, instead of through the asynchronous setup callback.
                if (!mHelper.isSetupDone()) {
                    isConnecting = true;
                    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        public void onIabSetupFinished(IabResult result) {
                            if (!result.isSuccess()) {
                                Toolkit.Loge(tag, "Problem setting up in-app billing: "
                                        + result);
                                iapConnectListener.iapConnectFailed();
                                isConnecting = false;
                                return;
                            }
                            // Have we been disposed of in the meantime?
                            if (mHelper == null) {
                                iapConnectListener.iapConnectFailed();
                                isConnecting = false;
                                return;
                            }
                            iapConnectListener.iapConnectSucceeded();
                            isConnecting = false;
                        }
                    });
                } else {
                    iapConnectListener.iapAlreadyConnected();
                    Toolkit.Logd(tag, "IAP was already connected");
                }
            }
        } catch (IllegalStateException e) {
            Toolkit.Loge(tag, "iapConnect() IllegalStateException: " + e.getStackTrace());
            if (iapConnectListener != null) {
                iapConnectListener.iapConnectFailed();
            } else {
                Toolkit.Loge(tag, "iapConnect() IllegalStateException and iapConnectListener was null..");
            }
            isConnecting = false;
        }
    }

    /**
     * Only a helper whose setup has finished is disposed and cleared. A helper that was never set
     * up is kept, so the next iapConnect reuses it.
     */
    public void iapDestroy() {
        Toolkit.Logd(tag, "Destroying helper...");
        if (mHelper != null) {
            if (mHelper.isSetupDone()) {
                if (mHelper != null) {
                    mHelper.dispose();
                    mHelper = null;
                }
            } else {
                Toolkit.Logd(tag, "Failed to destroy IAP - Has never been setup");
            }
        }
    }

    /**
     * False before the first iapConnect, after iapDestroy, and while setup is still pending.
     */
    public boolean isConnected() {
        if (mHelper != null) {
            return mHelper.isSetupDone();
        } else {
            return false;
        }
    }

    /**
     * Requires mHelper to be set up and iapFlowListener to be set. iapFLowStarted fires before the
     * flow is launched, and the result later arrives as exactly one call to either iapFlowFailed
     * or iapFlowSucceeded.
     */
    public void buyFeatureWithMoney(final Activity act, String sku, int requestCode) {
        iapFlowListener.iapFLowStarted();
        mHelper.launchPurchaseFlow(act, sku, requestCode,
                new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result,
                                                      Purchase purchase) {
                        Toolkit.Logd(tag, "Purchase finished: " + result.getMessage());
                        // A helper disposed of during the purchase turns even a successful result
                        // into iapFlowFailed.
                        if (mHelper == null) {
                            iapFlowListener.iapFlowFailed(result);
                            return;
                        }
                        if (result.isFailure()) {
                            Toolkit.Loge(tag, "Error purchasing: " + result);
                            iapFlowListener.iapFlowFailed(result);
                            return;
                        } else {
                            Toolkit.Logd(tag, "Purchase was successful");
                            iapFlowListener.iapFlowSucceeded(purchase);
                        }
                    }
                });
    }

    /**
     * Listener for when the inventory query has completed
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            Toolkit.Logd(tag, "Query inventory finished.");

            if (mHelper == null) {
                iapInventoryListener.iapInventoryQueryFailed(result);
                return;
            }
            if (result.isFailure()) {
                Toolkit.Logi(tag, "Failed to query inventory: " + result);
                iapInventoryListener.iapInventoryQueryFailed(result);
                return;
            }
            Toolkit.Logd(tag, "Query inventory was successful.");
            iapInventoryListener.iapInventoryQuerySucceeded(null);
        }
    };

    /**
     * Listener that will be notified when we finish consuming
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Toolkit.Logd(tag, "Consumption finished. Purchase: " + purchase + ", result: "
                    + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper != null) {
                if (result.isSuccess()) {
                    Toolkit.Logd(tag, "Consumption successful. Provisioning.");
                } else {
                    Toolkit.Loge(tag, "Error while consuming: " + result);
                }
                Toolkit.Logd(tag, "End consumption flow.");
            }
        }
    };

    /**
     * Null before the first iapConnect and after iapDestroy.
     */
    public IabHelper getIabHelper() {
        return mHelper;
    }

    public void setIapConnectListener(IapConnectListener iapConnectListener) {
        this.iapConnectListener = iapConnectListener;
    }

    public void setIapFlowListener(IapFlowListener iapFlowListener) {
        this.iapFlowListener = iapFlowListener;
    }

    public void setIapInventoryListener(IapInventoryListener iapInventoryListener) {
        this.iapInventoryListener = iapInventoryListener;
    }
}

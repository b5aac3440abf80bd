/*
 * Tests IabHelper against BillingService, which Robolectric binds in place of the store's billing
 * service. BillingService.paidForTests chooses whether a purchase goes through, and tearDown
 * resets it. setUp binds the service, builds a bare activity and starts the helper with an empty
 * key, the way the app's own callers build it. The tests then query the inventory, or launch a
 * purchase and feed the result back through handleActivityResult, checking that an unpaid or
 * unverifiable purchase never counts as owned. The helper's callbacks arrive on the main looper,
 * so each step idles it before reading the result.
 */
package se.galvolin.quizcross.util.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingService;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** IabHelper against the billing stand-in, called as DispatchActivity, IAP and PremiumActivity call it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IabHelperTest {

	/**
	 * These are the product ids queried in every inventory check; assertNothingOwned walks all of
	 * them.
	 */
	private static final ArrayList<String> SKUS = new ArrayList<String>(Arrays.asList("adfree_and_stats", "quizcross_stats",
			"quizcross_opponent_stats", "quizcross_profile_pictures_halloween"));
	/**
	 * The request code must come back unchanged on the intent sender request and in
	 * handleActivityResult.
	 */
	private static final int REQUEST_CODE = 4711;

	private final Application app = RuntimeEnvironment.getApplication();
	private IabHelper helper;
	private Activity activity;
	private IabResult purchaseResult;
	private Purchase purchase;

	@Before
	public void setUp() {
		// The bind intent names the billing action and package, so the shadow can match it to the
		// service registered below.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		BillingService service = Robolectric.setupService(BillingService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", BillingService.class.getName()), service.onBind(bind));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// As IAP builds it: Statics holds no key
		helper = new IabHelper(activity, "");
		// A one-element array lets the lambda store the result despite Java's effectively-final
		// rule.
		final IabResult[] setup = new IabResult[1];
		helper.startSetup(r -> setup[0] = r);
		// The setup callback is posted to the main looper, so it runs only when the looper idles.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(setup[0].toString(), setup[0].isSuccess());
		assertTrue(helper.isSetupDone());
	}

	@After
	public void tearDown() {
		// paidForTests is static, so it is reset here or every later test would start as paid.
		BillingService.paidForTests = false;
		helper.dispose();
	}

	private Inventory queryInventory() throws InterruptedException {
		// The array slots hold the IabResult and the Inventory handed to the callback.
		final Object[] answer = new Object[2];
		helper.queryInventoryAsync(true, SKUS, (r, inv) -> {
			answer[0] = r;
			answer[1] = inv;
		});
		// The query runs off the main thread, so the test polls up to 1000 times at 10 ms each,
		// about 10 seconds, idling the looper each round so the callback can run.
		for (int i = 0; answer[0] == null && i < 1000; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(String.valueOf(answer[0]), ((IabResult) answer[0]).isSuccess());
		return (Inventory) answer[1];
	}

	private void assertNothingOwned() throws InterruptedException {
		Inventory inv = queryInventory();
		for (String sku : SKUS) {
			assertNull(sku, inv.getPurchase(sku));
		}
	}

	private void launch(String sku) {
		// The callback stores its result in fields; in a paid flow they stay null until
		// handleActivityResult finishes the purchase.
		helper.launchPurchaseFlow(activity, sku, REQUEST_CODE, (r, p) -> {
			purchaseResult = r;
			purchase = p;
		});
	}

	@Test
	public void unpaidOwnsNothingButKnowsThePrices() throws InterruptedException {
		Inventory inv = queryInventory();
		for (String sku : SKUS) {
			assertNull(sku, inv.getPurchase(sku));
			SkuDetails details = inv.getSkuDetails(sku);
			assertEquals(sku, details.getSku());
			assertFalse(sku, details.getTitle().isEmpty());
			// Any price containing a digit passes, whatever the currency format.
			assertTrue(details.getPrice(), details.getPrice().matches(".*\\d.*"));
		}
	}

	@Test
	public void unpaidPurchaseFailsAndOwnsNothing() throws InterruptedException {
		launch("adfree_and_stats");
		// When unpaid, the flow fails at once and starts no purchase screen.
		assertTrue(purchaseResult.isFailure());
		assertNull(purchase);
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
		// The activity result that follows is not taken as a purchase
		assertFalse(helper.handleActivityResult(REQUEST_CODE, Activity.RESULT_CANCELED, null));
		assertNothingOwned();
	}

	@Test
	public void paidPurchaseWithoutValidSignatureIsNotOwned() throws InterruptedException {
		BillingService.paidForTests = true;
		launch("quizcross_stats");
		// A paid flow does not call back at launch; it waits for the activity result.
		assertNull(purchaseResult);
		ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
		assertEquals(REQUEST_CODE, buy.requestCode);
		// Sending the request starts the purchase activity, and its intent supplies the data
		// passed back below.
		buy.send();
		Intent data = shadowOf(app).getNextStartedActivity();
		assertNotNull(data.getStringExtra("INAPP_PURCHASE_DATA"));
		// Refused: PremiumActivity and StatisticsFragment grant the feature on true + RESULT_OK
		assertFalse(helper.handleActivityResult(REQUEST_CODE, Activity.RESULT_OK, data));
		// With the empty key from setUp, the result reports IABHELPER_VERIFICATION_FAILED and no
		// purchase is produced.
		assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, purchaseResult.getResponse());
		assertNull(purchase);
		assertNothingOwned();
	}
}

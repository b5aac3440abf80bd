package se.galvolin.quizcross.settings.premium;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;

import se.galvolin.ad.AdHandler;
import se.galvolin.davinci.DaVinci;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.commerce.IAP;
import se.galvolin.quizcross.commerce.interfaces.IapConnectListener;
import se.galvolin.quizcross.commerce.interfaces.IapFlowListener;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.core.MainActivity;
import se.galvolin.quizcross.core.statics.Statics;
import se.galvolin.quizcross.events.PremiumActivateEvent;
import se.galvolin.quizcross.popups.objects.PopupDialogData;
import se.galvolin.quizcross.settings.shared.SharedSettings;
import se.galvolin.quizcross.util.Toolkit;
import se.galvolin.quizcross.util.iap.IabHelper;
import se.galvolin.quizcross.util.iap.IabResult;
import se.galvolin.quizcross.util.iap.Purchase;

public class PremiumActivity extends BaseFragmentActivity {

	private final static String tag = "PremiumActivity";

	private boolean ownPremium;
	private Button btnBuyPremium, btnActivatePremium;
	private ProgressBar pbForPrice;

	@Override
	protected void myOnCreate(Bundle icicle) {
		super.myOnCreate(icicle);
		setContentView(R.layout.activity_premium);

		btnBuyPremium = (Button) findViewById(R.id.premium_buy);
		btnActivatePremium = (Button) findViewById(R.id.premium_activate);
		pbForPrice = (ProgressBar) findViewById(R.id.pb_for_price);
		pbForPrice.setVisibility(View.GONE);

		//Show the market place price in the button text if it is known.

		if(!getResources().getString(R.string.purchase).equals(SharedSettings.getMarketPlacePrice(this, "adfree_and_stats"))){
			btnBuyPremium.setText(getString(R.string.upgrade_,
					SharedSettings.getMarketPlacePrice(this, "adfree_and_stats")));
		}
		else{
			btnBuyPremium.setText(getString(R.string.upgrade));
		}




		setupActionBarTitle();

		LinearLayout root = (LinearLayout) findViewById(R.id.rootlinear);
		BaseFragmentActivity.fixBackgroundRepeat(root);
		changeFonts((ViewGroup)root.getParent());
	}

	@Override
	public void myOnResume() {
		super.myOnResume();

		ownPremium = SharedSettings.getFeatureBought(this, "adfree_and_stats");
		Toolkit.Logd(tag, "Do I own premium so I can activate it ? " + ownPremium);

		//Set up the listener to trigger the purchase process.
		FlurryAgent.logEvent("View/PurchaseInfo");
		btnBuyPremium.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Action/Purchase");
				handlePurchaseOfPremium();
			}
		});

		if (ownPremium) {
			btnBuyPremium.setClickable(false);
			btnBuyPremium.setEnabled(false);
			btnActivatePremium.setClickable(true);
			btnActivatePremium.setEnabled(true);
			btnActivatePremium.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					handleActivation();
				}
			});
		} else {
			btnBuyPremium.setClickable(true);
			btnBuyPremium.setEnabled(true);
			btnActivatePremium.setClickable(false);
			btnActivatePremium.setEnabled(false);
		}
	}

	/**
	 * Handles what will happen when the user presses the button to buy premium
	 */
	private void handlePurchaseOfPremium() {
		if (Toolkit.isOnline(this)) {

			//If IAP is connected, go straight on, else, connect it first.
			if (!IAP.getInstance(this).isConnected()) {

				//Start connecting IAP and pass it a connectlistener
				IAP.getInstance(this).setIapConnectListener(iapConnectListener);
				IAP.getInstance(this).iapConnect();
			} else {
				IAP.getInstance(this).setIapFlowListener(iapFlowListener);
				IAP.getInstance(this).buyFeatureWithMoney(this, "adfree_and_stats",
						Statics.REQUEST_CODE_FOR_PURCHASE_PREMIUM);
			}
		} else {
			getPopupHandler().addPopup(new PopupDialogData(36));
		}
	}

	//A listener to listen for connection events for IAP
	IapConnectListener iapConnectListener = new IapConnectListener() {

		@Override
		public void iapConnectSucceeded() {
			Toolkit.Logd(tag, "IAP connect succeeded");
			IAP.getInstance(PremiumActivity.this).setIapFlowListener(iapFlowListener);
			IAP.getInstance(PremiumActivity.this).buyFeatureWithMoney(PremiumActivity.this, "adfree_and_stats",
					Statics.REQUEST_CODE_FOR_PURCHASE_PREMIUM);
		}

		@Override
		public void iapConnectFailed() {
			Toolkit.Loge(tag, "IAP connect failed");
			getPopupHandler().addPopup(new PopupDialogData(37));
		}

		@Override
		public void iapAlreadyConnected() {
			Toolkit.Logd(tag, "IAP Already connected");
		}
	};

	IapFlowListener iapFlowListener = new IapFlowListener() {

		@Override
		public void iapFLowStarted() {
			Toolkit.Logd(tag, "IAP started");
		}

		@Override
		public void iapFlowFailed(IabResult result) {
			Toolkit.Logd(tag, "IAP failed with result: " + result.getMessage());
			// 7: the item is already owned
			if (result.getResponse() == 7) {
				Toolkit.Logd(tag, "You already own this item.");
			}
		}

		@Override
		public void iapFlowSucceeded(Purchase purchase) {
			Toolkit.Logd(tag, "IAP succeeded at buying " + purchase.getSku() + " which was bought at " + purchase.getPurchaseTime());
		}
	};

	/**
	 * Handles when the user says he wants to use the premium content. <br>
	 * Sets up GUI and decides things about the premium part.
	 */
	private void handleActivation() {

		if (SharedSettings.getFeatureBought(PremiumActivity.this, "adfree_and_stats")) {
			//Tell the rest of the app that premium is active and turn off the ads.
			Toolkit.Logd(tag, "I owned premium and I activated it.");
			DaVinci.getEventHandler().callEvent(new PremiumActivateEvent("adfree_and_stats"));

			//Set it so that the mainactivity will update the statistics part of the gui next resume.
			MainActivity.updateStatisticsGUI = true;

			AdHandler.getInstance().disable();

			finish();
		}
	}

	/**
	 * Collects the layout for the action bar from the package and extends it with some
	 * contents and buttons
	 */
	private void setupActionBarTitle() {
		ActionBar ab = getSupportActionBar();
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		ab.setDisplayHomeAsUpEnabled(true);

		TextView customView = (TextView) LayoutInflater.from(this).inflate(R.layout.ab_textview, null);
		customView.setText(getString(R.string.upgrade_to_premium));
		customView.setTypeface(getTypeFace());
		ab.setDisplayShowTitleEnabled(false);
		ab.setCustomView(customView);
		ab.setDisplayShowCustomEnabled(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		//Destroy the IAP handler (IABUtil)
		Toolkit.Logw(tag,
				"*************************************************************** onDestroy, clearing stuff");
		IAP.getInstance(this).iapDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Toolkit.Logd(tag, "PremiumActivity, onActivityResult, requestCode: " + requestCode + ", resultCode:" + resultCode);

		// Pass on the activity result to the helper for handling
		IabHelper iabHelper = IAP.getInstance(this).getIabHelper();
		if (iabHelper != null && iabHelper.isSetupDone() && iabHelper.handleActivityResult(requestCode, resultCode, data)) {

			if (data != null) {

				if (requestCode == Statics.REQUEST_CODE_FOR_PURCHASE_PREMIUM) {
					Toolkit.Logd(tag, "Correct requestcode for purchasing premium!");

					if (resultCode == -1) {
						Toolkit.Logd(tag, "Result code for this purchase was -1, ALL GOOD ! Correct resultcode! Now storing purchase.");
						FlurryAgent.logEvent("Action/PurchaseComplete");

						SharedSettings.setFeatureBought(this, "adfree_and_stats", true);

						//Store it in the preferences in a static varible so it are consistant accross the rest of the app.
						SharedSettings.premiumSku.set("adfree_and_stats");

						handleActivation();

						//Add a listener which listens to the user pressing the premium button. (Trigger the activate method)
						btnActivatePremium.setClickable(true);
						btnActivatePremium.setEnabled(true);
						btnActivatePremium.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								handleActivation();
							}
						});
					}

				}
			} else {
				Toolkit.Loge(tag, "data was null, calling super");
				super.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			Log.d(tag, "onActivityResult handled by IABUtil.");
		}
	}
}

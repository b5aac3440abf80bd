/*
 * Shows a grid of avatar drawables from the set named by the "set" argument and saves the tapped
 * one as the current user's avatar id. Set "2" is locked unless the user has premium or the pack
 * is recorded as bought. When locked, a buy dialog offers the pack for stars through
 * CommerceHelper or for money through IAP. The star response, a matching PremiumActivateEvent and
 * a successful purchase result in onActivityResult can each call makeAvatarsClickable and hide the
 * dialog. The money path either connects first and then buys, or buys at once, and its result
 * comes back under request code 86753093.
 */
package se.galvolin.quizcross.settings.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.connector.ConnectorException;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.RequestCallback;
import se.galvolin.davinci.connector.domains.RegisterEvent;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.connector.domains.Wallet;
import se.galvolin.davinci.connector.requests.RequestRegisterEvent;
import se.galvolin.davinci.event.EventListener;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.commerce.CommerceHelper;
import se.galvolin.quizcross.commerce.IAP;
import se.galvolin.quizcross.commerce.RecruitFacebookFriendActivity;
import se.galvolin.quizcross.commerce.interfaces.CommerceHelperListener;
import se.galvolin.quizcross.commerce.interfaces.IapConnectListener;
import se.galvolin.quizcross.commerce.interfaces.IapFlowListener;
import se.galvolin.quizcross.core.BaseFragment;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.core.statics.Statics;
import se.galvolin.quizcross.events.PremiumActivateEvent;
import se.galvolin.quizcross.popups.IPopupListener;
import se.galvolin.quizcross.popups.objects.PopupDialogData;
import se.galvolin.quizcross.settings.adapters.AvatarGridAdapter;
import se.galvolin.quizcross.settings.shared.SharedSettings;
import se.galvolin.quizcross.social.twitter.TwitterHelper;
import se.galvolin.quizcross.util.Toolkit;
import se.galvolin.quizcross.util.iap.IabHelper;
import se.galvolin.quizcross.util.iap.IabResult;
import se.galvolin.quizcross.util.iap.Purchase;

/**
 * Implements IPopupListener so that popups built with this fragment as their listener report the
 * user's choice back through onDialogResult.
 */
public class AvatarFragment extends BaseFragment implements IPopupListener
{
	private final static String tag = "AvatarFragment";
	private View mainView;
	private AvatarGridAdapter avatarAdapter;
	private GridView avatarGridView;
	/**
	 * Drawable names are numbered from 001, so the scan starts at 1; after the scan this holds one
	 * past the last index found.
	 */
	private int avatarIndex = 1;
	/**
	 * Only a default; myOnCreateView replaces it with the "set" argument, or "0" when that
	 * argument is null.
	 */
	private String avatarSet = "0";
	/**
	 * Resource names in grid order, so a grid position is also an index into this list.
	 */
	private ArrayList<String> avatarIds = new ArrayList<String>();

	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		mainView = inflater.inflate(R.layout.fragment_avatar_grid, container, false);
		Toolkit.Logd(tag, "at myOnCreateView");

		BaseFragmentActivity.fixBackgroundRepeat(mainView);

		// Lets change the fonts.
		((BaseFragmentActivity) getActivity()).changeFonts((ViewGroup) mainView);

		avatarGridView = (GridView) mainView.findViewById(R.id.avatar_gridview);
		// The fragment must be created with an arguments bundle; only a missing "set" key is
		// handled.
		avatarSet = getArguments().getString("set");
		if (avatarSet == null)
		{
			// the 'set' argument is missing, fall back to the first set.
			Toolkit.Loge(tag, "argument 'set' is null!");
			avatarSet = "0";
		}

		// collect all drawables of this set until one is missing
		while (true)
		{
			// For set "0" and index 5 this builds "avatar_set_0005"; for set "1" and index 12 it
			// builds "avatar_set_1012".
			String avatarId = "avatar_set_" + avatarSet + String.format("%03d", avatarIndex);
			int avatarResourceId = getActivity().getResources().getIdentifier(avatarId, "drawable", getActivity().getPackageName());
			// getIdentifier returns 0 for an unknown name, which ends the scan. Numbering must
			// therefore be contiguous: a gap hides every later drawable, and a set with no 001
			// gives an empty grid.
			if (avatarResourceId == 0)
			{
				break;
			}
			avatarIds.add(avatarId);
			avatarIndex++;
		}
		avatarAdapter = new AvatarGridAdapter(getActivity(), avatarIds);
		avatarGridView.setAdapter(avatarAdapter);
		// Reads only the store SKU key; the "avatarset1" key written by the star purchase is not
		// checked here.
		final boolean doWeHaveAvatarPack1 = SharedSettings.getFeatureBought(getActivity(), "quizcross_profile_pictures_halloween");
		// Every set other than "2" can be picked freely.
		if (!"2".equals(avatarSet))
		{
			makeAvatarsClickable(mainView);
		} else // show pop-up for buying this
		{
			// only allow user to set premium avatars if he has premium or
			// BOUGHT the premium avatar pack.
			Toolkit.Logd(tag, "I am at the avatar fragment and do I have premium? " + Toolkit.isPremium() + ". Also, do I own AVATAR PACK? "
					+ doWeHaveAvatarPack1);
			if (Toolkit.isPremium() == true)
			{
				Toolkit.Logd(tag, "We have premium");
				makeAvatarsClickable(mainView);
			} else
			{
				Toolkit.Logd(tag, "We DON'T have premium");
				if (doWeHaveAvatarPack1)
				{
					Toolkit.Logd(tag, "We own avatar pack 1");
					makeAvatarsClickable(mainView);
				} else
				{
					Toolkit.Logd(tag, "We DON'T own avatar pack 1");
					// show pop-up for buying following pack:
					showPromptPopupForBuyingAvatarPack();
				}
			}
		}
		return mainView;
	}

	private void showPromptPopupForBuyingAvatarPack()
	{
		// show pop-up for buying following pack:
		mainView.findViewById(R.id.dialog_rootrelative).setVisibility(View.VISIBLE);
		RelativeLayout buyDialog = (RelativeLayout) mainView.findViewById(R.id.dialog_rootrelative);

		TextView title = (TextView) buyDialog.findViewById(R.id.buy_dialog_headertext);
		title.setText(R.string.stars_avatars_title);

		TextView text = (TextView) buyDialog.findViewById(R.id.buy_dialog_contenttext);
		text.setText(R.string.stars_purchase_avatars);

		// The store button is made visible and given a listener only when the product can be
		// bought with store currency; otherwise it is left as the layout defines it.
		final boolean canBuyFromStore = CommerceHelper.canBuyProductWithCurrency("avatarset1", Wallet.Currency.GOOGLE_PLAY);
		if (canBuyFromStore)
		{
			Button storeButton = (Button) buyDialog.findViewById(R.id.btn_buy_from_store);
			storeButton.setVisibility(View.VISIBLE);
			storeButton.setText(SharedSettings.getMarketPlacePrice(getActivity(), "quizcross_profile_pictures_halloween"));
			storeButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					handlePurchaseOfAvatarPack1();
				}
			});
		} else
		{
			Toolkit.Logd(tag, "Buy avatar with money, disabled");
		}

		// Star price of the pack; it is shown in the dialog and checked against the balance on
		// each tap.
		final long price = CommerceHelper.getProductPrice(Wallet.Currency.STARS, "avatarset1");
		TextView starPrice = (TextView) buyDialog.findViewById(R.id.tv_star_counter);
		starPrice.setText("x " + price);

		RelativeLayout starButton = (RelativeLayout) buyDialog.findViewById(R.id.rl_buy_with_stars);
		starButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{

				// Compares the locally held star balance. The listener is set on the shared
				// CommerceHelper instance before buyFeatureWithStars is called, so the response
				// reaches this fragment.
				if (CommerceHelper.getStars() >= price)
				{
					// We got stars to buy this =)
					Toolkit.Logd(tag, "Got enough stars to buy !");
					CommerceHelper.getInstance().setListener(new CommerceHelperListener()
					{

						@Override
						public void commerceResponseReceived(DomainRequest<User> request, User user)
						{
							Toolkit.Logd(tag, "Commerce response received");
							// Written before the user check, so it is set even when the server
							// returns no user; the key that unlocks the grid on later visits is
							// only written further down.
							SharedSettings.setFeatureBought(getActivity(), "avatarset1", true);
							if (user != null)
							{
								// The returned user replaces the cached one, a popup is shown with
								// the price, and the local balance is lowered by the same price.
								DaVinci.setUser(user);

								PopupDialogData popup = new PopupDialogData(32,
										null, new String[] {Long.toString(price) });
								((BaseFragmentActivity) getActivity()).getPopupHandler().addPopup(popup);

								CommerceHelper.removeStars(price);
								SharedSettings.setFeatureBought(getActivity(), "quizcross_profile_pictures_halloween", true);
								makeAvatarsClickable(mainView);
								// make pop-up disappear.
								mainView.findViewById(R.id.dialog_rootrelative).setVisibility(View.GONE);
							} else
							{
								// With no user returned the grid stays locked and only popup 28 is
								// shown.
								PopupDialogData popData = new PopupDialogData(28, null);
								((BaseFragmentActivity) getActivity()).getPopupHandler().addPopup(popData);
							}
						}

						@Override
						public void commerceConnectionFailed(ConnectorException e)
						{
							Toolkit.Loge(tag, "Connection exception: " + e.getMessage());
							PopupDialogData popData = new PopupDialogData(28, null);
							((BaseFragmentActivity) getActivity()).getPopupHandler().addPopup(popData);
						}
					});
					CommerceHelper.getInstance().buyFeatureWithStars("avatarset1");
				} else
				{
					// Not enough stars, offer inviting friends
					PopupDialogData popData = new PopupDialogData(29, AvatarFragment.this,
							new String[] { Long.toString(CommerceHelper.getStars()), Long.toString(price) });
					((BaseFragmentActivity) getActivity()).getPopupHandler().addPopup(popData);
				}
			}
		});
	}

	/**
	 * Calling this more than once is harmless, because setOnItemClickListener replaces the earlier
	 * listener. The view argument is used only to find and hide the overlay and the dialog.
	 */
	private void makeAvatarsClickable(View view)
	{
		avatarGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				User user = DaVinci.getUser();
				String resourceId = avatarIds.get(position);
				Toolkit.Logd(tag, "Chose avatar: " + resourceId.substring(resourceId.length() - 4));
				// Parses the last four characters as the id. With single-character set names this
				// packs the set and index together: "avatar_set_1012" gives 1012 and
				// "avatar_set_0005" gives 5. The activity then finishes.
				user.setAvatarId(Integer.parseInt(resourceId.substring(resourceId.length() - 4)));
				getActivity().finish();
			}
		});
		// make pop-up disappear.
		ImageView starNumberInPopupDialog = (ImageView) view.findViewById(R.id.free_overlay);
		starNumberInPopupDialog.setVisibility(View.GONE);
		view.findViewById(R.id.dialog_rootrelative).setVisibility(View.GONE);
	}

	@EventListener
	public void onActivatePremium(PremiumActivateEvent premiumEvent)
	{
		// Either the premium SKU or the avatar pack SKU unlocks the grid; events for other SKUs
		// are ignored.
		if ("adfree_and_stats".equals(premiumEvent.getSku()) || "quizcross_profile_pictures_halloween".equals(premiumEvent.getSku()))
		{
			Toolkit.Logd(tag, "Purchase complete!");
			makeAvatarsClickable(mainView);
			// make pop-up disappear.
			mainView.findViewById(R.id.dialog_rootrelative).setVisibility(View.GONE);
		}
	}

	@Override
	public void onDialogResult(int type, int result, Object object)
	{
		// Only popup type 29 is handled: result 0 opens the friend recruiting screen and result 1
		// posts a tweet.
		switch (type)
		{
			case 29:
				switch (result)
				{
					case 0:
						Intent facebookIntent = new Intent(getActivity(), RecruitFacebookFriendActivity.class);
						startActivity(facebookIntent);
						break;

					case 1:
						// post on Twitter.
						if (TwitterHelper.isTwitterInstalled(getActivity().getPackageManager()))
						{
							String text = getString(R.string.new_game_twitter_tweet_text, DaVinci.getUser().getUsername()) + " " + Statics.WEB_URL;
							TwitterHelper.postTwitter(this, text);
						} else
						{
							// When the Twitter app is missing, its store page is opened through a
							// market URI instead.
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("market://details?id=com.twitter.android"));
							getActivity().startActivity(intent);
						}
					default:
						break;
				}
		}
	}

	/**
	 * Used only when IAP was not yet connected. On success it continues with the same flow
	 * listener and request code as the direct path in handlePurchaseOfAvatarPack1, so both paths
	 * end in onActivityResult.
	 */
	IapConnectListener iapConnectListener = new IapConnectListener()
	{
		@Override
		public void iapConnectSucceeded()
		{
			Toolkit.Logd(tag, "IAP connect succeeded");
			// start flow for buying the avatar pack...
			IAP.getInstance(getActivity()).setIapFlowListener(iapFlowListener);
			IAP.getInstance(getActivity()).buyFeatureWithMoney(getActivity(), "quizcross_profile_pictures_halloween", 86753093);
		}

		@Override
		public void iapConnectFailed()
		{
			Toolkit.Loge(tag, "IAP connect failed");
			((BaseFragmentActivity) getActivity()).getPopupHandler().addPopup(new PopupDialogData(37));
		}

		@Override
		public void iapAlreadyConnected()
		{
			Toolkit.Logd(tag, "IAP Already connected");
		}
	};

	/**
	 * The grid is not unlocked from here: a failure clears the bought flag, and success only logs,
	 * because the unlock happens in onActivityResult.
	 */
	IapFlowListener iapFlowListener = new IapFlowListener()
	{
		@Override
		public void iapFLowStarted()
		{
			Toolkit.Logd(tag, "IAP started");
		}

		@Override
		public void iapFlowFailed(IabResult result)
		{
			Toolkit.Logd(tag, "IAP failed with result: " + result.getMessage());
			// mark the avatar pack as not bought.
			SharedSettings.setFeatureBought(getActivity(), "quizcross_profile_pictures_halloween", false);
		}

		@Override
		public void iapFlowSucceeded(Purchase purchase)
		{
			Toolkit.Logd(tag, "IAP succeeded at buying " + purchase.getSku() + " which was bought at " + purchase.getPurchaseTime());
		}
	};

	@Override
	public boolean runAnimation(int type)
	{
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Toolkit.Logd(tag, "AvatarFragment, onActivityResult, requestCode: " + requestCode + ", resultCode:" + resultCode);
		// The "twitter.invite" event is registered whatever the result code. Stars are added only
		// when the server answers with status "ok", and the amount comes from CommerceHelper's
		// award table.
		if (requestCode == 1000)
		{
			Toolkit.Logd(tag, "resultCode: " + resultCode);
			DaVinci.getExecutor().scheduleRequest(new RequestRegisterEvent("twitter.invite"), new RequestCallback<RegisterEvent>()
			{

				@Override
				public void received(DomainRequest<RegisterEvent> request, RegisterEvent response)
				{
					Toolkit.Logd(tag, "RegisterEvent response: " + response.getStatus());
					if (response.getStatus().equals("ok"))
					{
						// award stars to the user
						CommerceHelper.addStars(CommerceHelper.getAwardAmount(Wallet.Currency.STARS, "twitter.invite"));
					}
				}
			});

		} else if (requestCode == 86753093)
		{
			Toolkit.Logd(tag, "Correct request code for purchasing stats");
			IabHelper iabHelper = IAP.getInstance(getActivity()).getIabHelper();
			// Pass on the activity result to the helper for handling
			if (iabHelper != null && iabHelper.isSetupDone() && iabHelper.handleActivityResult(requestCode, resultCode, data))
			{
				if (resultCode == -1)
				{
					// result code of -1 means the purchase went well
					Toolkit.Logd(tag, "Result code for this purchase was -1, ALL GOOD !");
					SharedSettings.setFeatureBought(getActivity(), "quizcross_profile_pictures_halloween", true);
					// open up for picking avatars.
					makeAvatarsClickable(mainView);
					// make pop-up disappear.
					mainView.findViewById(R.id.dialog_rootrelative).setVisibility(View.GONE);
				}
			} else
			{
				Log.d(tag, "onActivityResult handled by IABUtil.");
			}
		} else
		{
			Toolkit.Logd(tag, "called super");
			// Every other request code goes to the base fragment.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * This method is fired when the user pushes on the store buy button
	 * 
	 * 1. Checks if the user is online. 2. If IAP is not connected yet, it connects first and the purchase starts once the connection
	 * succeeded, otherwise the purchase starts right away. 3. When offline an error dialog is displayed.
	 * 
	 */
	private void handlePurchaseOfAvatarPack1()
	{
		// Going offline stops the purchase before IAP is touched, and popup 36 is shown instead.
		if (Toolkit.isOnline(getActivity()))
		{
			if (!IAP.getInstance(getActivity()).isConnected())
			{
				IAP.getInstance(getActivity()).setIapConnectListener(iapConnectListener);
				IAP.getInstance(getActivity()).iapConnect();
			} else
			{
				IAP.getInstance(getActivity()).setIapFlowListener(iapFlowListener);
				IAP.getInstance(getActivity()).buyFeatureWithMoney(getActivity(), "quizcross_profile_pictures_halloween", 86753093);
			}
		} else
		{
			((BaseFragmentActivity) getActivity()).getPopupHandler().addPopup(new PopupDialogData(36));
		}
	}
}

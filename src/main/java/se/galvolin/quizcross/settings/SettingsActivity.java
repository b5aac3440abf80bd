/*
 * Builds the settings screen and keeps its changing parts current. myOnCreate wires the account
 * row, two checkboxes bound to SharedSettings flags, the star info popup and the custom fonts, and
 * it runs once. myOnResume rebuilds what can change while the screen is away: the premium row, the
 * language label and the star counter. It also queues a popup. onRequestWallet rewrites both star
 * texts from CommerceHelper.getStars(), so a wallet event that arrives while the screen is open
 * updates the counts without a resume.
 */
package se.galvolin.quizcross.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;

import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.connector.requests.quizcross.RequestWallet;
import se.galvolin.davinci.event.EventListener;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.commerce.CommerceHelper;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.popups.objects.PopupDialogData;
import se.galvolin.quizcross.settings.notifications.NotificationActivity;
import se.galvolin.quizcross.settings.premium.PremiumActivity;
import se.galvolin.quizcross.settings.shared.SharedSettings;
import se.galvolin.quizcross.views.CustomScrollView;

public class SettingsActivity extends BaseFragmentActivity {

	@Override
	protected void myOnCreate(Bundle icicle) {
		super.myOnCreate(icicle);
		
		setContentView(R.layout.activity_settings);

		setupActionBarTitle();

		// Set account stuff up
		TextView tv = (TextView) findViewById(R.id.preference_loggedinas);
		LinearLayout holder = (LinearLayout) findViewById(R.id.preference_accountsettings);
		
		// The current username from DaVinci.getUser() fills the resource's format argument.
		tv.setText(getString(R.string.currently_logged_in_as_, DaVinci.getUser().getUsername()));

		holder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingsActivity.this, SettingsAccountActivity.class));
			}
		});

		CheckBox soundBox = (CheckBox) findViewById(R.id.preference_sound);
		// The saved value is applied before the listener is attached, so this setChecked call does
		// not write the value back through the listener.
		soundBox.setChecked(SharedSettings.soundEnabled.get());
		soundBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedSettings.soundEnabled.set(isChecked);
			}
		});

		CheckBox animationBox = (CheckBox) findViewById(R.id.preference_animations);
		animationBox.setChecked(SharedSettings.animationsEnabled.get());
		animationBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedSettings.animationsEnabled.set(isChecked);
			}
		});

		// add click listener for getting both diamond and star info dialog box
		RelativeLayout holderForStast = (RelativeLayout) findViewById(R.id.rl_preference_starpoints);
		holderForStast.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap queues the same popup id that myOnResume queues, but with the force flag
				// set.
				PopupDialogData data = new PopupDialogData(27);
				data.setForceShow(true);
				getPopupHandler().addPopup(data);
			}
		});

		// star text
		TextView starCountText = (TextView) findViewById(R.id.tv_preferences_main_star_counter);
		// Only the typeface is set here, because myOnResume runs after creation and writes the
		// counter text.
		starCountText.setTypeface(getTypeFace());

		// bottom sub text
		TextView starCountText1 = (TextView) findViewById(R.id.tv_preferences_sub_star_counter);
		starCountText1.setTypeface(getTypeFace());
		// CommerceHelper.getStars() returns a long (see Long.toString below), so the resource's
		// format specifier must accept a long.
		starCountText1.setText(String.format(
				getResources().getString(R.string.stars_collected),
				CommerceHelper.getStars()));

		// Set custom fonts
		CustomScrollView scroll = (CustomScrollView) findViewById(R.id.preference_rootscroll);
		fixBackgroundRepeat(scroll);
		LinearLayout root = (LinearLayout) findViewById(R.id.preference_rootlinear);
		// Passing the parent of the root linear layout applies the fonts to that container's whole
		// subtree, not only to the inner list.
		changeFonts((ViewGroup) root.getParent());
	}
	
	@Override
	protected void myOnResume() {
		super.myOnResume();
		
		FlurryAgent.logEvent("View/Settings");

		// The view lookups and listeners run again on every resume, and each setOnClickListener
		// replaces the previous one.
		LinearLayout holderForUpgrade = (LinearLayout) findViewById(R.id.preference_upgrade);
		RelativeLayout holderForAbout = (RelativeLayout) findViewById(R.id.preference_about);
		holderForAbout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
			}
		});
		
		
		// When the feature is not bought, the upgrade row opens PremiumActivity. When it is
		// bought, the upgrade row is hidden and the about row is restyled as the last item of the
		// list.
		if (!SharedSettings.getFeatureBought(this, "adfree_and_stats")) {
			holderForUpgrade.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startActivity(new Intent(SettingsActivity.this, PremiumActivity.class));
				}
			});
		}
		
		else {
			float scale = getResources().getDisplayMetrics().density;
			// This converts 60dp to pixels with rounding. For example, density 1.5 gives
			// 60*1.5+0.5 = 90.5, which truncates to 90, and density 1.33 gives 80.3, which
			// truncates to 80.
			int pixels = (int) (60 * scale + 0.5f);
			holderForAbout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pixels));
			holderForAbout.setBackgroundDrawable(getResources().getDrawable(R.drawable.listitem_bg_bottom));
			holderForUpgrade.setVisibility(View.GONE);
		}
		
		TextView languageText = (TextView) findViewById(R.id.preference_language);
		// The saved Language gives a string resource id whose text is inserted into the label's
		// format.
		languageText.setText(getString(R.string.settings_option_language_current, getString(SharedSettings.getLanguage(getApplicationContext()).getResCode())));
		
		// set star count text
		TextView starCountText = (TextView) findViewById(R.id.tv_preferences_main_star_counter);
		starCountText.setTypeface(getTypeFace());
		// For example, 12 stars shows as "12 x".
		starCountText.setText(Long.toString(CommerceHelper.getStars()) + " x");
		
		// The popup is queued on every resume without the force flag, unlike the tap handler in
		// myOnCreate.
		getPopupHandler().addPopup(new PopupDialogData(27));

	}


	/**
	 * Setup custom action bar title
	 */
	private void setupActionBarTitle() {
		ActionBar ab = getSupportActionBar();
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		ab.setDisplayHomeAsUpEnabled(true);

		// The view is inflated with no parent, and the default title is turned off below, so this
		// TextView takes the title's place.
		TextView customView = (TextView) LayoutInflater.from(this).inflate(R.layout.ab_textview, null);
		customView.setText(getString(R.string.settings));
		customView.setTypeface(getTypeFace());
		ab.setDisplayShowTitleEnabled(false);
		ab.setCustomView(customView);
		ab.setDisplayShowCustomEnabled(true);

	}

	/**
	 * Has the public View-argument signature that layout onClick attributes require.
	 */
	public void onNotificationClick(View v) {
		startActivity(new Intent(this, NotificationActivity.class));
	}
	
	public void onLanguageClick(View v) {
		startActivity(new Intent(this, SettingsLanguageSelectionActivity.class));
	}
	
	
	/**
	 * Runs on each RequestWallet event and repeats the counter setup from myOnCreate and
	 * myOnResume, so both star texts follow the wallet.
	 */
	@EventListener
	public void onRequestWallet(RequestWallet event){
		// set star count text
		TextView starCountText = (TextView) findViewById(R.id.tv_preferences_main_star_counter);
		starCountText.setTypeface(getTypeFace());
		starCountText.setText(Long.toString(CommerceHelper.getStars()) + " x");
		
		// bottom sub text
		TextView starCountText1 = (TextView) findViewById(R.id.tv_preferences_sub_star_counter);
		starCountText1.setTypeface(getTypeFace());
		starCountText1.setText(String.format(
				getResources().getString(R.string.stars_collected),
				CommerceHelper.getStars()));
	}


}

/*
 * Lets the user pick a profile picture from three tabs of avatars. Each tab is an AvatarFragment
 * told which set to show through the "set" argument, "0", "1" or "2". The ViewPager is built in
 * code and given a fixed id, and TabsAdapter ties the action bar tabs to its pages. Results for
 * one request code are handed by hand to the fragment on the third tab, which is found by a tag
 * formed from the pager id and page index.
 */
package se.galvolin.quizcross.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;

import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.BaseFragment;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.core.adapters.TabsAdapter;
import se.galvolin.quizcross.settings.fragments.AvatarFragment;
import se.galvolin.quizcross.util.Toolkit;

public class SettingsAccountAvatarPickerActivity extends
		BaseFragmentActivity {

	private ViewPager mViewPager;
	private TabsAdapter mTabsAdapter;
	private ActionBar ab;
	private String tag = "SettingsAccountAvatarPickerActivity";

	@Override
	protected void myOnCreate(Bundle icicle) {
		super.myOnCreate(icicle);

		// A pager
		mViewPager = new ViewPager(this);

		// A fixed id is needed because the tags built by makeFragmentName include the pager's id.
		mViewPager.setId(R.id.tabhost_fragmentcontainer);
		setContentView(mViewPager);
		// Must run before the tabs are added, because it assigns ab, which each addTab call below
		// uses, and sets tabs navigation mode.
		setupActionBarTitle();
		mTabsAdapter = new TabsAdapter(this, mViewPager);
		mTabsAdapter.setOnTabItemSelectedListener(new TabsAdapter.OnTabItemSelectedListener() {
			
			@Override
			public void onTabItemSelected(int i) {
				try {
					// Rebuilds the options menu on each tab change; a NullPointerException here is
					// only logged, so switching tabs does not crash.
					supportInvalidateOptionsMenu();
				} catch (NullPointerException e) { 
					e.printStackTrace();
				}						
			}
		});
		Bundle args = new Bundle();
		// The 0-index will be male profile pictures 
		args.putString("set", "0");
		mTabsAdapter.addTab(	
				ab.newTab().setText(getText(R.string.male_profile_pictures)),
				AvatarFragment.class, args);
		
		Bundle args2 = new Bundle();
		// The 1-index will be female profile pictures 
		args2.putString("set", "1");
		mTabsAdapter.addTab(	
				ab.newTab().setText(getText(R.string.female_profile_pictures)),
				AvatarFragment.class, args2);
		
		Bundle args3 = new Bundle();
		// The 2-index will be halloween profile pictures 
		args3.putString("set", "2");
		mTabsAdapter.addTab(	
				ab.newTab().setText(getText(R.string.halloween)),
				AvatarFragment.class, args3);
	}
	
	@Override
	protected void myOnResume() {
		super.myOnResume();
		FlurryAgent.logEvent("View/SelectAvatar");
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Toolkit.Logw(tag, "*************************************************************** onDestroy, clearing stuff");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Toolkit.Logd(tag, "At the onActivityResult at the SettingsAccountAvatarPickerActivity. I will forward it to the correct fragment (requestCode:" + requestCode
				+ ", resultCode: " + resultCode + ")");
		// Only this request code is routed, and only to the page at index 2, the third tab. If
		// that fragment is not found, the result is dropped, while other codes take the normal
		// path.
		if (requestCode == 86753093) {
			BaseFragment sf = (BaseFragment)getFragmentFromViewpager(mViewPager, 2);
			if (sf != null) {
				sf.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}		
	}

	private void setupActionBarTitle() {

		ab = getSupportActionBar();
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		ab.setDisplayHomeAsUpEnabled(true);

		final TextView customView = (TextView) LayoutInflater.from(this).inflate(R.layout.ab_textview, null);
		customView.setText(getString(R.string.select_profile_picture));
		customView.setTypeface(getTypeFace());
		
		ab.setDisplayShowTitleEnabled(false);
		ab.setCustomView(customView);
		ab.setDisplayShowCustomEnabled(true);
	}

	/**
	 * Returns null when the fragment manager holds no fragment with that tag, for example a page
	 * not yet instantiated.
	 */
	public Fragment getFragmentFromViewpager(ViewPager container, int index) {
		String name = makeFragmentName(container.getId(), index);
		return getSupportFragmentManager().findFragmentByTag(name);
	}
	
	/**
	 * Rebuilds the tag form that FragmentPagerAdapter gives the fragments it adds, so lookup only
	 * matches if the pager's adapter tags pages that way.
	 */
	private static String makeFragmentName(int viewId, int index) {
		return "android:switcher:" + viewId + ":" + index;
	}
	
}

/*
 * Shows two action bar tabs over a ViewPager: a friends page at position 0 and a Facebook friends
 * page at position 1. A TabsAdapter binds each tab to its fragment class. Two listeners keep the
 * selected tab and the visible page in step in both directions. Activity results are passed on to
 * the page-1 fragment, which is found by its pager tag. Back first returns to page 0 and only
 * leaves the activity from there.
 */
package se.galvolin.quizcross.friends;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.core.adapters.TabsAdapter;
import se.galvolin.quizcross.core.statics.Statics;
import se.galvolin.quizcross.friends.fragments.FriendsFragment;
import se.galvolin.quizcross.social.facebook.fragments.FaceBookFriendsListFragment;

public class FriendsListActivityTabs extends BaseFragmentActivity {
	private ViewPager mViewPager;
	private ActionBar ab;

	/**
	 * Order matters: the layout must be set before setUpTabs looks up the pager, and
	 * setUpTitleAndActionBar assigns ab, which setUpTabs uses to create the tabs.
	 */
	@Override
	protected void myOnCreate(Bundle icicle) {
		super.myOnCreate(icicle);
		setContentView(R.layout.activity_friends_list_tabs);
		setUpTitleAndActionBar();
		setUpTabs();
	}

	@Override
	protected void myOnDestroy() {
		super.myOnDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Facebook friends list is the second page
		Fragment f = getFragmentFromViewpager(mViewPager, 1);
		if (f != null) {
			f.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void setUpTitleAndActionBar() {
		ab = this.getSupportActionBar();
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		ab.setDisplayHomeAsUpEnabled(true);
		// The inflated TextView replaces the default title so it can use the activity's custom
		// typeface.
		TextView title = (TextView) LayoutInflater.from(this).inflate(R.layout.ab_textview, null);
		title.setText(getString(R.string.game_mode_title_friends));
		title.setTypeface(getTypeFace());
		ab.setDisplayShowTitleEnabled(false);
		ab.setCustomView(title);
		ab.setDisplayShowCustomEnabled(true);
	}

	public void setUpTabs() {
		mViewPager = (ViewPager) findViewById(R.id.friends_tabhost_fragmentcontainer);
		// The support ViewPager raises limits below 1 to 1, so a neighbouring page is still kept
		// alive.
		mViewPager.setOffscreenPageLimit(0);
		TabsAdapter mTabsAdapter = new TabsAdapter(this, mViewPager);

		ActionBar.Tab tab2 = ab.newTab();
		ActionBar.Tab tab3 = ab.newTab();
		tab2.setText(getString(R.string.game_mode_title_friends));
		tab3.setText(getString(R.string.game_mode_title_facebook));
		// b stays null unless the launching intent's extras hold a game mode of 0 or more. In that
		// case both fragments get the same bundle with the mode and the chosen flag. The intent
		// must carry extras, because getExtras() is dereferenced directly.
		Bundle b = null;
		if (getIntent().getExtras().getInt(Statics.BUNDLE_GAME_MODE, -1) >= 0) {
			b = new Bundle();
			b.putInt(Statics.BUNDLE_GAME_MODE, getIntent().getExtras().getInt(Statics.BUNDLE_GAME_MODE));
			b.putBoolean(Statics.BUNDLE_GAME_MODE_CHOSEN, true);
		}
		mTabsAdapter.addTab(tab2, FriendsFragment.class, b);
		mTabsAdapter.addTab(tab3, FaceBookFriendsListFragment.class, b);		

		// Tab clicks move the pager, and page swipes select the matching tab, so neither can drift
		// from the other.
		mTabsAdapter.setOnTabItemSelectedListener(new TabsAdapter.OnTabItemSelectedListener() {
			public void onTabItemSelected(int tab) {
				mViewPager.setCurrentItem(tab);
			}
		});
		
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			public void onPageSelected(int position) {
				ab.setSelectedNavigationItem(position);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// From any page other than the first, back returns to page 0 instead of closing the
		// activity.
		if (mViewPager.getCurrentItem() != 0) {
			mViewPager.setCurrentItem(0);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Uses the tag format the support FragmentPagerAdapter gives its pages. For example, pager id
	 * 5 and position 1 give "android:switcher:5:1". Returns null if no attached fragment has that
	 * tag.
	 */
	public Fragment getFragmentFromViewpager(ViewPager container, int position) {
		return getSupportFragmentManager().findFragmentByTag("android:switcher:" + container.getId() + ":" + position);
	}
	public ViewPager getMainViewPager() {
		return mViewPager;
	}
}

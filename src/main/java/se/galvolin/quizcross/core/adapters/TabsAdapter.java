/*
 * Keeps a list of tab entries, each a fragment class plus its arguments, whose index is both the
 * pager page and the action bar tab position. addTab appends an entry, makes this adapter the
 * tab's listener and adds the tab, and getItem builds that page's fragment from the entry. Tab
 * selection moves the pager and tells an optional listener; page selection moves the tab. The
 * constructor installs the adapter on the pager.
 */
package se.galvolin.quizcross.core.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;

/**
 * Ties the action bar tabs of an activity to the pages of a ViewPager: page i is the fragment of
 * the i-th tab added, and selecting a tab or a page selects the other. The adapter sets itself on
 * the pager.
 */
public class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

	/**
	 * Receives the position each time onTabSelected runs for a tab that addTab added.
	 */
	public interface OnTabItemSelectedListener {
		void onTabItemSelected(int position);
	}

	/**
	 * Serves as the tab's tag. tabs.indexOf finds it again by identity, because TabInfo does not
	 * override equals.
	 */
	private static final class TabInfo {
		private final Class<?> clss;
		private final Bundle args;

		TabInfo(Class<?> clss, Bundle args) {
			this.clss = clss;
			this.args = args;
		}
	}

	private final Context context;
	private final ActionBar actionBar;
	private final ViewPager viewPager;
	/**
	 * List order is page order; no code here removes an entry.
	 */
	private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
	private OnTabItemSelectedListener onTabItemSelectedListener;

	public TabsAdapter(SherlockFragmentActivity activity, ViewPager pager) {
		super(activity.getSupportFragmentManager());
		context = activity;
		actionBar = activity.getSupportActionBar();
		viewPager = pager;
		// Registering as page listener is what moves the tab on a swipe. A later
		// setOnPageChangeListener on the pager replaces this listener, so the caller must then
		// select the tab itself, as MainActivity does.
		viewPager.setAdapter(this);
		viewPager.setOnPageChangeListener(this);
	}

	public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
		TabInfo info = new TabInfo(clss, args);
		tab.setTag(info);
		tab.setTabListener(this);
		// The entry is added before actionBar.addTab because adding the first tab can select it at
		// once, and onTabSelected must already be able to find it.
		tabs.add(info);
		actionBar.addTab(tab);
		// Tells the pager that the count grew, so the new page can be shown.
		notifyDataSetChanged();
	}

	public void setOnTabItemSelectedListener(OnTabItemSelectedListener listener) {
		this.onTabItemSelectedListener = listener;
	}

	@Override
	public int getCount() {
		return tabs.size();
	}

	@Override
	public Fragment getItem(int position) {
		// FragmentPagerAdapter asks for a fragment only when none exists yet for the position.
		// Fragment.instantiate uses the class's no-argument constructor and sets args, which may
		// be null.
		TabInfo info = tabs.get(position);
		return Fragment.instantiate(context, info.clss.getName(), info.args);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		int position = tabs.indexOf(tab.getTag());
		// A tag that addTab did not add gives -1 and is ignored.
		if (position < 0) {
			return;
		}
		// If the pager is already on that page nothing changes, so a selection that came from
		// onPageSelected does not bounce back.
		viewPager.setCurrentItem(position);
		if (onTabItemSelectedListener != null) {
			onTabItemSelectedListener.onTabItemSelected(position);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Mirrors a swipe onto the tabs. Reselecting the tab that is already current lands in
		// onTabReselected, which does nothing, so the two callbacks do not call each other in a
		// loop.
		actionBar.setSelectedNavigationItem(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}

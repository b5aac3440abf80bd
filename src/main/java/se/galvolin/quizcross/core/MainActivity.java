package se.galvolin.quizcross.core;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import se.galvolin.ad.AdHandler;
import se.galvolin.ad.exception.SessionNotOpen;
import se.galvolin.ad.generic.GenericBanner;
import se.galvolin.davinci.DaVinci;
import se.galvolin.quizcross.GCMIntentService;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.achievements.AchievementFragment;
import se.galvolin.quizcross.commerce.CommerceHelper;
import se.galvolin.quizcross.core.adapters.TabsAdapter;
import se.galvolin.quizcross.friends.fragments.FriendsFragment;
import se.galvolin.quizcross.game.fragments.GameListFragment;
import se.galvolin.quizcross.game.fragments.GameModeFragment;
import se.galvolin.quizcross.questions.SubmitQuestionActivity;
import se.galvolin.quizcross.settings.SettingsActivity;
import se.galvolin.quizcross.statistics.fragments.StatisticsFragment;
import se.galvolin.quizcross.toplist.ToplistFragment;

/**
 * The main screen: the main pages in a pager, each paired with an action bar tab (the game list is
 * page 0), the settings and question writing in the options menu, and a banner ad below.
 */
public class MainActivity extends BaseFragmentActivity {

	/** True while this screen is resumed. */
	public static boolean isVisible = false;
	/** Set elsewhere when the friends or statistics page is out of date; the next resume rebuilds it. */
	public static boolean updateFriendsGUI = false;
	public static boolean updateStatisticsGUI = false;

	private static final int PAGE_FRIENDS = 2;
	private static final int PAGE_STATISTICS = 3;

	private ViewPager mViewPager;
	private ActionBar ab;
	private GenericBanner banner;

	@Override
	protected void myOnCreate(Bundle icicle) {
		super.myOnCreate(icicle);
		setContentView(R.layout.activity_main);
		ab = getSupportActionBar();
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		mViewPager = (ViewPager) findViewById(R.id.main_pager);
		TabsAdapter tabsAdapter = new TabsAdapter(this, mViewPager);
		// The order of the addTab calls gives the page indexes.
		addTab(tabsAdapter, R.string.tab_games, GameListFragment.class);
		addTab(tabsAdapter, R.string.tab_new_game, GameModeFragment.class);
		addTab(tabsAdapter, R.string.game_mode_title_friends, FriendsFragment.class);
		addTab(tabsAdapter, R.string.stars_statistics_title, StatisticsFragment.class);
		addTab(tabsAdapter, R.string.ranking_title, ToplistFragment.class);
		addTab(tabsAdapter, R.string.tab_achievements, AchievementFragment.class);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			public void onPageSelected(int position) {
				ab.setSelectedNavigationItem(position);
				enterPage(position);
			}
		});
		// The splash reads them before the login, when there is no user yet
		CommerceHelper.readCommerceDetails();
	}

	private void addTab(TabsAdapter tabsAdapter, int title, Class<?> page) {
		ActionBar.Tab tab = ab.newTab();
		tab.setText(getString(title));
		tabsAdapter.addTab(tab, page, null);
	}

	@Override
	protected void myOnResume() {
		super.myOnResume();
		isVisible = true;
		GCMIntentService.clearNotifications(this);
		DaVinci.getRefreshCacheHandler().resume();
		CommerceHelper.updateWallet();
		if (updateFriendsGUI) {
			updateFriendsGUI = false;
			rebuildPage(PAGE_FRIENDS);
		}
		if (updateStatisticsGUI) {
			updateStatisticsGUI = false;
			rebuildPage(PAGE_STATISTICS);
		}
		showBanner();
		// Posted, so it runs once the pager has laid out its pages.
		mViewPager.post(new Runnable() {
			public void run() {
				enterPage(mViewPager.getCurrentItem());
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		isVisible = false;
		DaVinci.getRefreshCacheHandler().pause();
	}

	@Override
	protected void myOnDestroy() {
		super.myOnDestroy();
		if (banner != null) {
			banner.destroy();
		}
	}

	@Override
	protected void onReboot() {
		Intent intent = new Intent(getApplicationContext(), DispatchActivity.class);
		intent.putExtra("causedByReboot", true);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		} else if (item.getItemId() == R.id.menu_submit_question) {
			startActivity(new Intent(this, SubmitQuestionActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The pages start activities on this activity and read the results themselves: the result goes
	 * to the page shown, the one that started it (pages share request codes). Results of
	 * fragments' own requests (request code above 16 bits) the base class already delivers.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode >> 16) != 0) {
			return;
		}
		Fragment f = getPage(mViewPager.getCurrentItem());
		if (f != null) {
			f.onActivityResult(requestCode, resultCode, data);
		}
	}

	public ViewPager getMainViewPager() {
		return mViewPager;
	}

	private Fragment getPage(int position) {
		return getSupportFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + position);
	}

	private void enterPage(int position) {
		Fragment page = getPage(position);
		if (page instanceof BaseFragment && page.isAdded()) {
			((BaseFragment) page).onEntered();
		}
	}

	/** Builds the page's view again, which reads its data anew. */
	private void rebuildPage(int position) {
		Fragment page = getPage(position);
		if (page != null) {
			getSupportFragmentManager().beginTransaction().detach(page).attach(page).commit();
		}
	}

	private void showBanner() {
		if (banner != null) {
			return;
		}
		try {
			banner = AdHandler.getInstance().getAdSession().getBannerAd(this, "main");
		} catch (SessionNotOpen e) {
			// No ad config yet, or ads are disabled
			return;
		}
		if (banner != null) {
			((ViewGroup) findViewById(R.id.main_banner)).addView(banner.getView());
		}
	}
}

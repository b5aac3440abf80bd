/*
 * Builds a swipeable how-to-play pager. Its pages are created on demand from two parallel string
 * arrays, and a dot indicator is bound to the same pager.
 */
package se.galvolin.quizcross.game.sidebar;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.views.CirclePageIndicator;

/**
 * How to play: one page per entry of the string arrays tutorial_titles and tutorial_texts.
 */
public class TutorialActivity extends BaseFragmentActivity {

	/**
	 * titles sets the page count, and texts is read at the same index, so texts needs at least as
	 * many entries. For example, 5 titles give 5 pages and need texts[4].
	 */
	private String[] titles;
	private String[] texts;

	@Override
	protected void myOnCreate(Bundle icicle) {
		super.myOnCreate(icicle);
		setContentView(R.layout.activity_tutorial);
		titles = getResources().getStringArray(R.array.tutorial_titles);
		texts = getResources().getStringArray(R.array.tutorial_texts);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		TextView customView = (TextView) LayoutInflater.from(this).inflate(R.layout.ab_textview, null);
		customView.setText(R.string.sidebar_tutorial);
		customView.setTypeface(getTypeFace());
		ab.setDisplayShowTitleEnabled(false);
		ab.setCustomView(customView);
		ab.setDisplayShowCustomEnabled(true);

		ViewPager pager = (ViewPager) findViewById(R.id.tutorial_pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return titles.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// The key object that instantiateItem returns is the page view itself, so identity
				// is the test.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The page is inflated without attaching, because the adapter must add it to the
				// container itself below.
				ViewGroup page = (ViewGroup) LayoutInflater.from(TutorialActivity.this).inflate(R.layout.item_pager_tutorial, container, false);
				((TextView) page.findViewById(R.id.tutorial_title)).setText(titles[position]);
				((TextView) page.findViewById(R.id.tutorial_text)).setText(texts[position]);
				// Fonts are set per page because pages are built lazily, each time the pager needs
				// one.
				changeFonts(page);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// This removes a page the pager no longer keeps, undoing the addView in
				// instantiateItem.
				container.removeView((View) object);
			}
		});
		((CirclePageIndicator) findViewById(R.id.tutorial_dots)).setViewPager(pager);
		fixBackgroundRepeat(findViewById(R.id.tutorial_root));
	}
}

/*
 * Shows the player's win, draw and loss counts against each opponent in a one-section list. On
 * create, the list and its adapter are built while `stats` is still null, so the adapter starts in
 * its loading state. An opponent-statistics request is then scheduled, and its callback stores the
 * result in `stats`. `updateListOfStatistics` is the single place that turns `stats` into adapter
 * state, and both creation and the callback call it.
 */
package se.galvolin.quizcross.statistics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import java.util.List;

import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.RequestCallback;
import se.galvolin.davinci.connector.domains.OpponentStatsList;
import se.galvolin.davinci.connector.domains.OpponentStatsList.OpponentStats;
import se.galvolin.davinci.connector.requests.game.RequestOpponentStatsList;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.core.adapters.SeparatedListAdapter;
import se.galvolin.quizcross.statistics.adapters.OpponentsListAdapter;

public class GameStatisticsActivity extends BaseFragmentActivity {

	private OpponentsListAdapter statisticsAdapter;
	private SeparatedListAdapter adapter;

	private List<OpponentStats> stats;
	private ListView listview;

	@Override
	protected void myOnCreate(Bundle icicle) {
		super.myOnCreate(icicle);
		setContentView(R.layout.activity_game_statistics);
		setupActionBarTitle();

		listview = (ListView) findViewById(R.id.list_wdl);
		// `stats` has not been assigned yet, so the adapter is built with a null item list and
		// gets real items only through `setItems` later.
		statisticsAdapter = new OpponentsListAdapter(true, stats, this, R.layout.list_item_game_statistics);
		adapter = new SeparatedListAdapter(this);
		// The adapter is wrapped as the only section of a `SeparatedListAdapter`, which supplies
		// the header label above the rows.
		adapter.addSection(R.string.stats_label_game_statistics_wdl, false, false, statisticsAdapter);
		listview.setAdapter(adapter);
		// `stats` is still null here, so this call switches the adapter to loading until the
		// request answers.
		updateListOfStatistics();

		DaVinci.getExecutor().scheduleRequest(new RequestOpponentStatsList(0, 0), new RequestCallback<OpponentStatsList>() {
			@Override
                public void received(DomainRequest<OpponentStatsList> request, OpponentStatsList response) {
				// A null response leaves `stats` as it was (null on first load), so the list keeps
				// showing loading rather than an empty result.
				if (response != null)
					stats = response.getOpponentStatistics();
				updateListOfStatistics();
			}
		});
		BaseFragmentActivity.fixBackgroundRepeat(listview);
	}

	private void setupActionBarTitle() {
		ActionBar ab = getSupportActionBar();
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		ab.setDisplayHomeAsUpEnabled(true);

		// The inflated text view replaces the standard title, which is hidden two lines below so
		// the two titles never show at once.
		TextView customView = (TextView) LayoutInflater.from(this).inflate(R.layout.ab_textview, null);
		customView.setText(R.string.stats_label_game_statistics);
		customView.setTypeface(getTypeFace());

		ab.setDisplayShowTitleEnabled(false);
		ab.setCustomView(customView);
		ab.setDisplayShowCustomEnabled(true);
	}

	/**
	 * A null `stats` means "not loaded yet" and shows the loading state. Any non-null list, even
	 * an empty one, turns loading off and hands the list to the adapter.
	 */
	public void updateListOfStatistics() {
		if (stats == null) {
			statisticsAdapter.setLoading(true);
		} else {
			statisticsAdapter.setLoading(false);
			statisticsAdapter.setItems(stats);
		}
	}
}

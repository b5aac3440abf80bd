/*
 * Lists pending game invites from the cached REQUESTS game list in a one-section
 * SeparatedListAdapter. On resume it refreshes at once and then every 30 seconds, and onPause
 * stops that loop. Each refresh rebuilds requestList, keeping only games with an identifiable
 * opponent and a nonzero id, then hands the list to the InvitesAdapter. When the adapter reports
 * an invite removed, the removal listener takes that game out of the same list.
 */
package se.galvolin.quizcross.game;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;
import java.util.List;

import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.connector.GameListType;
import se.galvolin.davinci.connector.domains.GameList;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.connector.domains.quizcross.QuizGame;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.core.adapters.SeparatedListAdapter;
import se.galvolin.quizcross.game.adapters.InvitesAdapter;
import se.galvolin.quizcross.game.tools.GameHelper;
import se.galvolin.quizcross.util.Toolkit;

public class InvitesActivity extends BaseFragmentActivity {
    /**
     * Log tag passed to Toolkit.Logd.
     */
    private String tag = "InvitesActivity";

    /**
     * Shared with requestsAdapter through setItems. It is cleared and refilled on each refresh,
     * and entries are removed by the adapter's remove callback.
     */
    private List<QuizGame> requestList = new ArrayList<QuizGame>();
    
    private InvitesAdapter requestsAdapter;

	private SeparatedListAdapter adapter;

	private ListView listview;

	/**
	 * This Handler is bound to the thread that creates the activity, so the posted refresh runs
	 * there and may touch the list views.
	 */
	private final Handler handler = new Handler();

	protected void myOnCreate(Bundle icicle) {
		super.myOnCreate(icicle);
		setContentView(R.layout.activity_remove_invite);
		setupActionBarTitle();
		
		listview = (ListView) findViewById(R.id.remove_invite_listview);
		BaseFragmentActivity.fixBackgroundRepeat(listview);
		
		requestsAdapter = new InvitesAdapter(this, false,
				null, this, R.layout.list_item_remove_invite);
		adapter = new SeparatedListAdapter(this);
		// The adapter wraps a single section, 0, holding all invites.
		adapter.addSection(0, false, false, requestsAdapter);
		listview.setAdapter(adapter);
		requestsAdapter.setRemoveInvitesListener(new InvitesAdapter.RemoveInvitesListener() {
			public void removeEntry(QuizGame game) {
				Toolkit.Logd(tag, "Remove at requestsList");
				// List.remove matches by equals and removes only the first matching game.
				requestList.remove(game);
			}
		});
	}
	
	protected void myOnResume() {
		// Refresh the invites from the cache now and every 30 seconds
		handler.postDelayed(new Runnable() {
			public void run() {
				updateRequestsGames(DaVinci.getRefreshCacheHandler().getCachedGameList(GameListType.REQUESTS));
                handler.postDelayed(this, 30000);
            }
        }, 0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stop the periodic refresh; myOnResume starts it again.
		handler.removeCallbacksAndMessages(null);
	}

	private void setupActionBarTitle() {
		ActionBar ab = this.getSupportActionBar();
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		ab.setDisplayHomeAsUpEnabled(true);

		TextView title = (TextView) LayoutInflater.from(this).inflate(R.layout.ab_textview, null);
		title.setText(getString(R.string.invites));
		title.setTypeface(getTypeFace());

		ab.setDisplayShowTitleEnabled(false);
		ab.setCustomView(title);
		ab.setDisplayShowCustomEnabled(true);
	}

	@SuppressWarnings("unchecked")
	private void updateRequestsGames(GameList gl) {
		Toolkit.Logd(tag, "updateRequestsGames");
		if (gl != null) {
			requestList.clear();
			for(QuizGame game : (List<QuizGame>) (List) gl.getGames()) {
				User opponent = GameHelper.getOpponent(game);
				// A game is kept only if it has an opponent whose user id is not -1, that opponent
				// has a username or is a cached friend, and the game id is nonzero. For example,
				// an opponent with id 42, no username and no cached friend entry is skipped.
				if (opponent != null && opponent.getUserId() != -1 && (opponent.getUsername() != null || DaVinci.getCachedFriend(opponent.getUserId()) != null)&& game.getId() != 0) {
					Toolkit.Logd(tag, "Will add an invite for user " + opponent.getUsername());
					requestList.add(game);
				}
			}
			// The adapter is given the rebuilt list and told to redraw.
			requestsAdapter.setItems(requestList);
			requestsAdapter.notifyDataSetChanged();
		}
	}
}

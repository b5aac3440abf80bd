/*
 * Shows a ranking list with two tabs: friends, which is the default, and global. The
 * `friendSelected` flag records the active tab, and `updateGUI` reads it to fill the shared
 * `toplistAdapter`. On the friends tab it builds a sorted ranking from the friend list through
 * `loadFriendRanking`. On the global tab it uses the server ranking, kept in `lastWrapper` after
 * the first fetch. Request callbacks check `friendSelected` before writing to the adapter, so a
 * late response does not overwrite the other tab's rows. `myOnCreateView` must run before
 * `updateGUI`, because that is where `toplistAdapter` is created.
 */
package se.galvolin.quizcross.toplist;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import se.galvolin.davinci.Application;
import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.RequestCallback;
import se.galvolin.davinci.connector.domains.FriendList;
import se.galvolin.davinci.connector.domains.RankingWrapper;
import se.galvolin.davinci.connector.domains.RankingWrapper.RankUser;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.connector.requests.RequestRanking;
import se.galvolin.davinci.connector.requests.user.RequestFriendList;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.BaseFragment;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.core.adapters.SeparatedListAdapter;
import se.galvolin.quizcross.core.adapters.TiledListAdapter;
import se.galvolin.quizcross.friends.FriendViewActivity;
import se.galvolin.quizcross.popups.objects.PopupDialogData;
import se.galvolin.quizcross.views.AvatarView;

public class ToplistFragment extends BaseFragment {

	/**
	 * Holds the global ranking once a response arrives. Nothing here clears it, so later visits to
	 * the global tab reuse it without a new request.
	 */
	private RankingWrapper lastWrapper;

	private TiledListAdapter<RankUser> toplistAdapter;

	private SeparatedListAdapter adapter;

	/**
	 * Starts as true, so the first `updateGUI` call loads the friends ranking.
	 */
	private boolean friendSelected = true;

	private BaseFragmentActivity mBase;

    @Override
    @TargetApi(9)
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	mBase = (BaseFragmentActivity) getActivity();

        View v = inflater.inflate(R.layout.fragment_top_list, container, false);

        ListView list = (ListView) v.findViewById(R.id.listview);
        final TextView friendTab = (TextView) v.findViewById(R.id.toplist_friends);
        final TextView globalTab = (TextView) v.findViewById(R.id.toplist_global);

        BaseFragmentActivity.fixBackgroundRepeat(list);

		// `setOverScrollMode` exists only from API level 9. The runtime check protects older
		// devices, and `@TargetApi(9)` tells lint the call is guarded.
		if (Build.VERSION.SDK_INT >= 9) {
			list.setOverScrollMode(ListView.OVER_SCROLL_ALWAYS);
		}

        friendTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the tab that is already active does nothing, which avoids a needless
				// reload.
				if (!friendSelected) {
					friendSelected = true;
					friendTab.setBackgroundResource(R.drawable.rankingbutton_selected_left);
					globalTab.setBackgroundResource(R.drawable.rankingbutton_unselected_right);
					updateGUI();
				}
			}
        });

        globalTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (friendSelected) {
					friendSelected = false;
					friendTab.setBackgroundResource(R.drawable.rankingbutton_unselected_left);
					globalTab.setBackgroundResource(R.drawable.rankingbutton_selected_right);

					// With no cached global ranking, the request is sent here. Its callback stores
					// the response and refreshes the list.
					if (lastWrapper == null) {
						DaVinci.getExecutor().scheduleRequest(new RequestRanking(Application.QUIZCROSS), new RequestCallback<RankingWrapper>() {
							@Override
                                public void received(DomainRequest<RankingWrapper> request, RankingWrapper response) {
							    lastWrapper = response;
								updateGUI();
							}
						});
					}
					updateGUI();
				}
			}
        });

        // Create our ToplistAdapter
        toplistAdapter = new TiledListAdapter<RankUser>(true, null, mBase, R.layout.list_item_toplist) {
        	// Never reassigned, so every row gets a click listener.
        	boolean clickable = true;

            public boolean isClickable() {
				return clickable;
			}

			@Override
            public Object getViewHolder(View v) {
                ViewHolder holder = new ViewHolder();
                holder.number = (TextView) v.findViewById(R.id.toplist_item_count);
                holder.name = (TextView) v.findViewById(R.id.toplist_item_name);
                holder.ranking = (TextView) v.findViewById(R.id.toplist_item_ranking);
                holder.avatar = (AvatarView) v.findViewById(R.id.toplist_item_avatar);
                holder.number.setTypeface(activity.getTypeFace());
                holder.name.setTypeface(activity.getTypeFace());
                holder.ranking.setTypeface(activity.getTypeFace());
                return holder;
            }

            @Override
			public void populateView(View v, View clickView, int position, final RankUser item) {
                ViewHolder holder = (ViewHolder) v.getTag();
                // Positions are zero-based, so the row at position 0 shows "1". The number matches
                // rank only because the items arrive already in ranking order.
                holder.number.setText(String.valueOf(position+1));
                holder.name.setText(item.getUsername());
				// A ranking of 0 or below shows the "not ranked" label. For example, 0 shows the
				// label and 1500 shows "1500".
				if (item.getRanking().getRanking() <= 0) {
					holder.ranking.setText(getString(R.string.ranking_label_not_ranked));
				}
				else {
					holder.ranking.setText(String.valueOf(item.getRanking().getRanking()));
				}
                holder.avatar.loadUserAvatar(item, activity);
                holder.avatar.setVisibility(View.VISIBLE);

                if (isClickable()) {
	                // The listener goes on `clickView`, not on the whole row view `v`.
	                clickView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Tapping your own row opens nothing. The check compares the row's
							// user id with the logged-in user's id.
							if (item.getRanking().getUserId() != DaVinci.getUser().getUserId()) {
								Intent intent = new Intent(mBase, FriendViewActivity.class);
								intent.putExtra("user", item);
								mBase.startActivity(intent);
							}
						}
					});
                }
            }

            class ViewHolder {
                TextView number;
                TextView name;
                TextView ranking;
                AvatarView avatar;
            }
        };

      adapter = new SeparatedListAdapter(mBase);
      adapter.addSection(R.string.ranking_title, false, false, toplistAdapter);
      list.setAdapter(adapter);

      updateGUI();
      mBase.changeFonts((ViewGroup) v);
      return v;
    }

	public void updateGUI() {
		// Loading is cleared first. Only the global branch without cached data turns it back on
		// further down.
		toplistAdapter.setLoading(false);
		if (friendSelected) {
			// A non-null return value is used at once. The callback loads the friend ranking again
			// when the response arrives, but only if the friends tab is still active.
			FriendList friendList = DaVinci.getExecutor().scheduleCachedRequest(new RequestFriendList(), new RequestCallback<FriendList>() {
                public void received(DomainRequest<FriendList> request, FriendList response) {
					if (friendSelected) {
						loadFriendRanking(response.getUsers());
					}
				}
			});
			if (friendList != null) {
				loadFriendRanking(friendList.getUsers());
			}
		} else {
			if (lastWrapper != null) {
				// The ranking is copied into a new list, so the adapter never holds the wrapper's
				// own list.
				List<RankUser> tempItems = lastWrapper.getRankingWrapper();
				List<RankUser> items = new ArrayList<RankUser>();
				for (RankUser user : tempItems) {
					items.add(user);
				}
				toplistAdapter.setItems(items);
			}
			else {
				DaVinci.getExecutor().scheduleRequest(new RequestRanking(Application.QUIZCROSS), new RequestCallback<RankingWrapper>() {
					@Override
					public void received(DomainRequest<RankingWrapper> request, RankingWrapper response) {
						// The response is cached even if the user has since switched to friends.
						// It is shown only while the global tab is still active.
						lastWrapper = response;
						if (!friendSelected) {
							toplistAdapter.setLoading(false);
							List<RankUser> tempItems = lastWrapper.getRankingWrapper();
							List<RankUser> items = new ArrayList<RankUser>();
							for (RankUser user : tempItems) {
								items.add(user);
							}
							toplistAdapter.setItems(items);
						}
					}
				});
				// While waiting, the adapter shows loading with no items, so the friends rows do
				// not stay visible under the global tab.
				toplistAdapter.setLoading(true);
				toplistAdapter.setItems(null);
			}
		}
	}

	public void loadFriendRanking(List<User> friends) {
		// Sorts by ranking, highest first, then by user id, lowest first. For example, (1500, id
		// 3), (1200, id 7) and (1200, id 2) come out as 1500/3, 1200/2, 1200/7. An entry with the
		// same ranking and the same id as one already in the set is dropped as a duplicate.
		TreeSet<RankUser> friendRanking = new TreeSet<RankUser>(new Comparator<RankUser>() {
			@Override
			public int compare(RankUser lhs, RankUser rhs) {
				int result = Integer.valueOf(rhs.getRanking().getRanking()).compareTo(Integer.valueOf(lhs.getRanking().getRanking()));
				// Equal rankings must not collapse different users into one entry
				if (result == 0) {
					result = Long.valueOf(lhs.getRanking().getUserId()).compareTo(Long.valueOf(rhs.getRanking().getUserId()));
				}
				return result;
			}
		});
		for (User friend : friends) {
			// Only friends who have this app are ranked.
			if (friend.haveApplication(Application.QUIZCROSS)) {
				friendRanking.add(RankUser.userToRankUser(friend));
			}
		}
		// The current user is always added, so their own row appears among the friends.
		friendRanking.add(RankUser.userToRankUser(DaVinci.getUser()));
		// A `TreeSet` iterates in comparator order, so the list handed to the adapter is already
		// sorted for the row numbers.
		toplistAdapter.setItems(new ArrayList<RankUser>(friendRanking));
	}

	@Override
	public void onEntered() {
    	// Runs each time the fragment is entered: it logs a Flurry view event and queues a popup
    	// with the handler.
    	FlurryAgent.logEvent("View/Ranking");
		((BaseFragmentActivity)getActivity()).getPopupHandler().addPopup( new PopupDialogData(9));
    }
}

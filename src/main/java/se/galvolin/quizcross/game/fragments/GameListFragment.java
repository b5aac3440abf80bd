/*
 * Shows the player's games in a pull-to-refresh list split into sections for active games, games
 * waiting for the opponent, completed games and, when the server lists other games, cross
 * promotion. Contents come from the refresh cache when the view is built and on resume, and from
 * GameListRefreshEvent objects, which are routed by list type into three GameListAdapter
 * instances. Game request events move QuizGame entries between those adapters locally without
 * waiting for a refresh. Incoming invites are queued, filtered against a persisted list of at most
 * ten already answered game ids, and shown as popups whose answers return through onDialogResult,
 * which also handles rematches and star purchases. The adapters are created in myOnCreateView, and
 * onResume and several listeners use them without null checks, so view creation must come first.
 */
package se.galvolin.quizcross.game.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import se.galvolin.davinci.Application;
import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.cache.events.GameListRefreshEvent;
import se.galvolin.davinci.connector.ConnectorException;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.GameListType;
import se.galvolin.davinci.connector.RequestCallback;
import se.galvolin.davinci.connector.domains.Game;
import se.galvolin.davinci.connector.domains.GameList;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.connector.domains.Wallet;
import se.galvolin.davinci.connector.domains.quizcross.QuizGame;
import se.galvolin.davinci.connector.events.ScheduleRequestDoneEvent;
import se.galvolin.davinci.connector.requests.RequestGameList;
import se.galvolin.davinci.connector.requests.game.RequestAcceptGame;
import se.galvolin.davinci.connector.requests.game.RequestCreateGame;
import se.galvolin.davinci.connector.requests.game.RequestDeclineGame;
import se.galvolin.davinci.connector.requests.game.RequestMarkChatRead;
import se.galvolin.davinci.connector.requests.game.RequestRandomGame;
import se.galvolin.davinci.connector.requests.game.RequestResignGame;
import se.galvolin.davinci.connector.requests.quizcross.RequestPurchase;
import se.galvolin.davinci.connector.requests.quizcross.RequestQuizPlayRound;
import se.galvolin.davinci.connector.requests.quizcross.RequestWallet;
import se.galvolin.davinci.event.EventListener;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.commerce.CommerceHelper;
import se.galvolin.quizcross.core.BaseFragment;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.core.MainActivity;
import se.galvolin.quizcross.core.adapters.SeparatedListAdapter;
import se.galvolin.quizcross.core.statics.Statics;
import se.galvolin.quizcross.crosspromotion.CrossPromotionData;
import se.galvolin.quizcross.crosspromotion.adapters.CrossPromotionAdapter;
import se.galvolin.quizcross.events.FinishedGameEvent;
import se.galvolin.quizcross.game.adapters.GameListAdapter;
import se.galvolin.quizcross.game.tools.GameHelper;
import se.galvolin.quizcross.popups.IPopupListener;
import se.galvolin.quizcross.popups.objects.PopupDialogData;
import se.galvolin.quizcross.settings.shared.SharedSettings;
import se.galvolin.quizcross.social.facebook.tools.FacebookHelper;
import se.galvolin.quizcross.util.Toolkit;
import se.galvolin.quizcross.views.ptr.PullToRefreshBase;
import se.galvolin.quizcross.views.ptr.PullToRefreshListView;

/**
 * Implements IPopupListener so that every popup this fragment queues with itself as listener
 * reports its result to onDialogResult.
 */
public class GameListFragment extends BaseFragment implements IPopupListener {

	private static final String tag = "GameListFragment";

	/**
	 * Three adapters split the player's games by state; listeners move entries between their item
	 * lists directly, so each move must be followed by notifyDataSetChanged on both the source and
	 * the target adapter.
	 */
	private GameListAdapter activeGamesAdapter;
	private GameListAdapter waitingGamesAdapter;
	private GameListAdapter finishedGamesAdapter;
	/**
	 * Wraps the section adapters under headers; refreshableList displays it, and onResume and
	 * onGameMarkRead redraw through it.
	 */
	private SeparatedListAdapter adapter;
	/**
	 * Stays null when the server settings list no other games, and updateExternalInvites then
	 * discards the rows it computes.
	 */
	private CrossPromotionAdapter crossPromotionAdapter;
	private PullToRefreshListView refreshableList;

	/**
	 * Host activity cast in myOnCreateView; used as the context for adapters, dialogs, settings
	 * and the Facebook helper.
	 */
	private BaseFragmentActivity mBase = null;

	/**
	 * Invites waiting for an answer, kept unique by game id in updateInvites(GameList) and removed
	 * one at a time by rememberHandledInvite.
	 */
	private LinkedList<QuizGame> inviteList = new LinkedList<QuizGame>();
	/**
	 * Ids of invites the user already answered, loaded from SharedSettings in myOnCreateView and
	 * capped at ten, oldest dropped first; an invite whose id is here is never queued again.
	 */
	private LinkedList<Long> recentlyHandledInvites = new LinkedList<Long>();
	/**
	 * Pending game requests; replaced wholesale by updateRequestsGames, appended to by the random
	 * and create game listeners, passed to the waiting adapter as extras, and read by addRematch
	 * to avoid a second rematch prompt for the same opponent.
	 */
	private List<QuizGame> requestList = new ArrayList<QuizGame>();

	/**
	 * Posts delayed work to the looper of the thread that constructed the fragment.
	 */
	private final Handler handler = new Handler();
	/**
	 * Counts refresh events of the four handled list types, repeats included; onDialogResult shows
	 * the pull-to-refresh demo only when the count equals exactly 4. Example: one event each for
	 * GAMES, REQUESTS, FINISHEDGAMES and INVITES gives 4, while a fifth event of any of those
	 * types makes the check fail.
	 */
	private int updatedContect = 0;

	private View rootView;


	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Adds one fixed entry before the superclass writes its state, so the saved bundle is
		// never empty.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@TargetApi(9)
	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment returns the view and the framework attaches
		// it to the container.
		rootView = inflater.inflate(R.layout.fragment_game_list, container, false);

		refreshableList = (PullToRefreshListView) rootView.findViewById(R.id.listview);
		// Pulling the list starts a GetDataTask, which triggers a cache refresh and then ends the
		// refresh animation.
		refreshableList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				new GetDataTask().execute();
			}
		});

		BaseFragmentActivity.fixBackgroundRepeat(refreshableList);

		// setOverScrollMode exists only from API level 9; the version check and @TargetApi keep
		// older devices from calling it.
		if (Build.VERSION.SDK_INT >= 9) {
			refreshableList.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		}

		// mBase must be set before the adapters below, which receive it as their context.
		mBase = (BaseFragmentActivity) getActivity();

		// Adapters start without items; the cached lists below fill them or put them into loading
		// state.
		activeGamesAdapter = new GameListAdapter(GameListAdapter.GameListType.Active, false, null, mBase, this, R.layout.list_item_game_list_entry);
		waitingGamesAdapter = new GameListAdapter(GameListAdapter.GameListType.Waiting, true, null, mBase, this, R.layout.list_item_game_list_entry);
		finishedGamesAdapter = new GameListAdapter(GameListAdapter.GameListType.Finished, true, null, mBase, this, R.layout.list_item_game_list_entry);
		List<Integer> moreGames = DaVinci.getServerSettings().getAvailableMoreGames();
		// Each server-listed application id becomes a promotion row with a count of zero;
		// updateExternalInvites later rebuilds the rows with real counts.
		if(moreGames.size() > 0){
			ArrayList<CrossPromotionData> adapterGameList = new ArrayList<CrossPromotionData>();

			for (Integer i: moreGames) {
				adapterGameList.add(new CrossPromotionData(Application.getById(i), 0));
			}

			crossPromotionAdapter = new CrossPromotionAdapter(true, adapterGameList, mBase, R.layout.list_item_cross_promotion);
		} else {
			Toolkit.Logd("CrossPromotion", "Got no promotions...");
		}

		// Fills the sections from whatever the refresh cache already holds; a null cached list
		// leaves a section's items untouched and only switches it to loading.
		updateActiveAndWaiting((GameList) DaVinci.getRefreshCacheHandler().getCachedGameList(GameListType.GAMES));
		updateFinishedGames(DaVinci.getRefreshCacheHandler().getCachedGameList(GameListType.FINISHEDGAMES));
		updateRequestsGames(DaVinci.getRefreshCacheHandler().getCachedGameList(GameListType.REQUESTS));

		// External invites are requested fresh instead of read from the cache; the callback can
		// run after this method returns and then updates the promotion counts.
		DaVinci.getExecutor().scheduleRequest(new RequestGameList(GameListType.EXTERNALINVITES), new RequestCallback<GameList>() {
			@Override
			public void received(DomainRequest<GameList> request, GameList response) {
				updateExternalInvites(response);
			}
		});

		// Section order here is display order: active, waiting, completed, then promotion when
		// present. Only the completed section gets a click listener, which opens the remove-all
		// confirmation.
		adapter = new SeparatedListAdapter(mBase, true);
		adapter.addSection(R.string.active_games, true, false, activeGamesAdapter);
		adapter.addSection(R.string.waiting_for_opponent, false, false, waitingGamesAdapter);
		adapter.addSection(R.string.completed_games, false, true, finishedGamesAdapter, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRemovedFinishedGamesDialog(v);
			}
		});

		if (crossPromotionAdapter != null) {
			adapter.addSection(R.string.cross_promotion_more_games_by_mag, false, false, crossPromotionAdapter);
		}

		// Fills the existing handled-ids list from storage before the delayed runnable below can
		// queue any invite.
		SharedSettings.getHandledInvites(mBase, recentlyHandledInvites);

		refreshableList.setAdapter(adapter);

		// Cached invite popups are deferred by 500 ms, and the runnable returns early if the
		// fragment has lost its activity in the meantime.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getActivity() == null) {
					return;
				}
				// Show popups for the cached invites
				updateInvites((GameList) DaVinci.getRefreshCacheHandler().getCachedGameList(GameListType.INVITES));

			}
		}, 500);

		// Pull-to-refresh demo popup
		((BaseFragmentActivity) getActivity()).getPopupHandler().addPopup(new PopupDialogData(0, this));

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads all four cached lists on each resume so sections reflect refreshes that happened
		// while paused; unlike view creation, external invites come from the cache here.
		updateActiveAndWaiting((GameList) DaVinci.getRefreshCacheHandler().getCachedGameList(GameListType.GAMES));
		updateFinishedGames(DaVinci.getRefreshCacheHandler().getCachedGameList(GameListType.FINISHEDGAMES));
		updateRequestsGames(DaVinci.getRefreshCacheHandler().getCachedGameList(GameListType.REQUESTS));
		updateExternalInvites((GameList) DaVinci.getRefreshCacheHandler().getCachedGameList(GameListType.EXTERNALINVITES));
		// One redraw of the whole sectioned list after every adapter has been updated.
		adapter.notifyDataSetChanged();
	}

	@EventListener
	public void onGameMarkRead(RequestMarkChatRead request) {
		// Marking a chat read changes no list, so a redraw is enough.
		adapter.notifyDataSetChanged();
	}

	@EventListener
	public void onGameRefreshList(GameListRefreshEvent event) {
		// Ignores refresh events until all three adapters exist. Types other than the four below,
		// such as EXTERNALINVITES, fall through the switch and are neither counted nor handled.
		if(activeGamesAdapter != null && waitingGamesAdapter != null && finishedGamesAdapter != null) {
			GameList list = event.getGameList();
			if(list != null) {
				switch (list.getType()) {
					case GAMES:
						updatedContect ++;
						updateActiveAndWaiting((GameList) list);
						break;
					case REQUESTS:
						updatedContect ++;
						updateRequestsGames((GameList) list);
						break;
					case FINISHEDGAMES:
						updatedContect ++;
						updateFinishedGames((GameList) list);
						break;
					case INVITES:
						updatedContect ++;
						updateInvites((GameList) list);
						break;
				}
			}
		}
	}

	@EventListener
	public void onRequestPlayRound(RequestQuizPlayRound event) {
		// Same guard as onGameRefreshList: nothing happens before the adapters are created.
		if(activeGamesAdapter != null && waitingGamesAdapter != null && finishedGamesAdapter != null) {
			List<QuizGame> actives = activeGamesAdapter.getItems();
			List<QuizGame> waiting = waitingGamesAdapter.getItems();
			List<QuizGame> finished = finishedGamesAdapter.getItems();
			if(event != null) {
				Toolkit.Logw(tag, "Got an event at the listener for onRequestPlayRound for game with id : " + event.getRound().getGameId());
				Long gameId = event.getRound().getGameId();
				if(actives != null) {
					for(int i = 0; i < actives.size(); i++) {
						// Only games in the active list are looked at; a round for a game found
						// elsewhere changes nothing. Example: active [A, B, C] and a round for B
						// whose state becomes 1 leaves active as [A, C] with B first in waiting.
						// The break is needed because the list was just modified.
						if(actives.get(i).getId() == gameId) {
							QuizGame updatedGame = actives.get(i);

							// The game is updated in place from the round before the state check,
							// so the check sees the state after the round.
							GameHelper.updateGameFromRound(updatedGame, event.getRound());

							// State 1: still playing, now waiting for the opponent
							if(updatedGame.getState() == 1) {
								waiting.add(0, actives.remove(i));
							} else {
								finished.add(0, actives.remove(i));
							}
							// Update adapter after change
							activeGamesAdapter.notifyDataSetChanged();
							waitingGamesAdapter.notifyDataSetChanged();
							finishedGamesAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
			}
		}
	}

	@EventListener
	public void onRequestRandomGame(RequestRandomGame event) {
		// Only the id is copied into a placeholder game, which is appended to requestList before
		// the waiting adapter's extras are refreshed.
		if(event != null) {
			Toolkit.Logw(tag, "Got an event at the listener for onRequestRandomGame for game with id : " + event.getGame().getId());
			QuizGame game = new QuizGame();
			game.setId(event.getGame().getId());
			requestList.add(game);

			waitingGamesAdapter.updateWaitingExtras(requestList);
		}
	}

	@EventListener
	public void onRequestCreateGame(RequestCreateGame event) {
		if(event != null) {
			Toolkit.Logw(tag, "Got an event at the listener for onRequestCreateGame for game with id : " + event.getGame().getId() + " of type " + event.getGame().getType());
			// Copies id, opponent and type so the placeholder in the waiting section can show who
			// was invited and in which mode.
			QuizGame game = new QuizGame();
			game.setId(event.getGame().getId());
			game.setPlayer2User(event.getGame().getPlayer2User());
			game.setType(event.getGame().getType());
			requestList.add(game);

			waitingGamesAdapter.updateWaitingExtras(requestList);
		}
	}

	@EventListener
	public void onRequestDeclineGame(RequestDeclineGame event) {
		if(event != null) {
			Toolkit.Logw(tag, "Got an event at the listener for onRequestDeclineGame for game with id : " + event.getGame().getId() + " of type " + event.getGame().getType());

			// Refreshes the extras from requestList as it stands; no entry is removed here.
			if(waitingGamesAdapter != null && requestList != null) {
				waitingGamesAdapter.updateWaitingExtras(requestList);
			}
		}
	}

	@EventListener
	public void onRequestResignGame(RequestResignGame event){
		if(event != null) {
			Toolkit.Logw(tag, "Got an event at the listener for onRequestResignGame for game with id : " + event.getGame().getId() + " of type " + event.getGame().getType());
			// Looks in the active list first, then in waiting; the first game with the matching id
			// moves to the head of finished and the method returns. An id found in neither list
			// changes nothing.
			List<QuizGame> actives = activeGamesAdapter.getItems();
			List<QuizGame> waiting = waitingGamesAdapter.getItems();
			List<QuizGame> finished = finishedGamesAdapter.getItems();
			Long gameId = event.getGame().getId();
			if(actives != null) {
				for(int i = 0; i < actives.size(); i++) {
					if(actives.get(i).getId() == gameId) {
						finished.add(0, actives.remove(i));
						// Update adapter after change
						activeGamesAdapter.notifyDataSetChanged();
						finishedGamesAdapter.notifyDataSetChanged();
						return;
					}
				}

				// Not found in active, look in waiting
				for(int i = 0; i < waiting.size(); i++) {
					if(waiting.get(i).getId() == gameId) {
						// Got it, put in finished and get out

						finished.add(0, waiting.remove(i));
						// Update adapter after change
						waitingGamesAdapter.notifyDataSetChanged();
						finishedGamesAdapter.notifyDataSetChanged();
						return;
					}
				}
			}
		}
	}

	@EventListener
	public void onScheduleRequestDoneEvent(ScheduleRequestDoneEvent event){
		// A wallet request has been answered
		if (event.getPreviousEvent().getRequest() instanceof RequestWallet && event.getResponse() != null) {
			if (getActivity() != null && CommerceHelper.shouldShowStarPurchaseReached(getActivity())) {
				((BaseFragmentActivity)getActivity()).getPopupHandler().addPopup(new PopupDialogData(33, this));
			}
		}
	}

	private void updateActiveAndWaiting(GameList gameList) {
		if (gameList != null) {
			// The same full list is filtered twice by GameHelper, once into the active section and
			// once into the waiting section.
			activeGamesAdapter.setLoading(false);
			waitingGamesAdapter.setLoading(false);

			// Filter games so that active games are handled separately
			activeGamesAdapter.setItems(GameHelper.filterActiveGames(gameList.getGames()));
			waitingGamesAdapter.setItems(GameHelper.filterWaitingGames(gameList.getGames()));

			// Tags every game in the list; updateFinishedGames later reads SHOULD_POST_TO_FACEBOOK
			// back through pullToken before posting a win.
			for (Game game : gameList.getGames()) {
				DaVinci.putToken(game, "SHOW_REMATCH");
				DaVinci.putToken(game, "SHOULD_POST_TO_FACEBOOK");
			}
		} else {
			// A null list keeps the previous items and only shows loading.
			activeGamesAdapter.setLoading(true);
			waitingGamesAdapter.setLoading(true);
		}
	}

	private void updateRequestsGames(GameList gameList) {
		if (gameList != null) {
			// requestList now refers to the game list held by this GameList, so later appends from
			// the random and create listeners go into that list.
			requestList = (List<QuizGame>) gameList.getGames();
			waitingGamesAdapter.updateWaitingExtras((List) gameList.getGames());
		}
	}

	private void updateFinishedGames(GameList gameList) {
		if (gameList != null) {
			List<? extends Game> finishedGamesTemp = gameList.getGames();
			// Copies into a new list by casting each entry; an entry that is not a QuizGame throws
			// ClassCastException.
			List<QuizGame> finishedGames = new ArrayList<QuizGame>();

			for (Game game : finishedGamesTemp) {
				QuizGame qgame = (QuizGame) game;
				finishedGames.add(qgame);
			}

			finishedGamesAdapter.setItems(finishedGames);
			finishedGamesAdapter.setLoading(false);

			// The FINISHED_GAME token makes the event and achievement update run once per game;
			// games already carrying it are skipped on later refreshes.
			for (Game game : gameList.getGames()) {
				// Handle each finished game only once
				if (!DaVinci.hasToken(game, "FINISHED_GAME")) {
					// Post finished game event to rest of app
					DaVinci.getEventHandler().callEvent(new FinishedGameEvent((QuizGame) game));
					DaVinci.getAchievementManager().updateAchievements(QuizGame.class, (QuizGame) game);
					// Mark the game as handled
					DaVinci.putToken(game, "FINISHED_GAME");
				}

				//If the user won the game against someone and that user is a facebook user. Post to facebook
				if (DaVinci.pullToken(game, "SHOULD_POST_TO_FACEBOOK") && (GameHelper.getFinishedResult((QuizGame) game) == GameHelper.GameResult.ME || GameHelper.getFinishedResult((QuizGame) game) == GameHelper.GameResult.OPPONENT_RESIGN)) {
					// Do we have a facebook user?
					User opponent = GameHelper.getOpponent(game);
					// An opponent without a Facebook id gets no post.
					if (opponent.getFacebookId() != null) {
						Toolkit.Logd(tag, "Posting victory over: " + opponent.getUsername() + " with fbUserId " + opponent.getFacebookId());
						FacebookHelper.reportQuizWin(mBase.getApplicationContext(), opponent.getFacebookId(), opponent.getUserId());
					}
				}
			}
		} else {
			finishedGamesAdapter.setLoading(true);
		}
	}

	/**
	 * Adds new invites that are neither queued nor recently handled and shows them.
	 * Only processed while the main activity is visible.
	 */
	public void updateInvites(GameList list) {
		// A null list is ignored; when MainActivity is not visible the whole list is dropped
		// rather than queued, so those invites appear only on a later call.
		if(list != null) {

			if(MainActivity.isVisible) {

				// Each incoming game is checked against the queue, then against the handled ids.
				// Example: incoming ids 5, 6, 7 with 5 queued and 7 handled appends only 6.
				for(QuizGame game : (List<QuizGame>) (List) list.getGames()) {
					boolean found = false;

					for(QuizGame gameInList : inviteList) {
						if(game.getId() == gameInList.getId()) {
							found = true;
							break;
						}
					}

					if(!found) {
						if(recentlyHandledInvites != null) {
							for(Long gameId : recentlyHandledInvites) {
								if(game.getId() == gameId) {
									found = true;
									break;
								}
							}
						}
					}

					if(!found) {
						inviteList.add(game);
					}
				}

				// After merging, popups are requested for every queued invite, not only the ones
				// just added.
				updateInvites();
			} else {
				Toolkit.Loge(tag, "Main activity was NOT visible, so I will not process the updateInvites list");
			}
		}
	}

	/**
	 * Shows a popup for every queued invite
	 */
	private void updateInvites() {
		// Entries stay in the queue until rememberHandledInvite removes them after an answer.
		if(inviteList.size() > 0) {
			for(QuizGame game : inviteList) {
				addInvite(game);
			}
		}
	}

	private void updateExternalInvites(final GameList list) {
		Toolkit.Logd("CrossPromotion", "updateExternalInvites");
		// A null list is only logged; promotion rows keep their previous counts.
		if(list == null) {
			Toolkit.Logd(tag, "No external games...");
		} else {

			if(MainActivity.isVisible) {

				// Rebuilds the promotion rows, counting for each server-listed application id how
				// many external games carry it. Example: ids [3, 8] and games with application ids
				// 3, 3, 8 give counts 2 and 1.
				List<Integer> moreGames = DaVinci.getServerSettings().getAvailableMoreGames();
				if(moreGames.size() > 0){
					ArrayList<CrossPromotionData> adapterGameList = new ArrayList<CrossPromotionData>();

					for (Integer i: moreGames) {
						// Check number of external games in list
						int numGames = 0;
						for(QuizGame game : (List<QuizGame>) (List) list.getGames()) {
							if(game.getApplicationId() == i) {
								numGames ++;
							}
						}
						adapterGameList.add(new CrossPromotionData(Application.getById(i), numGames));
					}

					if(crossPromotionAdapter != null) {
						crossPromotionAdapter.setItems(adapterGameList);
					}
				} else {
					Toolkit.Logd("CrossPromotion", "Got no promotions...");
				}
			} else {
				Toolkit.Loge(tag, "Main activity was NOT visible, so I will not process the updateExternalInvites list");
			}
		}
	}

	public void rememberHandledInvite(QuizGame game) {
		// Appends the id, drops the oldest once there are more than ten, then persists. Example:
		// ten stored ids plus one gives eleven, the first is removed, ten are saved.
		if(recentlyHandledInvites != null) {
			// Check that we store a maximum of 10 games in the list
			recentlyHandledInvites.add(game.getId());
			if (recentlyHandledInvites.size() > 10) {
				recentlyHandledInvites.removeFirst();
			}
			SharedSettings.setHandledInvites(mBase, recentlyHandledInvites);
		}

		// Removes at most the first queued game with the same id; breaking right after the removal
		// keeps the loop from continuing over the modified list, which would throw
		// ConcurrentModificationException.
		for(QuizGame item : inviteList) {
			if(item.getId() == game.getId()) {
				inviteList.remove(item);
				break;
			}
		}
	}

	public void showRemovedFinishedGamesDialog(View v) {
		// Ask if the user is sure
		AlertDialog.Builder alertDialog;
		alertDialog = new AlertDialog.Builder(mBase);
		alertDialog.setTitle(mBase.getString(R.string.are_you_sure_you_want_to_remove_all_completed_games));

		alertDialog.setPositiveButton(mBase.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Stores the current time as the finished-games timestamp for the current user,
				// then re-applies the adapter's items.
				SharedSettings.finishedGamesTimestamp.set(DaVinci.getUser(), System.currentTimeMillis());

				finishedGamesAdapter.setItems(finishedGamesAdapter.getItems());
			}
		});

		alertDialog.setNegativeButton(mBase.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
			}
		});

		alertDialog.show();
	}

	public void addInvite(Game game) {
		// Invites without an opponent get no popup.
		if (GameHelper.getOpponent(game) == null) {
			return;
		}

		// Check the modifier, get game info and set correct popup (17: invite)
		if (game.getType() == Statics.GAME_TYPE_BLITZ) {
			// Both branches build popup 17 from the opponent's username and a mode title, blitz
			// for GAME_TYPE_BLITZ and casual otherwise; the game is attached as data and returned
			// to onDialogResult.
			PopupDialogData dialogData = new PopupDialogData(17, this, new String[] {GameHelper.getOpponent(game).getUsername(), getString(R.string.game_mode_title_blitz)});
			dialogData.setData(game);
			dialogData.setId(game.getId());
			((BaseFragmentActivity)getActivity()).getPopupHandler().addPopup(dialogData);
		} else {
			PopupDialogData dialogData = new PopupDialogData(17, this, new String[] {GameHelper.getOpponent(game).getUsername(), getString(R.string.game_mode_title_casual)});
			dialogData.setData(game);
			dialogData.setId(game.getId());
			((BaseFragmentActivity)getActivity()).getPopupHandler().addPopup(dialogData);
		}
	}

	public void addRematch(Game game) {
		User gameOpponent = GameHelper.getOpponent(game);
		if (gameOpponent == null) {
			return;
		}

		// Does this user already exist in the request list?
		if (requestList != null) {
			for (Game gameIter : requestList) {
				User opponent = GameHelper.getOpponent(gameIter);
				if (opponent != null && opponent.getUserId() == gameOpponent.getUserId()) {
					return;
				}
			}
		}

		// 16: rematch popup
		if (game.getType() == Statics.GAME_TYPE_BLITZ) {
			// Unlike invite popups, rematch popups get the game as data but no popup id.
			PopupDialogData dialogData = new PopupDialogData(16, this, new String[] {GameHelper.getOpponent(game).getUsername(), getString(R.string.game_mode_title_blitz)});
			dialogData.setData(game);
			((BaseFragmentActivity)getActivity()).getPopupHandler().addPopup(dialogData);
		} else {
			PopupDialogData dialogData = new PopupDialogData(16, this, new String[] {GameHelper.getOpponent(game).getUsername(), getString(R.string.game_mode_title_casual)});
			dialogData.setData(game);
			((BaseFragmentActivity)getActivity()).getPopupHandler().addPopup(dialogData);
		}
	}

	/**
	 * @return always false, popups from this fragment are not animated
	 */
	@Override
	public boolean runAnimation(int popupId) {
		return false;
	}

	@Override
	public void onDialogResult(int popupId, int resultCode, Object data) {
		if (popupId == 17) {
			final QuizGame game = (QuizGame)data;
			// Accepting triggers a cache refresh once the server answers; declining (1) or
			// cancelling (-1) sends a decline without a callback. Both paths remember the invite
			// so it is not queued again; other result codes leave it queued.
			if (resultCode == 0) {	// Yes
				DaVinci.getExecutor().scheduleRequest(new RequestAcceptGame(game.getId()), new RequestCallback<Game>() {
					@Override
					public void received(DomainRequest<Game> request, Game response) {
						DaVinci.getRefreshCacheHandler().trigger(true);
				}});

				rememberHandledInvite(game);

			} else if(resultCode == 1 || resultCode == -1) {	// No or Cancel
				Toolkit.Logd("Popup", "Remembered");
				DaVinci.getExecutor().scheduleRequest(new RequestDeclineGame(game.getId()), null);

				rememberHandledInvite(game);
			}
		} else if (popupId == 16) {
			final QuizGame rematchGame = (QuizGame)data;
			if (resultCode == 0) {
				if (rematchGame != null) {
					// Creates a new game against the same opponent with the same game type.
					DaVinci.getExecutor().scheduleRequest(new RequestCreateGame(GameHelper.getOpponent(rematchGame).getUserId(), rematchGame.getType()), null);
				}
			}
		} else if (popupId == 0) {
			if (resultCode == 0) {
				// The demo appears only for result 0 of popup 0 and only when the refresh counter
				// is exactly 4.
				if(updatedContect == 4) {
					showUsageOfPullToRefresh();
				}
			}
		} else if(popupId == 33) {
			// Results 0, 1 and 2 buy three different products with stars; each success sets the
			// returned user, shows a popup with the price, subtracts the stars locally and records
			// the feature in SharedSettings, while a null response or connector exception shows
			// popup 28.
			Toolkit.Logd(tag, "resultCode: " + resultCode);
			if(resultCode == 0) {
				Toolkit.Logd(tag, "Buying opponentstats");
				DaVinci.getExecutor().scheduleRequest(new RequestPurchase(CommerceHelper.getProduct("opponentstats"), Wallet.Currency.STARS), new RequestCallback<User>() {
					// The price is read when the callback is created, at scheduling time, so the
					// amount shown and subtracted is the price when the purchase was sent.
					final long price = CommerceHelper.getProductPrice(Wallet.Currency.STARS, "opponentstats");
					@Override
					public void received(DomainRequest<User> request, User response) {
						if(response != null){
							DaVinci.setUser(response);
							Toolkit.Logd(tag, "Buying received");

							PopupDialogData data = new PopupDialogData(31, null, new String[]{Long.toString(price)});
							((BaseFragmentActivity)getActivity()).getPopupHandler().addPopup(data);
							CommerceHelper.removeStars(price);

							SharedSettings.setFeatureBought(getActivity(), "quizcross_opponent_stats", true);
						} else {
							PopupDialogData data = new PopupDialogData(28, null);
							((BaseFragmentActivity)getActivity()).getPopupHandler().addPopup(data);
						}
					}

					@Override
					public boolean onConnectorException(ConnectorException e) {
						PopupDialogData data = new PopupDialogData(28, null);
						((BaseFragmentActivity)getActivity()).getPopupHandler().addPopup(data);
						return false;
					}
				});
			} else if (resultCode == 1) {
				Toolkit.Logd(tag, "Buying avatarset1");
				DaVinci.getExecutor().scheduleRequest(new RequestPurchase(CommerceHelper.getProduct("avatarset1"), Wallet.Currency.STARS), new RequestCallback<User>() {
					// Read at scheduling time, like the price in the first purchase callback.
					final long price = CommerceHelper.getProductPrice(Wallet.Currency.STARS, "avatarset1");
					@Override
					public void received(DomainRequest<User> request, User response) {
						if(response != null){
							DaVinci.setUser(response);
							Toolkit.Logd(tag, "Buying received");

							PopupDialogData data = new PopupDialogData(32, null, new String[]{Long.toString(price)});
							((BaseFragmentActivity)getActivity()).getPopupHandler().addPopup(data);
							CommerceHelper.removeStars(price);

							SharedSettings.setFeatureBought(getActivity(), "quizcross_profile_pictures_halloween", true);
						} else {
							PopupDialogData data = new PopupDialogData(28, null);
							((BaseFragmentActivity)getActivity()).getPopupHandler().addPopup(data);
						}
					}

					@Override
					public boolean onConnectorException(ConnectorException e) {
						PopupDialogData data = new PopupDialogData(28, null);
						((BaseFragmentActivity)getActivity()).getPopupHandler().addPopup(data);
						return false;
					}
				});
			}  else if (resultCode == 2) {
				Toolkit.Logd(tag, "Buying stats");
				DaVinci.getExecutor().scheduleRequest(new RequestPurchase(CommerceHelper.getProduct("stats"), Wallet.Currency.STARS), new RequestCallback<User>() {
					// Read at scheduling time, like the prices in the other two purchase
					// callbacks.
					final long price = CommerceHelper.getProductPrice(Wallet.Currency.STARS, "stats");
					@Override
					public void received(DomainRequest<User> request, User response) {
						if(response != null){
							DaVinci.setUser(response);
							Toolkit.Logd(tag, "Buying received");

							PopupDialogData data = new PopupDialogData(30, null, new String[]{Long.toString(price)});
							((BaseFragmentActivity)getActivity()).getPopupHandler().addPopup(data);
							CommerceHelper.removeStars(price);

							SharedSettings.setFeatureBought(getActivity(), "quizcross_stats", true);
						} else {
							PopupDialogData data = new PopupDialogData(28, null);
							((BaseFragmentActivity)getActivity()).getPopupHandler().addPopup(data);
						}
					}

					@Override
					public boolean onConnectorException(ConnectorException e) {
						PopupDialogData data = new PopupDialogData(28, null);
						((BaseFragmentActivity)getActivity()).getPopupHandler().addPopup(data);
						return false;
					}
				});
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases each adapter that was created and removes this fragment's listeners from the
		// event handler.
		if(activeGamesAdapter != null)  {
			activeGamesAdapter.deinit();
		}
		if(waitingGamesAdapter != null) {
			waitingGamesAdapter.deinit();
		}
		if(finishedGamesAdapter != null) {
			finishedGamesAdapter.deinit();
		}
		DaVinci.getEventHandler().unRegisterListeners(this);
	}

	/**
	 * Starts the cache refresh on a worker thread, waits, and ends the pull animation on the main
	 * thread; it does not touch the list contents itself.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			DaVinci.getRefreshCacheHandler().trigger(true, new Runnable() {
				@Override
				public void run() {
					// Nothing to do when the refresh completes
				}
			});

			// Keep the refresh indicator visible for a moment
			try {
			    // An interrupt only ends the wait early.
			    Thread.sleep(1000L);
			} catch (InterruptedException e) {
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Call onRefreshComplete when the list has been refreshed.
			refreshableList.onRefreshComplete();
			// onPostExecute runs on the main thread, which the list view requires for
			// onRefreshComplete.
			super.onPostExecute(result);
		}
	}

	@Override
	public void onEntered() {
		// Logs a Flurry analytics event each time the fragment is entered.
		FlurryAgent.logEvent("View/Main");

		// The gotWallet check ensures that the server has replied to a wallet request
		if(CommerceHelper.gotWallet() && getActivity() != null) {
			// Before a wallet reply exists no popup is queued here; onScheduleRequestDoneEvent
			// covers a reply that arrives later.
			if (CommerceHelper.shouldShowStarPurchaseReached(getActivity())) {
				((BaseFragmentActivity)getActivity()).getPopupHandler().addPopup(new PopupDialogData(33, this));
			}
		}
	}

	/**
	 * Show a demo of PullToRefresh
	 */
	private void showUsageOfPullToRefresh() {
		// Once the stored flag is set, later calls only log. Otherwise, after one second, the list
		// plays its demo and a GetDataTask runs so the indicator closes as after a real pull; the
		// flag is stored only if the activity still exists.
		if(!SharedSettings.getHasShownPullToRefreshDemo(getActivity())) {
			// This local Handler shadows the field.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getActivity() == null) {
						return;
					}
					refreshableList.demo();
					new GetDataTask().execute();
					SharedSettings.setShownPullToRefreshDemo(getActivity(), true);
				}
			}, 1000);
		} else {
			Toolkit.Logd(tag, "Demo has already been shown");
		}
	}

}

/*
 * Shows one game's chat and sends new messages. showGame is the single entry point for game data:
 * it is fed by the cached game on create, by each refresh callback and by the reply to a sent
 * message. It replaces the game, redraws the list and clears my unread count when there is one.
 * The adapter holds no copy of the messages; it reads them from the current game on every call.
 */
package se.galvolin.quizcross.game.sidebar;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import java.util.List;

import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.cache.RefreshGameHandler;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.GameListType;
import se.galvolin.davinci.connector.RequestCallback;
import se.galvolin.davinci.connector.domains.Game;
import se.galvolin.davinci.connector.domains.quizcross.QuizGame;
import se.galvolin.davinci.connector.domains.quizcross.QuizGame.ChatMessage;
import se.galvolin.davinci.connector.requests.game.RequestMarkChatRead;
import se.galvolin.davinci.connector.requests.game.RequestSendChatMessage;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.game.tools.GameHelper;

/**
 * The chat of the game in the extra "gameID" (long). The game is read from the cache, then every
 * chatRefreshTime seconds while showing; my messages are on the right. Unread messages are marked
 * read at once in the cached game and its game list copies, then on the server.
 */
public class ChatActivity extends BaseFragmentActivity {

	/** True while the chat is in the foreground; push notifications for chat are skipped then. */
	public static boolean chatIsShowing = false;

	private long gameId;
	/**
	 * The last QuizGame shown, or null until one arrives. While it is null the adapter reports 0
	 * rows, so the empty view shows.
	 */
	private QuizGame game;
	private RefreshGameHandler refreshGameHandler;
	private ChatAdapter adapter;
	private EditText input;

	@Override
	protected void myOnCreate(Bundle icicle) {
		super.myOnCreate(icicle);
		setContentView(R.layout.activity_chat);
		// A missing extra gives -1, and the check below rejects that value as well as 0.
		gameId = getIntent().getLongExtra("gameID", -1);
		if (gameId < 1) {
			finish();
			// Returning here leaves refreshGameHandler null, which is why onPause tests it for
			// null.
			return;
		}

		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		TextView customView = (TextView) LayoutInflater.from(this).inflate(R.layout.ab_textview, null);
		customView.setText(R.string.sidebar_chat);
		customView.setTypeface(getTypeFace());
		ab.setDisplayShowTitleEnabled(false);
		ab.setCustomView(customView);
		ab.setDisplayShowCustomEnabled(true);

		input = (EditText) findViewById(R.id.chat_input);
		ListView list = (ListView) findViewById(R.id.chat_list);
		// The empty view also covers the time before any game has loaded.
		list.setEmptyView(findViewById(R.id.chat_empty));
		adapter = new ChatAdapter();
		list.setAdapter(adapter);
		fixBackgroundRepeat(findViewById(R.id.chat_root));

		refreshGameHandler = new RefreshGameHandler(gameId, DaVinci.getExecutor()) {
			@Override
			protected void received(Game response) {
				showGame(response);
			}
		};
		// The server setting is in seconds; with the long literal, a value of 10 becomes 10000 ms
		// without int overflow.
		refreshGameHandler.setInterval(DaVinci.getServerSettings().getChatRefreshTime() * 1000L);
		// A null or non-quiz cached value fails the instanceof test in showGame, so the list stays
		// empty until the first refresh.
		showGame(DaVinci.getCachedGame(gameId));
	}

	@Override
	protected void myOnResume() {
		super.myOnResume();
		chatIsShowing = true;
		// Polling runs only between resume and pause, matching chatIsShowing.
		refreshGameHandler.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		chatIsShowing = false;
		if (refreshGameHandler != null)
			refreshGameHandler.pause();
	}

	private void showGame(Game response) {
		// instanceof is false for null, so a null response keeps the game already shown.
		if (!(response instanceof QuizGame))
			return;
		game = (QuizGame) response;
		// This must follow the assignment, because the adapter reads the game field on each call.
		adapter.notifyDataSetChanged();
		// getUnreadChatString is non-null only when my count is above 0, so the clearing and the
		// server request happen only then.
		if (GameHelper.getUnreadChatString(game) != null) {
			clearUnread(game);
			// The same game may also sit in the cached lists of running and finished games; each
			// copy with this id gets my counter zeroed so those lists show no unread count either.
			for (GameListType type : new GameListType[] { GameListType.GAMES, GameListType.FINISHEDGAMES })
				for (Game g : DaVinci.getCachedGameList(type))
					if (g.getId() == gameId && g instanceof QuizGame)
						clearUnread((QuizGame) g);
			// The callback is null; the answer to the read mark is not used.
			DaVinci.getExecutor().scheduleRequest(new RequestMarkChatRead(gameId), null);
		}
	}

	private static void clearUnread(QuizGame g) {
		// A user who is not player 1, including when player 1 is unknown, has the player 2 counter
		// cleared.
		if (GameHelper.isPlayer1(g))
			g.setPlayer1UnreadChats(0);
		else
			g.setPlayer2UnreadChats(0);
	}

	public void sendMessage(View v) {
		// Input that is blank after trimming sends nothing and is left in the field.
		String message = input.getText().toString().trim();
		if (message.length() == 0)
			return;
		// The field is emptied before the server answers.
		input.setText("");
		DaVinci.getExecutor().scheduleRequest(new RequestSendChatMessage(gameId, message), new RequestCallback<Game>() {
			@Override
			public void received(DomainRequest<Game> request, Game response) {
				// The reply goes through showGame like a refresh, so the list shows the new
				// message and the unread check runs again.
				showGame(response);
			}
		});
	}

	private class ChatAdapter extends BaseAdapter {

		private List<ChatMessage> messages() {
			// This is read again on every call, so the adapter always follows the current game.
			return game == null ? null : game.getChatMessages();
		}

		@Override
		public int getCount() {
			return messages() == null ? 0 : messages().size();
		}

		@Override
		public ChatMessage getItem(int position) {
			return messages().get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids, so ids are not stable when the list changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// There is only one row layout, so any recycled view fits the LinearLayout cast.
			LinearLayout row = (LinearLayout) (convertView != null ? convertView
					: LayoutInflater.from(ChatActivity.this).inflate(R.layout.list_item_chat, parent, false));
			ChatMessage message = getItem(position);
			// My messages are right-aligned in blue; all others are left-aligned in red.
			boolean mine = message.getUserId() == DaVinci.getUser().getUserId();
			row.setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
			TextView text = (TextView) row.findViewById(R.id.chat_item_message);
			text.setText(message.getMessage());
			text.setTextColor(getResources().getColor(mine ? R.color.player_me_blue : R.color.player_opponent_red));
			text.setTypeface(getTypeFace());
			((TextView) row.findViewById(R.id.chat_item_time)).setText(DateUtils.formatDateTime(ChatActivity.this,
					message.getTimestamp(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH));
			return row;
		}
	}
}

package se.galvolin.quizcross;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

import se.galvolin.davinci.Application;
import se.galvolin.davinci.Platform;
import se.galvolin.davinci.cache.FileCache;
import se.galvolin.davinci.connector.APIConnector;
import se.galvolin.davinci.connector.Domain;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.GameListType;
import se.galvolin.davinci.connector.Session;
import se.galvolin.davinci.connector.domains.AchievementDomain;
import se.galvolin.davinci.connector.domains.Game;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.connector.domains.quizcross.Answer;
import se.galvolin.davinci.connector.domains.quizcross.QuizGame;
import se.galvolin.davinci.connector.domains.quizcross.QuizRound;
import se.galvolin.davinci.connector.requests.RequestGameList;
import se.galvolin.davinci.connector.requests.RequestListAchievements;
import se.galvolin.davinci.connector.requests.game.RequestAcceptGame;
import se.galvolin.davinci.connector.requests.game.RequestCreateGame;
import se.galvolin.davinci.connector.requests.game.RequestDeclineGame;
import se.galvolin.davinci.connector.requests.game.RequestReadGame;
import se.galvolin.davinci.connector.requests.quizcross.RequestQuizPlayRound;
import se.galvolin.davinci.connector.requests.user.RequestFriendList;
import se.galvolin.davinci.connector.requests.user.RequestLogin;
import se.galvolin.davinci.connector.requests.user.RequestRegister;
import se.galvolin.host.Phone;
import se.galvolin.quizcross.core.MainActivity;
import se.galvolin.quizcross.core.statics.Statics;

/** What the job tests do as people: players on other phones (the app's own client) and a hand on this phone's screens. */
public final class Hands {

	/** The test accounts' password. */
	public static final String PASSWORD = "secret1";

	private Hands() {
	}

	/** An account at the stand-in acting from another phone: the app's own client on a connector and session of its own. */
	public static final class Player {
		public final User user;
		private final APIConnector client;

		/** Registers the account; call before the phone launches. */
		public Player(String name) throws Exception {
			this(name, Application.QUIZCROSS, true);
		}

		/** One registered from this application's client, which it acts through. */
		public Player(String name, Application app) throws Exception {
			this(name, app, true);
		}

		private Player(String name, Application app, boolean register) throws Exception {
			client = new APIConnector(Phone.server().url(), app, new Session(0, app, null, Platform.ANDROID, "1.0", "en", false), "Other/1.0",
					new FileCache(app, new File(Phone.app().getCacheDir(), "other-" + name)));
			user = send(register ? new RequestRegister(name, name + "@example.org", PASSWORD, null) : new RequestLogin(name, PASSWORD, null));
			client.getSession().setUserId(user.getUserId());
			client.getSession().setSessionKey(user.getSession());
		}

		/** The account (registered already) signing in on another phone. */
		public static Player elsewhere(String name) throws Exception {
			return new Player(name, Application.QUIZCROSS, false);
		}

		public <T extends Domain> T send(DomainRequest<T> request) throws Exception {
			return client.request(request);
		}

		/** As sent this long ago (ms) by the stand-in's clock. */
		public <T extends Domain> T sendAgo(long ago, DomainRequest<T> request) throws Exception {
			Phone.server().clockShift = -ago;
			try {
				return send(request);
			} finally {
				Phone.server().clockShift = 0;
			}
		}

		public long id() {
			return user.getUserId();
		}

		/** This account is the phone's: auto-login stored as after a login. */
		public Player onThePhone() {
			Phone.storeAutologin(user.getUsername(), PASSWORD);
			return this;
		}

		/** This player opens the app on the phone: the screen the start ends on. */
		public Activity open() throws Exception {
			onThePhone();
			return Phone.launch();
		}

		/** Invites the other to a game of the type: its id. */
		public long invite(Player other, int type) throws Exception {
			return send(new RequestCreateGame(other.id(), type)).getId();
		}

		/** Invites the other, who accepts: a running game with this player first to move. */
		public long game(Player other, int type) throws Exception {
			long id = invite(other, type);
			other.send(new RequestAcceptGame(id));
			return id;
		}

		/** A casual game this player won against the other by the top row, with this many right on each of its three tiles. */
		public long won(Player other, int right) throws Exception {
			long id = game(other, Statics.GAME_TYPE_CASUAL);
			for (int tile = 0; tile < 3; tile++) {
				play(id, tile, right);
				if (tile < 2) {
					other.play(id, 3 + tile, 0);
				}
			}
			return id;
		}

		public QuizGame read(long gameId) throws Exception {
			return (QuizGame) send(new RequestReadGame(gameId));
		}

		/** Plays the tile, each answer right or wrong, as the question screen posts it: the game as it then stands. */
		public QuizGame play(long gameId, int tile, boolean... right) throws Exception {
			return (QuizGame) send(roundPlayed(read(gameId), tile, id(), right));
		}

		/** Plays the tile with this many of its three answers right (the first ones). */
		public QuizGame play(long gameId, int tile, int right) throws Exception {
			boolean[] answers = new boolean[3];
			Arrays.fill(answers, 0, right, true);
			return play(gameId, tile, answers);
		}

		public List<? extends Game> games(GameListType type) throws Exception {
			return send(new RequestGameList(type)).getGames();
		}

		/** The ids of the account's friends at the stand-in. */
		public List<Long> friends() throws Exception {
			List<Long> ids = new ArrayList<Long>();
			for (User u : send(new RequestFriendList()).getUsers()) {
				ids.add(u.getUserId());
			}
			return ids;
		}

		/** Takes back its random searches (the stand-in is shared: another test's search would be matched with them). */
		public void endSearches() throws Exception {
			for (Game game : games(GameListType.REQUESTS)) {
				if (game.getPlayer2User().getUserId() == -1) {
					send(new RequestDeclineGame(game.getId()));
				}
			}
		}

		/** Whether the stand-in holds the achievement completed. */
		public boolean completed(String achievement) throws Exception {
			for (AchievementDomain a : send(new RequestListAchievements()).getAchievements()) {
				if (a.getName().equals(achievement)) {
					return a.getUserAchievement().isCompleted();
				}
			}
			return false;
		}
	}

	/** The tile played by the player, each answer right or wrong, as the question screen posts it. */
	public static RequestQuizPlayRound roundPlayed(QuizGame game, int tile, long player, boolean... right) {
		QuizRound round = (QuizRound) game.getRounds().get(tile);
		List<Answer> answers = new ArrayList<Answer>();
		int score = 0;
		for (int i = 0; i < 3; i++) {
			int correct = round.getQuestions().get(i).getCorrectAnswer();
			Answer a = new Answer();
			a.setAnswer(right[i] ? correct : (correct + 1) % 4);
			a.setCorrect(right[i]);
			a.setAnsweredBy(player);
			answers.add(a);
			score += right[i] ? 1 : 0;
		}
		if (game.getPlayer1User().getUserId() == player) {
			round.setPlayer1Answers(answers);
			round.setPlayer1Score(score);
			round.setPlayer1Done(true);
		} else {
			round.setPlayer2Answers(answers);
			round.setPlayer2Score(score);
			round.setPlayer2Done(true);
		}
		return new RequestQuizPlayRound(round);
	}

	/** Stores the account's auto-login and launches to the main screen, its first-use hint answered. */
	public static MainActivity signedIn(String name) throws Exception {
		Phone.storeAutologin(name, PASSWORD);
		return launch();
	}

	/** Launches to the main screen and answers the first-use hint of the game list. */
	public static MainActivity launch() throws Exception {
		MainActivity main = (MainActivity) Phone.launch();
		tap(main, "OK");
		return main;
	}

	/** Shows a main page (0 games ... 5 achievements). */
	public static MainActivity page(MainActivity main, int page) throws Exception {
		main.getMainViewPager().setCurrentItem(page, false);
		Phone.follow();
		return main;
	}

	/** Taps the view and follows what it set going: the screen on top. */
	public static Activity tap(Activity screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		return Phone.follow();
	}

	/**
	 * Taps what shows the text and takes taps, else the row it is in, on a dialog over the screen or the screen (null: the
	 * dialogs only), and follows.
	 */
	public static Activity tap(Activity screen, String text) throws Exception {
		View v = find(screen, 0, text, true);
		if (v == null) {
			for (v = find(screen, 0, text, false); v != null && !v.hasOnClickListeners();) {
				v = v.getParent() instanceof View ? (View) v.getParent() : null;
			}
		}
		if (v == null) {
			throw new AssertionError("no \"" + text + "\" to tap" + (screen == null ? "" : " in " + Phone.texts(screen)));
		}
		if (!v.isEnabled()) {
			throw new AssertionError(text + " is disabled");
		}
		v.performClick();
		return Phone.follow();
	}

	/** Presses the button of the popup on view that shows this text, and follows. */
	public static Activity answer(String button) throws Exception {
		return tap(null, button);
	}

	/** Opens the tile's round from the board through its splash: the question screen. */
	public static Activity questions(Activity board, int tile) throws Exception {
		return tap(tap(board, tile), R.id.pregame_playbutton);
	}

	public static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The shown view with this text on a dialog over the screen or the screen (null if none). */
	public static View find(Activity screen, String text) {
		return find(screen, 0, text, false);
	}

	/** The view with this id in the row (or other group) that shows this text. */
	public static View near(Activity screen, String text, int id) {
		return near(screen, 0, text, id);
	}

	/** The view with this id in the row (or other group) whose view with the id named shows this text. */
	public static View near(Activity screen, int named, String text, int id) {
		View v = find(screen, named, text, false);
		while (v != null && v.findViewById(id) == null) {
			v = (View) v.getParent();
		}
		if (v == null) {
			throw new AssertionError("no \"" + text + "\" in " + Phone.texts(screen));
		}
		return v.findViewById(id);
	}

	/**
	 * The first shown view with this id (0: any) and text (that takes taps if tappable): on the dialogs shown, the latest
	 * first, then on the screen (if any).
	 */
	private static View find(Activity screen, int id, String text, boolean tappable) {
		List<View> roots = new ArrayList<View>();
		for (Dialog d : new LinkedHashSet<Dialog>(ShadowDialog.getShownDialogs())) {
			if (d.isShowing()) {
				roots.add(0, d.getWindow().getDecorView());
			}
		}
		if (screen != null) {
			roots.add(screen.getWindow().getDecorView());
		}
		for (View root : roots) {
			View v = find(root, id, text, tappable);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	private static View find(View v, int id, String text, boolean tappable) {
		if (!v.isShown()) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && (id == 0 || v.getId() == id)
				&& (!tappable || v.isClickable())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), id, text, tappable);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The dialog on top, if it shows. */
	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** The title of the popup on view, null if none. */
	public static String popup() {
		return dialog() == null ? null : first(dialog().getWindow().getDecorView());
	}

	private static String first(View v) {
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			return ((TextView) v).getText().toString();
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			String text = first(((ViewGroup) v).getChildAt(i));
			if (text != null) {
				return text;
			}
		}
		return null;
	}

	/** For what the app does on its own threads in wall time (a timer, a sleep): follows at least once, then until it holds, 5 s at most. */
	public static void until(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		do {
			Phone.follow();
		} while (!done.getAsBoolean() && System.currentTimeMillis() < end);
		if (!done.getAsBoolean()) {
			throw new AssertionError("not within 5 s");
		}
	}
}

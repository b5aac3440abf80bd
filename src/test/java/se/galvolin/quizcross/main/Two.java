package se.galvolin.quizcross.main;

import android.app.Activity;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

import se.galvolin.davinci.Application;
import se.galvolin.davinci.Platform;
import se.galvolin.davinci.cache.FileCache;
import se.galvolin.davinci.connector.APIConnector;
import se.galvolin.davinci.connector.Domain;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.Session;
import se.galvolin.davinci.connector.GameListType;
import se.galvolin.davinci.connector.domains.Game;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.connector.domains.quizcross.Answer;
import se.galvolin.davinci.connector.domains.quizcross.Question;
import se.galvolin.davinci.connector.domains.quizcross.QuizGame;
import se.galvolin.davinci.connector.domains.quizcross.QuizRound;
import se.galvolin.davinci.connector.requests.RequestGameList;
import se.galvolin.davinci.connector.requests.game.RequestDeclineGame;
import se.galvolin.davinci.connector.requests.game.RequestReadGame;
import se.galvolin.davinci.connector.requests.quizcross.RequestQuizPlayRound;
import se.galvolin.host.Phone;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.MainActivity;

/** Two players: accounts at the stand-in, each acting through the app's own client; and the taps a user makes. */
final class Two {

	/** An account acting from another phone, through the app's own client with its own session. */
	static final class Account {
		static final String PASSWORD = "secret9";
		final User user;
		private final APIConnector client;

		/** Registers it; call before launch(). */
		Account(String name) throws Exception {
			this(name, Application.QUIZCROSS);
		}

		/** One that acts through this application's client. */
		Account(String name, Application app) throws Exception {
			user = Phone.registerAccount(name, PASSWORD);
			Session session = new Session((int) user.getUserId(), app, user.getSession(), Platform.ANDROID, "1.0", "en", false);
			File cache = new File(Phone.app().getCacheDir(), "account-" + name);
			client = new APIConnector(Phone.server().url(), app, session, "other", new FileCache(app, cache));
		}

		<T extends Domain> T send(DomainRequest<T> request) throws Exception {
			return client.request(request);
		}

		/** As sent this long ago (ms) by the stand-in's clock. */
		<T extends Domain> T sendAgo(long ago, DomainRequest<T> request) throws Exception {
			Phone.server().clockShift = -ago;
			try {
				return send(request);
			} finally {
				Phone.server().clockShift = 0;
			}
		}

		long id() {
			return user.getUserId();
		}

		/** Takes back its random searches (the stand-in is shared: another test's search would be matched with them). */
		void endSearches() throws Exception {
			for (Game game : send(new RequestGameList(GameListType.REQUESTS)).getGames()) {
				if (game.getPlayer2User().getUserId() == -1) {
					send(new RequestDeclineGame(game.getId()));
				}
			}
		}

		/** Plays the tile with this many right answers (of 3); the game as it then stands. */
		QuizGame play(long gameId, int tile, int right) throws Exception {
			QuizGame game = (QuizGame) send(new RequestReadGame(gameId));
			QuizRound round = (QuizRound) game.getRounds().get(tile);
			List<Answer> answers = new ArrayList<Answer>();
			for (Question q : round.getQuestions()) {
				Answer a = new Answer();
				a.setAnswer(answers.size() < right ? q.getCorrectAnswer() : (q.getCorrectAnswer() + 1) % 4);
				a.setAnsweredBy(id());
				a.setTime(4);
				answers.add(a);
			}
			if (game.getPlayer1User().getUserId() == id()) {
				round.setPlayer1Answers(answers);
			} else {
				round.setPlayer2Answers(answers);
			}
			return (QuizGame) send(new RequestQuizPlayRound(round));
		}

		/** This account is the phone's: auto-login stored as after a login. */
		Account onThePhone() {
			Phone.storeAutologin(user.getUsername(), PASSWORD);
			return this;
		}
	}

	private Two() {
	}

	/** Launches to the main screen and answers the first-use hint of the game list. */
	static MainActivity launch() throws Exception {
		MainActivity main = (MainActivity) Phone.launch();
		press(main, "OK");
		return main;
	}

	static MainActivity page(MainActivity main, int page) throws Exception {
		main.getMainViewPager().setCurrentItem(page, false);
		Phone.follow();
		return main;
	}

	/** The shown view with this text on the screen or its open dialogs (null if none). */
	static View find(Activity screen, String text) {
		return find(screen, 0, text, false);
	}

	/** The first shown view with this id (0: any) and text (that takes taps if tappable), on the screen or its dialogs. */
	private static View find(Activity screen, int id, String text, boolean tappable) {
		View v = find(screen.getWindow().getDecorView(), id, text, tappable);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (v == null && d.isShowing()) {
				v = find(d.getWindow().getDecorView(), id, text, tappable);
			}
		}
		return v;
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

	/** The list row (the clickable view around it) that shows this text. */
	static View row(Activity screen, String text) {
		return row(find(screen, text));
	}

	private static View row(View v) {
		while (v != null && !v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** The view with this id in the row (or other group) that shows this text. */
	static View near(Activity screen, String text, int id) {
		return near(screen, 0, text, id);
	}

	/** The view with this id in the row (or other group) whose view with the id named shows this text. */
	static View near(Activity screen, int named, String text, int id) {
		View v = find(screen, named, text, false);
		while (v != null && v.findViewById(id) == null) {
			v = (View) v.getParent();
		}
		if (v == null) {
			throw new AssertionError("no \"" + text + "\" in " + Phone.texts(screen));
		}
		return v.findViewById(id);
	}

	/** Pulls the game list down (the refresh itself runs on a thread of its own). */
	static void pull(MainActivity main) throws Exception {
		View list = main.findViewById(R.id.listview);
		for (int[] touch : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 60 }, { MotionEvent.ACTION_MOVE, 400 },
				{ MotionEvent.ACTION_UP, 400 } }) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, touch[0], 100, touch[1], 0));
		}
		Phone.pass(300);
	}

	/** For what the app does on its own threads in wall time (a timer, a sleep): idles until it holds, 5 s at most. */
	static void until(BooleanSupplier done) throws Exception {
		for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
			Phone.follow();
		}
		if (!done.getAsBoolean()) {
			throw new AssertionError("not within 5 s");
		}
	}

	/** Taps the view with this text and follows. */
	static Activity press(Activity screen, String text) throws Exception {
		View v = find(screen, 0, text, true);
		v = v != null ? v : row(screen, text);
		if (v == null) {
			throw new AssertionError("no \"" + text + "\" in " + Phone.texts(screen));
		}
		v.performClick();
		return Phone.follow();
	}
}

package se.galvolin.quizcross.game;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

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
import se.galvolin.davinci.connector.domains.quizcross.QuizGame;
import se.galvolin.davinci.connector.domains.quizcross.QuizRound;
import se.galvolin.davinci.connector.requests.game.RequestAcceptGame;
import se.galvolin.davinci.connector.requests.game.RequestCreateGame;
import se.galvolin.davinci.connector.requests.game.RequestReadGame;
import se.galvolin.davinci.connector.requests.quizcross.RequestQuizPlayRound;
import se.galvolin.davinci.connector.requests.RequestGameList;
import se.galvolin.davinci.connector.requests.user.RequestFriendList;
import se.galvolin.davinci.connector.requests.user.RequestRegister;
import se.galvolin.host.Phone;
import se.galvolin.quizcross.R;
import se.galvolin.stubserver.GameServer;

/** Issue 11's tests: the accounts' other phones (the app's client on a connector of its own) and a player's taps. */
final class Board {

	private Board() {
	}

	/** An account at the stand-in, played from another phone. */
	static final class Account {
		final User user;
		private final APIConnector connector;

		Account(String name, String password) throws Exception {
			connector = new APIConnector(Phone.server().url(), Application.QUIZCROSS, new Session(0, Application.QUIZCROSS, null,
					Platform.ANDROID, "1.0", "en", false), "Other/1.0", new FileCache(Application.QUIZCROSS,
					new File(Phone.app().getCacheDir(), "other-" + name)));
			user = send(new RequestRegister(name, name + "@example.org", password, null));
			connector.getSession().setUserId(user.getUserId());
			connector.getSession().setSessionKey(user.getSession());
		}

		<T extends Domain> T send(DomainRequest<T> request) throws Exception {
			return connector.request(request);
		}

		/** A game of the type this account starts and the other accepts: this account plays first. */
		long startGame(Account opponent, int type) throws Exception {
			long id = send(new RequestCreateGame(opponent.user.getUserId(), type)).getId();
			opponent.send(new RequestAcceptGame(id));
			return id;
		}

		/** The ids of the account's friends at the stand-in. */
		List<Long> friends() throws Exception {
			List<Long> ids = new ArrayList<Long>();
			for (User u : send(new RequestFriendList()).getUsers())
				ids.add(u.getUserId());
			return ids;
		}

		/** The games others invited the account to. */
		List<? extends Game> invites() throws Exception {
			return send(new RequestGameList(GameListType.INVITES)).getGames();
		}

		QuizGame game(long id) throws Exception {
			return (QuizGame) send(new RequestReadGame(id));
		}

		/** Plays the tile as the question screen posts it, each answer right or wrong. */
		QuizGame play(long gameId, int tile, boolean... right) throws Exception {
			QuizGame game = game(gameId);
			QuizRound round = (QuizRound) game.getRounds().get(tile);
			List<Answer> answers = new ArrayList<Answer>();
			int score = 0;
			for (int i = 0; i < 3; i++) {
				int correct = round.getQuestions().get(i).getCorrectAnswer();
				Answer a = new Answer();
				a.setAnswer(right[i] ? correct : (correct + 1) % 4);
				a.setCorrect(right[i]);
				a.setAnsweredBy(user.getUserId());
				answers.add(a);
				score += right[i] ? 1 : 0;
			}
			if (game.getPlayer1User().getUserId() == user.getUserId()) {
				round.setPlayer1Answers(answers);
				round.setPlayer1Score(score);
				round.setPlayer1Done(true);
			} else {
				round.setPlayer2Answers(answers);
				round.setPlayer2Score(score);
				round.setPlayer2Done(true);
			}
			return (QuizGame) send(new RequestQuizPlayRound(round));
		}
	}

	/** Signs in on the phone, opens the game list and taps the game's row; the board's first popups answered. */
	static GameActivity openBoard(String name, String password) throws Exception {
		Phone.storeAutologin(name, password);
		Activity main = Phone.launch();
		tapText(main, "OK");
		GameActivity board = openGame(main);
		tapText(board, "OK");
		Phone.pass(3300);
		return board;
	}

	/** Taps the first game's row in the game list. */
	static GameActivity openGame(Activity main) throws Exception {
		tap(main, R.id.item_background);
		return (GameActivity) Phone.follow();
	}

	/** Opens the board's sidebar from the action bar once the last slide is over, then taps the item (if any). */
	static void sidebar(Activity board, String item) throws Exception {
		Phone.pass(600);
		tap(board, R.id.actionbar_notifcation_textview);
		Phone.pass(600);
		if (item != null) {
			tapText(board, item);
			Phone.pass(600);
		}
	}

	static void tap(Activity screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		Phone.follow();
	}

	/** Taps what shows the text (or the row it is in), on the screen or a dialog over it. */
	static void tapText(Activity screen, String text) throws Exception {
		List<View> roots = new ArrayList<View>();
		for (Dialog d : new LinkedHashSet<Dialog>(ShadowDialog.getShownDialogs()))
			if (d.isShowing())
				roots.add(0, d.getWindow().getDecorView());
		roots.add(screen.getWindow().getDecorView());
		for (View root : roots) {
			View v = find(root, text);
			if (v != null) {
				while (!v.hasOnClickListeners())
					v = (View) v.getParent();
				if (!v.isEnabled())
					throw new AssertionError(text + " is disabled");
				v.performClick();
				Phone.follow();
				return;
			}
		}
		throw new AssertionError("no " + text + " in " + Phone.texts(screen));
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	private static JsonNode bank;

	/** The right answer to the question, as a player who knows it (from the stand-in's question bank). */
	static String rightAnswer(String question) throws Exception {
		if (bank == null)
			bank = new ObjectMapper().readTree(GameServer.class.getResourceAsStream("questions.json")).get("questions");
		for (JsonNode category : bank)
			for (JsonNode q : category)
				if (q.get(0).asText().equals(question))
					return q.get(1).asText();
		throw new AssertionError("unknown question " + question);
	}

	/** Opens the tile's round from the board, plays it (a right or wrong answer to each question, Next between them) and returns to the board. */
	static void playRound(Activity board, int tile, boolean... right) throws Exception {
		tap(board, tile);
		tap(Phone.follow(), R.id.pregame_playbutton);
		Activity questions = Phone.follow();
		for (int i = 0; i < right.length; i++) {
			if (i > 0)
				tap(questions, R.id.gamequestion_next);
			answer(questions, i, right[i]);
			Phone.pass(3600);
		}
		roundEnd();
	}

	/** After the last answer: the round-end ad closes itself after 5 s, then the round's screen closes to the board. */
	static Activity roundEnd() throws Exception {
		Phone.pass(5000);
		return Phone.follow();
	}

	static final int[] ANSWERS = { R.id.gamequestion_answer1, R.id.gamequestion_answer2, R.id.gamequestion_answer3, R.id.gamequestion_answer4 };
	private static final int[] CARDS = { R.id.gamequestion_questiontext1, R.id.gamequestion_questiontext2, R.id.gamequestion_questiontext3,
			R.id.gamequestion_questiontext4 };

	/** The question card's text (its fifth child, as QuestionCard lays it out). */
	static String question(Activity screen, int index) {
		return ((TextView) ((ViewGroup) ((ViewGroup) screen.findViewById(CARDS[index])).getChildAt(0)).getChildAt(4)).getText().toString();
	}

	/** Waits for the answers of question index to show and taps the right one or a wrong one; returns the button. */
	static Button answer(Activity screen, int index, boolean right) throws Exception {
		Phone.pass(4600);
		String correct = rightAnswer(question(screen, index));
		for (int id : ANSWERS) {
			Button b = (Button) screen.findViewById(id);
			if (b.getText().toString().equals(correct) == right) {
				b.performClick();
				return b;
			}
		}
		throw new AssertionError();
	}
}

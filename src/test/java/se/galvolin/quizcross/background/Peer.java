package se.galvolin.quizcross.background;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import se.galvolin.davinci.Application;
import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.Platform;
import se.galvolin.davinci.cache.FileCache;
import se.galvolin.davinci.connector.APIConnector;
import se.galvolin.davinci.connector.Domain;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.Session;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.connector.domains.quizcross.Answer;
import se.galvolin.davinci.connector.domains.quizcross.QuizGame;
import se.galvolin.davinci.connector.domains.quizcross.QuizRound;
import se.galvolin.davinci.connector.requests.game.RequestAcceptGame;
import se.galvolin.davinci.connector.requests.game.RequestCreateGame;
import se.galvolin.davinci.connector.requests.game.RequestReadGame;
import se.galvolin.davinci.connector.requests.quizcross.RequestQuizPlayRound;
import se.galvolin.davinci.connector.requests.user.RequestRegister;
import se.galvolin.host.Phone;
import se.galvolin.quizcross.R;

/** A player on another phone: the app's own client, its requests answered at once. */
final class Peer {

	private static int count;

	final User user;
	private final APIConnector connector;

	/** Registers an account with a fresh name starting with the given one (its password too). */
	Peer(String name) throws Exception {
		File dir = new File(Phone.app().getCacheDir(), "peer" + ++count);
		connector = new APIConnector(Phone.server().url(), Application.QUIZCROSS,
				new Session(0, Application.QUIZCROSS, null, Platform.ANDROID, "1.0", "en", false), "Peer", new FileCache(Application.QUIZCROSS, dir));
		name = name + System.nanoTime() % 1000000;
		user = send(new RequestRegister(name, name + "@example.org", name, null));
		connector.getSession().setSessionKey(user.getSession());
		connector.getSession().setUserId(user.getUserId());
		user.setPassword(name);
	}

	<T extends Domain> T send(DomainRequest<T> request) throws Exception {
		return connector.request(request);
	}

	long invite(Peer other) throws Exception {
		return send(new RequestCreateGame(other.user.getUserId(), 0)).getId();
	}

	/** Invites the other, who accepts: a running game with this player first to move. */
	long game(Peer other) throws Exception {
		long id = invite(other);
		other.send(new RequestAcceptGame(id));
		return id;
	}

	/** Plays the tile with this many of its three questions right. */
	QuizGame play(long gameId, int tile, int right) throws Exception {
		QuizGame game = (QuizGame) send(new RequestReadGame(gameId));
		QuizRound round = (QuizRound) game.getRounds().get(tile);
		List<Answer> answers = new ArrayList<Answer>();
		for (int i = 0; i < 3; i++) {
			int correct = round.getQuestions().get(i).getCorrectAnswer();
			Answer a = new Answer();
			a.setAnswer(i < right ? correct : (correct + 1) % 4);
			a.setCorrect(i < right);
			a.setAnsweredBy(user.getUserId());
			answers.add(a);
		}
		boolean first = game.getPlayer1User().getUserId() == user.getUserId();
		if (first) {
			round.setPlayer1Answers(answers);
			round.setPlayer1Score(right);
			round.setPlayer1Done(true);
		} else {
			round.setPlayer2Answers(answers);
			round.setPlayer2Score(right);
			round.setPlayer2Done(true);
		}
		return (QuizGame) send(new RequestQuizPlayRound(round));
	}

	/** A game this player won against the other by the top row, three tiles. */
	long won(Peer other) throws Exception {
		long id = game(other);
		for (int tile = 0; tile < 3; tile++) {
			play(id, tile, 3);
			if (tile < 2) {
				other.play(id, 3 + tile, 0);
			}
		}
		return id;
	}

	/** This player opens the app on the phone (auto-login stored as after a login). */
	android.app.Activity launch() throws Exception {
		Phone.storeAutologin(user.getUsername(), user.getPassword());
		return Phone.launch();
	}

	/** On the open board, plays the tile through the splash and the question screen, each answer the first; returns the screen on top after the round. */
	static android.app.Activity playRound(android.app.Activity board, int tile) throws Exception {
		return playRound(board, tile, () -> { });
	}

	/** As playRound, doing this once the questions are up. */
	static android.app.Activity playRound(android.app.Activity board, int tile, Runnable asked) throws Exception {
		board.findViewById(board.getResources().getIdentifier("game_button" + (tile + 1), "id", board.getPackageName())).performClick();
		android.app.Activity splash = Phone.follow();
		splash.findViewById(R.id.pregame_playbutton).performClick();
		android.app.Activity questions = Phone.follow();
		asked.run();
		for (int i = 0; i < 200 && !questions.isFinishing() && !ad(questions); i++) {
			Phone.pass(200);
			questions.findViewById(R.id.gamequestion_answer1).performClick();
			questions.findViewById(R.id.gamequestion_next).performClick();
		}
		return Phone.follow();
	}

	/** Taps the full-screen ad, which closes it, and follows. */
	static android.app.Activity tapAd() throws Exception {
		android.app.Dialog ad = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((android.view.ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
		return Phone.follow();
	}

	/** Whether a full-screen ad is up over the screen. */
	static boolean ad(android.app.Activity screen) {
		return org.robolectric.shadows.ShadowDialog.getLatestDialog() != null && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()
				&& Phone.texts(screen).contains("Ad (AdMob)");
	}

	/** Taps the view on the screen that shows this text. */
	static void click(android.app.Activity screen, String text) throws Exception {
		android.view.View v = find(screen.getWindow().getDecorView(), text);
		while (!v.hasOnClickListeners())
			v = (android.view.View) v.getParent();
		v.performClick();
		Phone.follow();
	}

	private static android.view.View find(android.view.View v, String text) {
		if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString()))
			return v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				android.view.View found = find(((android.view.ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Waits for the phone and the app's achievement thread. */
	static void settle() throws Exception {
		for (int i = 0; i < 3; i++) {
			Phone.idle();
			java.lang.reflect.Field f = DaVinci.getAchievementManager().getClass().getDeclaredField("updaterExecutor");
			f.setAccessible(true);
			((ExecutorService) f.get(DaVinci.getAchievementManager())).submit(() -> null).get();
		}
	}
}

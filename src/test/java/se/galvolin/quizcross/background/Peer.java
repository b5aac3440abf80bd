package se.galvolin.quizcross.background;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

import org.robolectric.shadows.ShadowDialog;

import se.galvolin.davinci.DaVinci;
import se.galvolin.host.Phone;
import se.galvolin.quizcross.Hands;
import se.galvolin.quizcross.Hands.Player;
import se.galvolin.quizcross.R;

/** Players on other phones under fresh names, and what the background tests wait for: a round played to its ad, the achievement thread. */
final class Peer {

	private Peer() {
	}

	/** Registers an account with a fresh name starting with the given one. */
	static Player player(String name) throws Exception {
		return new Player(name + System.nanoTime() % 1000000);
	}

	/** On the open board, plays the tile through the splash and the question screen, each answer the first; returns the screen on top after the round. */
	static Activity playRound(Activity board, int tile) throws Exception {
		return playRound(board, tile, () -> { });
	}

	/** As playRound, doing this once the questions are up. */
	static Activity playRound(Activity board, int tile, Runnable asked) throws Exception {
		Activity questions = Hands.questions(board, tile);
		asked.run();
		for (int i = 0; i < 200 && !questions.isFinishing() && !ad(questions); i++) {
			Phone.pass(200);
			questions.findViewById(R.id.gamequestion_answer1).performClick();
			questions.findViewById(R.id.gamequestion_next).performClick();
		}
		return Phone.follow();
	}

	/** Taps the full-screen ad, which closes it, and follows. */
	static Activity tapAd() throws Exception {
		Dialog ad = ShadowDialog.getLatestDialog();
		((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
		return Phone.follow();
	}

	/** Whether a full-screen ad is up over the screen. */
	static boolean ad(Activity screen) {
		return Hands.dialog() != null && Phone.texts(screen).contains("Ad (AdMob)");
	}

	/** Waits for the phone and the app's achievement thread. */
	static void settle() throws Exception {
		for (int i = 0; i < 3; i++) {
			Phone.idle();
			Field f = DaVinci.getAchievementManager().getClass().getDeclaredField("updaterExecutor");
			f.setAccessible(true);
			((ExecutorService) f.get(DaVinci.getAchievementManager())).submit(() -> null).get();
		}
	}
}

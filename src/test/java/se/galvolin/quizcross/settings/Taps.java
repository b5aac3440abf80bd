package se.galvolin.quizcross.settings;

import android.app.Activity;

import java.util.Arrays;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;

import se.galvolin.davinci.Application;
import se.galvolin.davinci.connector.domains.CommerceDetails;
import se.galvolin.davinci.connector.domains.Wallet;
import se.galvolin.davinci.connector.domains.quizcross.Question;
import se.galvolin.davinci.connector.domains.quizcross.QuizCandidateCategory;
import se.galvolin.davinci.connector.domains.quizcross.QuizEntryCandidate;
import se.galvolin.davinci.connector.requests.game.RequestResignGame;
import se.galvolin.davinci.connector.requests.quizcross.RequestAddQuizEntryCandidate;
import se.galvolin.davinci.connector.requests.quizcross.RequestPurchase;
import se.galvolin.davinci.connector.requests.user.RequestAddFriend;
import se.galvolin.host.Phone;
import se.galvolin.quizcross.Hands;
import se.galvolin.quizcross.Hands.Player;
import se.galvolin.quizcross.core.statics.Statics;
import se.galvolin.quizcross.settings.shared.SharedSettings;

/** What the statistics, achievement, settings and question tests set up by name, and the action bar's item. */
public final class Taps {

	private Taps() {
	}

	/** Registers the accounts at the stand-in. */
	public static void accounts(String... names) throws Exception {
		for (String name : names) {
			Phone.registerAccount(name, Hands.PASSWORD);
		}
	}

	/** The account has these stars at the stand-in; this phone has offered what they buy before (no popup 33). */
	public static void stars(String name, long stars) {
		Phone.server().setStars(name, stars);
		for (String product : new String[] { "stats", "opponentstats", "avatarset1" }) {
			SharedSettings.setFeatureUnlockReached(Phone.app(), product);
		}
	}

	/** The action bar item with this title (items without an id), as the action bar taps it. */
	public static Activity menu(Activity screen, int title) throws Exception {
		MenuBuilder menu = new MenuBuilder(screen);
		screen.getClass().getMethod("onCreateOptionsMenu", com.actionbarsherlock.view.Menu.class).invoke(screen, menu);
		for (int i = 0; i < menu.size(); i++) {
			if (screen.getString(title).equals(menu.getItem(i).getTitle().toString())) {
				((MenuItemImpl) menu.getItem(i)).invoke();
			}
		}
		return Phone.follow();
	}

	/** Played elsewhere: the loser invites the winner, who accepts, and resigns. The two are friends. */
	public static void resigned(String loser, String winner) throws Exception {
		Player l = Player.elsewhere(loser), w = Player.elsewhere(winner);
		l.send(new RequestResignGame(l.game(w, Statics.GAME_TYPE_CASUAL)));
		l.send(new RequestAddFriend(w.id()));
		w.send(new RequestAddFriend(l.id()));
	}

	/** Bought elsewhere with the stars the account has at the stand-in. */
	public static void bought(String name, String product) throws Exception {
		CommerceDetails.Product p = new CommerceDetails.Product();
		p.setName(product);
		p.setApplicationId(Application.QUIZCROSS.getIdentifier());
		Player.elsewhere(name).send(new RequestPurchase(p, Wallet.Currency.STARS));
	}

	/** A question the account sent from another phone, in English: the right answer first. */
	public static void submitted(String name, String question, String... answers) throws Exception {
		Question q = new Question();
		q.setQuestion(question);
		q.setAnswers(Arrays.asList(answers));
		QuizEntryCandidate.EntryQuestion entry = new QuizEntryCandidate.EntryQuestion();
		entry.setLanguage("en");
		entry.setQuestion(q);
		QuizCandidateCategory category = new QuizCandidateCategory();
		category.setCategoryId(1);
		QuizEntryCandidate candidate = new QuizEntryCandidate();
		candidate.setQuestions(Arrays.asList(entry));
		candidate.setLanguage("en");
		candidate.setCountry("US");
		candidate.setQuizCategory(category);
		Player.elsewhere(name).send(new RequestAddQuizEntryCandidate(candidate));
	}
}

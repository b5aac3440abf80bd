package se.galvolin.quizcross.settings;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;

import org.robolectric.shadows.ShadowDialog;

import se.galvolin.davinci.Application;
import se.galvolin.davinci.Platform;
import se.galvolin.davinci.cache.FileCache;
import se.galvolin.davinci.connector.APIConnector;
import se.galvolin.davinci.connector.Session;
import se.galvolin.davinci.connector.domains.CommerceDetails;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.connector.domains.Wallet;
import se.galvolin.davinci.connector.domains.quizcross.Question;
import se.galvolin.davinci.connector.domains.quizcross.QuizCandidateCategory;
import se.galvolin.davinci.connector.domains.quizcross.QuizEntryCandidate;
import se.galvolin.davinci.connector.requests.game.RequestAcceptGame;
import se.galvolin.davinci.connector.requests.game.RequestCreateGame;
import se.galvolin.davinci.connector.requests.game.RequestResignGame;
import se.galvolin.davinci.connector.requests.quizcross.RequestAddQuizEntryCandidate;
import se.galvolin.davinci.connector.requests.quizcross.RequestPurchase;
import se.galvolin.davinci.connector.requests.user.RequestAddFriend;
import se.galvolin.davinci.connector.requests.user.RequestLogin;
import se.galvolin.host.Phone;
import se.galvolin.quizcross.core.MainActivity;
import se.galvolin.quizcross.settings.shared.SharedSettings;

/** What a player does on the phone for the statistics, achievement, settings and question tests. */
public final class Taps {

	private Taps() {
	}

	/** Registers the accounts at the stand-in, password secret1. */
	public static void accounts(String... names) throws Exception {
		for (String name : names) {
			Phone.registerAccount(name, "secret1");
		}
	}

	/** The account has these stars at the stand-in; this phone has offered what they buy before (no popup 33). */
	public static void stars(String name, long stars) {
		Phone.server().setStars(name, stars);
		for (String product : new String[] { "stats", "opponentstats", "avatarset1" }) {
			SharedSettings.setFeatureUnlockReached(Phone.app(), product);
		}
	}

	/** Stores the account's auto-login and taps the launcher icon: the main screen. */
	public static MainActivity signedIn(String name) throws Exception {
		Phone.storeAutologin(name, "secret1");
		MainActivity main = (MainActivity) Phone.launch();
		// the first start's hint
		answer("OK");
		return main;
	}

	/** Shows a main page (0 games ... 5 achievements). */
	public static Activity page(MainActivity main, int page) throws Exception {
		main.getMainViewPager().setCurrentItem(page, false);
		return Phone.follow();
	}

	public static Activity tap(Activity screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		return Phone.follow();
	}

	/** Taps the row (or button) that shows this text. */
	public static Activity tap(Activity screen, String text) throws Exception {
		return press(screen.getWindow().getDecorView(), text);
	}

	private static Activity press(View root, String text) throws Exception {
		View v = find(root, text);
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
		return Phone.follow();
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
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

	/** The title of the popup on view, null if none. */
	public static String popup() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? first(d.getWindow().getDecorView()) : null;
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

	/** Presses the button of the popup on view that shows this text. */
	public static Activity answer(String button) throws Exception {
		return press(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button);
	}

	/** The account (password secret1) signed in on another phone: the app's client with a connector of its own. */
	public static APIConnector elsewhere(String name) throws Exception {
		APIConnector c = new APIConnector(Phone.server().url(), Application.QUIZCROSS, new Session(0, Application.QUIZCROSS, null,
				Platform.ANDROID, "1.0", "en", false), "Other/1.0", new FileCache(Application.QUIZCROSS, new File(Phone.app().getCacheDir(), name)));
		User u = c.request(new RequestLogin(name, "secret1", null));
		c.getSession().setUserId(u.getUserId());
		c.getSession().setSessionKey(u.getSession());
		return c;
	}

	/** Played elsewhere: the loser invites the winner, who accepts, and resigns. The two are friends. */
	public static void resigned(String loser, String winner) throws Exception {
		APIConnector l = elsewhere(loser), w = elsewhere(winner);
		long id = l.request(new RequestCreateGame(w.getSession().getUserId(), 0)).getId();
		w.request(new RequestAcceptGame(id));
		l.request(new RequestResignGame(id));
		l.request(new RequestAddFriend(w.getSession().getUserId()));
		w.request(new RequestAddFriend(l.getSession().getUserId()));
	}

	/** Bought elsewhere with the stars the account has at the stand-in. */
	public static void bought(String name, String product) throws Exception {
		CommerceDetails.Product p = new CommerceDetails.Product();
		p.setName(product);
		p.setApplicationId(Application.QUIZCROSS.getIdentifier());
		elsewhere(name).request(new RequestPurchase(p, Wallet.Currency.STARS));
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
		elsewhere(name).request(new RequestAddQuizEntryCandidate(candidate));
	}
}

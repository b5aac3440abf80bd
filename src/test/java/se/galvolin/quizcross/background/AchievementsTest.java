/*
 * Checks which achievements a three-tile casual win and the statistics page unlock, where they are
 * completed on the server, and when they are posted. Each test registers fresh players through
 * Peer and lets one win before the phone opens. After each step it calls Peer.settle, so the
 * achievement executor has drained before anything is asserted. Unlocks are collected by a DaVinci
 * global listener, and completedAtServer reads the server's view through the winner's own client.
 */
package se.galvolin.quizcross.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.facebook.Graph;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.junit.runner.RunWith;

import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.achievement.events.AchievementUnlockEvent;
import se.galvolin.davinci.connector.domains.AchievementDomain;
import se.galvolin.davinci.connector.requests.RequestListAchievements;
import se.galvolin.host.Phone;
import se.galvolin.quizcross.Hands.Player;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.MainActivity;
import se.galvolin.quizcross.settings.shared.SharedSettings;

/** Achievements completed by a finished game and by the stats, reported and posted. */
@RunWith(Phone.Runner.class)
public class AchievementsTest {

	/**
	 * JUnit makes a new instance for each test, so this list starts empty in every test and keeps
	 * the unlock order.
	 */
	private final List<String> unlocked = new ArrayList<String>();

	/**
	 * Joins each completed achievement's name with its level; NO_TIME_TO_WASTE at level 1 gives
	 * NO_TIME_TO_WASTE1. The order is the server's, not the order of completion.
	 */
	private List<String> completedAtServer(Player p) throws Exception {
		List<String> done = new ArrayList<String>();
		for (AchievementDomain d : p.send(new RequestListAchievements()).getAchievements())
			if (d.getUserAchievement().isCompleted())
				done.add(d.getName() + d.getLevel());
		return done;
	}

	@Test
	public void aGameWonWithThreeTilesAndTheStatsItBringsCompleteLevelsAtTheServer() throws Exception {
		Player a = Peer.player("ach"), b = Peer.player("bch");
		// Here a gets all three right on tiles 0 to 2 while b scores 0 on tiles 3 and 4, so a wins
		// by the top row before the phone launches.
		a.won(b, 3);
		// The listener is registered before the launch, so it sees every unlock the app makes on
		// start.
		DaVinci.registerGlobalListener(AchievementUnlockEvent.class, e -> unlocked.add(e.getAchievement().getName()));
		MainActivity main = (MainActivity) a.open();
		Peer.settle();
		assertEquals(Arrays.asList("NO_TIME_TO_WASTE"), unlocked);
		assertEquals(Arrays.asList("NO_TIME_TO_WASTE1"), completedAtServer(a));
		assertEquals(1, DaVinci.getAchievementManager().getNewAchievementsCount());

		// Showing the statistics page unlocks the three statistics achievements. unlocked keeps
		// unlock order while the server lists in its own order, so the two sequences differ.
		main.getMainViewPager().setCurrentItem(3, false);
		Phone.follow();
		Peer.settle();
		assertEquals(Arrays.asList("NO_TIME_TO_WASTE", "HOOKED_QC", "EXTRATERRESTRIAL", "FIRST_OF_MANY"), unlocked);
		assertEquals(Arrays.asList("HOOKED_QC1", "EXTRATERRESTRIAL1", "FIRST_OF_MANY1", "NO_TIME_TO_WASTE1"), completedAtServer(a));
	}

	@Test
	public void unlocksArePostedOnceSharingIsOn() throws Exception {
		// Earlier posts are cleared so that the empty check below concerns this test alone.
		Graph.reset();
		Player a = Peer.player("sha"), b = Peer.player("shb");
		a.won(b, 3);
		MainActivity main = (MainActivity) a.open();
		Peer.settle();
		assertTrue(Graph.posts.isEmpty());

		// Passing an ActionMenuItem with menu_settings to onOptionsItemSelected opens settings as
		// the menu entry would.
		main.onOptionsItemSelected(new ActionMenuItem(main, 0, R.id.menu_settings, 0, 0, ""));
		Activity settings = Phone.follow();
		settings.findViewById(R.id.preference_accountsettings).performClick();
		Activity account = Phone.follow();
		((CheckBox) account.findViewById(R.id.accountsettings_use_facebookimage_check)).setChecked(true);
		// Idling lets the checkbox's dialog appear. Its positive button confirms, and settle waits
		// for the work it starts before sharing is checked.
		Phone.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Peer.settle();
		assertTrue(SharedSettings.isSharingOnSocialMedia(account));
		// Two backs return to the main screen, where page 3 now unlocks the statistics
		// achievements with sharing on.
		Phone.back();
		Phone.back();
		main.getMainViewPager().setCurrentItem(3, false);
		Phone.follow();
		Peer.settle();
		// Only me/mag-ttq:complete posts count, each reduced to what follows name= and then
		// sorted. NO_TIME_TO_WASTE is absent because it unlocked at launch while sharing was off.
		List<String> completed = new ArrayList<String>();
		for (JSONObject post : Graph.posts)
			if (post.getString("path").equals("me/mag-ttq:complete"))
				completed.add(post.getString("game_achievement").replaceAll(".*name=", ""));
		Collections.sort(completed);
		assertEquals(Arrays.asList("EXTRATERRESTRIAL", "FIRST_OF_MANY", "HOOKED_QC"), completed);
	}
}

/*
 * Drives the account screen the way the settings hub opens it: it edits and saves email and
 * password, connects the Facebook picture and picks avatars, including the locked seasonal set.
 * Each test signs in a fresh, uniquely named account through account() and then checks three
 * places: the UI, the server's JSON for that account, and DaVinci's local user and password.
 * Facebook login behaviour is steered by the system properties facebook.decline and facebook.id,
 * which tearDown clears. Two tests stop the server mid-flow to force a failure and restart it in a
 * finally block.
 */
package se.galvolin.quizcross.settings;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static se.galvolin.quizcross.Hands.text;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;

import com.facebook.Graph;
import com.facebook.Session;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.util.Native;
import se.galvolin.host.Phone;
import se.galvolin.quizcross.Hands;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.commerce.RecruitFacebookFriendActivity;

/** The account screen: edit and save, connect the social network, avatars and the seasonal set. */
@RunWith(Phone.Runner.class)
public class AccountTest {

	/**
	 * Both properties are cleared after every test, so a later test does not inherit a declined
	 * login or a preset Facebook id.
	 */
	@After
	public void tearDown() throws Exception {
		System.clearProperty("facebook.id");
		System.clearProperty("facebook.decline");
	}

	/** The account screen as reached from the main screen's settings. */
	private static Activity account(String name) throws Exception {
		// The account must be registered before Hands.signedIn can sign in with it.
		Taps.accounts(name);
		// SettingsTest.settings already answers the hub's Stars popup, so the tap goes straight to
		// the account item.
		return Hands.tap(SettingsTest.settings(Hands.signedIn(name)), R.id.preference_accountsettings);
	}

	@Test
	public void aNewEmailAndPasswordAreSavedAfterTheSavePopup() throws Exception {
		Activity account = account("aac1");
		assertEquals("aac1@example.org", text(account, R.id.accountsettings_email));
		Hands.type(account, R.id.accountsettings_email, "new@example.org");
		Hands.type(account, R.id.accountsettings_newpass, "secret9");
		Hands.type(account, R.id.accountsettings_repeatpass, "secret9");
		// Save is reached through Taps.menu, because the item is found by its title in the action
		// bar menu rather than by an id.
		Taps.menu(account, R.string.save);
		assertEquals("Save changes?", Hands.popup());
		Hands.answer("Save");
		// Confirming Save closes the account screen, so the later assertions read the server and
		// DaVinci, not the activity.
		assertTrue(account.isDestroyed());
		JsonNode saved = Phone.server().account("aac1");
		assertEquals("new@example.org", saved.get("email").asText());
		// The password is kept in encoded form in both places, so the server copy and DaVinci's
		// stored password are both compared against Native.encode of the typed text.
		assertEquals(Native.encode("secret9"), saved.get("password").asText());
		assertEquals(Native.encode("secret9"), DaVinci.getPassword().get());
	}

	@Test
	public void aBadEmailDifferentOrShortPasswordsAreStoppedAndWithoutChangesSaveStaysAndBackLeaves() throws Exception {
		Activity account = account("aad1");
		Hands.type(account, R.id.accountsettings_email, "nowhere");
		Taps.menu(account, R.string.save);
		assertEquals("Invalid email address", Hands.popup());
		Hands.answer("OK");
		Hands.type(account, R.id.accountsettings_email, "aad1@example.org");
		Hands.type(account, R.id.accountsettings_newpass, "secret9");
		Hands.type(account, R.id.accountsettings_repeatpass, "secret8");
		// Leaving with Back runs the same checks as Save, so mismatched passwords raise their
		// popup here as well.
		Phone.back();
		assertEquals("Passwords differ", Hands.popup());
		Hands.answer("OK");
		Hands.type(account, R.id.accountsettings_newpass, "abc");
		Hands.type(account, R.id.accountsettings_repeatpass, "abc");
		Taps.menu(account, R.string.save);
		assertEquals("Password too short", Hands.popup());
		Hands.answer("OK");
		// Once both password fields are emptied and the email is valid and unchanged, there is
		// nothing to save.
		Hands.type(account, R.id.accountsettings_newpass, "");
		Hands.type(account, R.id.accountsettings_repeatpass, "");
		// With nothing to save, Save neither opens a popup nor leaves the screen, so the same
		// activity comes back.
		assertSame(account, Taps.menu(account, R.string.save));
		assertNull(Hands.popup());
		assertTrue(Phone.back() instanceof SettingsActivity);
		// The server still holds the encoded secret1, so none of the rejected or empty entries
		// reached it.
		assertEquals(Native.encode("secret1"), Phone.server().account("aad1").get("password").asText());
	}

	@Test
	public void usingTheSocialPictureConnectsAndSavesTheIdOnceAndADeclinedLoginOrAServerFailureUnchecksTheBox() throws Exception {
		// The declined login is set before the screen opens, so the first Connect attempt fails.
		System.setProperty("facebook.decline", "login");
		Activity account = account("aae1");
		// The Facebook row stays hidden until the account is connected.
		assertEquals(View.GONE, account.findViewById(R.id.accountsettings_facebookrow).getVisibility());
		CheckBox picture = (CheckBox) account.findViewById(R.id.accountsettings_use_facebookimage_check);
		Hands.tap(account, R.id.accountsettings_use_facebookimage_check);
		Hands.answer("Connect");
		assertFalse(picture.isChecked());
		System.clearProperty("facebook.decline");
		System.setProperty("facebook.id", "200051");
		Hands.tap(account, R.id.accountsettings_use_facebookimage_check);
		// The server is stopped only around the second Connect, so the login succeeds but saving
		// to the server fails; the finally restarts it even if answer throws.
		Phone.server().stop();
		try {
			Hands.answer("Connect");
		} finally {
			Phone.server().start();
		}
		assertFalse(picture.isChecked());
		// The failed save also leaves no active session token behind, and the account on the
		// server gets no facebookId.
		assertNull(Session.getActiveSession().getAccessToken());
		assertFalse(Phone.server().account("aae1").has("facebookId"));
		// The post count is taken here so that the later check counts only what the successful
		// connect posts; for example, 4 posts before means exactly 5 after.
		int posts = Graph.posts.size();
		Hands.tap(account, R.id.accountsettings_use_facebookimage_check);
		assertEquals("Connect to Facebook", Hands.popup());
		Hands.answer("Connect");
		JsonNode saved = Phone.server().account("aae1");
		assertEquals("200051", saved.get("facebookId").asText());
		assertTrue(saved.get("usingFacebookImage").asBoolean());
		assertTrue(picture.isChecked());
		assertTrue(((CheckBox) account.findViewById(R.id.accountsettings_fbenabled_check)).isChecked());
		// While the Facebook picture is in use, the avatar chooser is disabled.
		assertFalse(account.findViewById(R.id.accountsettings_avatarchooser).isEnabled());
		assertEquals(posts + 1, Graph.posts.size());
		assertTrue(Graph.posts.get(posts).optString("path").endsWith(":play"));
	}

	/** Shows the picker's page of the set (0 male, 1 female, 2 seasonal): its view. */
	private static View avatars(Activity picker, int set) throws Exception {
		// setCurrentItem is passed false so the pager jumps to the page without smooth scrolling;
		// Phone.follow runs before the fragment for that position is looked up.
		ViewPager pager = (ViewPager) picker.findViewById(R.id.tabhost_fragmentcontainer);
		pager.setCurrentItem(set, false);
		Phone.follow();
		return ((SettingsAccountAvatarPickerActivity) picker).getFragmentFromViewpager(pager, set).getView();
	}

	private static Activity pick(View avatars, int position) throws Exception {
		GridView grid = (GridView) avatars.findViewById(R.id.avatar_gridview);
		// getChildAt counts only the children currently laid out, so position must be a visible
		// cell; the same number is passed as both position and id.
		grid.performItemClick(grid.getChildAt(position), position, position);
		return Phone.follow();
	}

	@Test
	public void aPickedAvatarIsSavedADiscardedOneIsPutBackAndTooFewStarsKeepTheSeasonalSetLocked() throws Exception {
		Activity account = account("aaf1");
		Activity picker = Hands.tap(account, R.id.accountsettings_avatarchooser);
		assertTrue(Phone.texts(picker).containsAll(asList("Male", "Female", "Halloween")));
		// A pick in set 1 (female) at position 1 returns straight to the account screen, and the
		// new id is held locally until the account is saved.
		assertSame(account, pick(avatars(picker, 1), 1));
		assertEquals(1002, DaVinci.getUser().getAvatarId());
		Phone.back();
		Hands.answer("Save");
		assertEquals(1002, Phone.server().account("aaf1").get("avatarId").asInt());
		// After Save, the test takes the screen from Phone.follow and reopens the account item
		// there.
		account = Hands.tap(Phone.follow(), R.id.preference_accountsettings);
		picker = Hands.tap(account, R.id.accountsettings_avatarchooser);
		View seasonal = avatars(picker, 2);
		// The seasonal set starts locked, and its overlay is visible.
		assertEquals(View.VISIBLE, seasonal.findViewById(R.id.dialog_rootrelative).getVisibility());
		seasonal.findViewById(R.id.rl_buy_with_stars).performClick();
		Phone.follow();
		assertEquals("Not enough stars", Hands.popup());
		assertTrue(Hands.answer("Invite Facebook friends") instanceof RecruitFacebookFriendActivity);
		Phone.back();
		// An unsaved pick followed by Discard must leave the saved 1002 in place, both in DaVinci
		// and on the server.
		pick(avatars(picker, 0), 0);
		Phone.back();
		assertTrue(Hands.answer("Discard") instanceof SettingsActivity);
		assertEquals(1002, DaVinci.getUser().getAvatarId());
		assertEquals(1002, Phone.server().account("aaf1").get("avatarId").asInt());
	}

	@Test
	public void starsUnlockTheSeasonalSetOnceTheServerAnswers() throws Exception {
		Taps.accounts("aag1");
		// The stars are set before signing in, so the app reads 300 from the start.
		Taps.stars("aag1", 300);
		Activity picker = Hands.tap(Hands.tap(SettingsTest.settings(Hands.signedIn("aag1")), R.id.preference_accountsettings),
				R.id.accountsettings_avatarchooser);
		View seasonal = avatars(picker, 2);
		assertTrue(Phone.texts(picker).containsAll(asList("Profile pictures", "x 200")));
		assertEquals(View.GONE, seasonal.findViewById(R.id.btn_buy_from_store).getVisibility());
		// A locked seasonal avatar cannot be picked, so the picker stays in front.
		assertSame(picker, pick(seasonal, 0));
		// The purchase runs while the server is down, which must show "Purchase failed" and leave
		// the set locked.
		Phone.server().stop();
		try {
			seasonal.findViewById(R.id.rl_buy_with_stars).performClick();
			Phone.follow();
		} finally {
			Phone.server().start();
		}
		assertEquals("Purchase failed", Hands.popup());
		Hands.answer("OK");
		seasonal.findViewById(R.id.rl_buy_with_stars).performClick();
		Phone.follow();
		assertEquals("Profile pictures", Hands.popup());
		Hands.answer("OK");
		assertEquals(View.GONE, seasonal.findViewById(R.id.dialog_rootrelative).getVisibility());
		// 300 stars minus the price of 200 shown on the page leaves 100.
		assertEquals(100, Phone.server().account("aag1").get("stars").asInt());
		// Once unlocked, a pick in the seasonal set returns to the account screen.
		assertTrue(pick(seasonal, 0) instanceof SettingsAccountActivity);
		assertEquals(2001, DaVinci.getUser().getAvatarId());
	}
}

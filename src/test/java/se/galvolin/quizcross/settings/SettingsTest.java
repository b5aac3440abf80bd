/*
 * Opens the settings hub from the main screen and tests each screen it leads to: the hub's own
 * switches and links, push notifications, question language, about, and the premium upgrade when
 * the store does not take payment. settings() is the shared entry point, and AccountTest uses it
 * too. Every test registers its own account, signs in, and then reads the UI, SharedSettings, the
 * server account, or Phone.outside (links opened outside the app).
 */
package se.galvolin.quizcross.settings;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.galvolin.quizcross.Hands.text;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.google.android.gcm.GCMRegistrar;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;

import se.galvolin.davinci.DaVinci;
import se.galvolin.host.Phone;
import se.galvolin.quizcross.Hands;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.MainActivity;
import se.galvolin.quizcross.core.statics.Statics;
import se.galvolin.quizcross.settings.notifications.NotificationActivity;
import se.galvolin.quizcross.settings.premium.PremiumActivity;
import se.galvolin.quizcross.settings.shared.SharedSettings;

/** The settings hub, notifications, language, about and premium (unpaid). */
@RunWith(Phone.Runner.class)
public class SettingsTest {

	/** The main screen's settings item: the hub, its star info popup answered. */
	static Activity settings(MainActivity main) throws Exception {
		// The menu item is clicked through Robolectric's activity shadow rather than through a
		// view.
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		Activity settings = Phone.follow();
		// Opening the hub always shows the Stars popup in these tests, so it is answered here
		// before the hub is returned.
		assertEquals("Stars", Hands.popup());
		Hands.answer("OK");
		return settings;
	}

	@Test
	public void theHubShowsTheAccountAndStarsStoresTheSwitchesAndOpensEachSettingsScreen() throws Exception {
		Taps.accounts("sea1");
		Taps.stars("sea1", 40);
		Activity hub = settings(Hands.signedIn("sea1"));
		// Both star texts are filled from the 40 stars set on the server before signing in.
		assertTrue(Phone.texts(hub).containsAll(asList("Logged in as sea1", "40 x", "40 stars collected")));
		Hands.tap(hub, R.id.preference_sound);
		Hands.tap(hub, R.id.preference_animations);
		// A single tap turns each switch off, so sound and animations both start enabled.
		assertFalse(SharedSettings.soundEnabled.get());
		assertFalse(SharedSettings.animationsEnabled.get());
		Hands.tap(hub, R.id.rl_preference_starpoints);
		assertEquals("Stars", Hands.popup());
		Hands.answer("OK");
		assertEquals("Question language: English", text(hub, R.id.preference_language));
		// Each row pairs a hub item id with the activity class it must open; the id is cast back
		// from Object in the loop.
		Object[][] rows = { { R.id.preference_accountsettings, SettingsAccountActivity.class }, { R.id.preference_about, AboutActivity.class },
				{ R.id.preference_upgrade, PremiumActivity.class }, { R.id.preference_language, SettingsLanguageSelectionActivity.class } };
		for (Object[] row : rows) {
			assertSame(row[1], Hands.tap(hub, (Integer) row[0]).getClass());
			// Back must return the very same hub instance, so each row starts from an unchanged
			// hub.
			assertSame(hub, Phone.back());
		}
		// Notifications is found by its text, not by an id.
		assertTrue(Hands.tap(hub, "Notifications") instanceof NotificationActivity);
	}

	@Test
	public void pushOnSendsTheIdPushOffOnlyUnregistersAndSoundAndVibrationWaitForPush() throws Exception {
		// Push starts off, so the test can check that enabling it sends the id.
		SharedSettings.setNotificationsEnabled(Phone.app(), false);
		// the game board registered the phone before
		GCMRegistrar.register(Phone.app(), Statics.GCM_SENDER_ID);
		// The looper is idled before the registration id is read, so the id captured below is the
		// one in effect.
		Phone.idle();
		String id = GCMRegistrar.getRegistrationId(Phone.app());
		Taps.accounts("seb1");
		Activity push = Hands.tap(settings(Hands.signedIn("seb1")), "Notifications");
		// The sound and vibration holders stay disabled while push is off.
		assertFalse(push.findViewById(R.id.notification_soundholder).isEnabled());
		Hands.tap(push, R.id.notifications_enabled);
		// Turning push on sends the phone's existing registration id to the server as pushId.
		assertEquals(id, Phone.server().account("seb1").get("pushId").asText());
		assertTrue(push.findViewById(R.id.notification_vibrationholder).isEnabled());
		Hands.tap(push, R.id.notifications_soundenabled);
		Hands.tap(push, R.id.notifications_vibrationenabled);
		assertTrue(SharedSettings.isNotificationSoundEnabled(push));
		assertFalse(SharedSettings.isNotificationVibrationEnabled(push));
		Hands.tap(push, R.id.notifications_enabled);
		assertFalse(SharedSettings.isNotificationsEnabled(push));
		// Turning push off unregisters on the phone only: the local id becomes empty, while the
		// server keeps the old pushId.
		assertEquals("", GCMRegistrar.getRegistrationId(push));
		assertEquals(id, Phone.server().account("seb1").get("pushId").asText());
		assertFalse(push.findViewById(R.id.notification_soundholder).isEnabled());
		assertFalse(push.findViewById(R.id.notifications_vibrationenabled).isClickable());
	}

	@Test
	public void aChosenLanguageRestartsTheAppInIt() throws Exception {
		Taps.accounts("sec1");
		MainActivity before = Hands.signedIn("sec1");
		Activity languages = Hands.tap(settings(before), R.id.preference_language);
		// Choosing a language restarts the app: a new MainActivity comes back and the old one is
		// finishing.
		Activity main = Hands.tap(languages, "Swedish");
		assertTrue(main instanceof MainActivity);
		assertTrue(before.isFinishing());
		assertNotSame(before, main);
		assertEquals("sv", main.getResources().getConfiguration().locale.getLanguage());
		// The new locale applies to both the resources and the server session, and the same user
		// stays signed in.
		assertEquals("sv", DaVinci.getConnector().getSession().getLang());
		assertEquals("sec1", DaVinci.getUser().getUsername());
	}

	@Test
	public void aboutShowsTheCreditsAndOpensTheAppsPages() throws Exception {
		Taps.accounts("sed1");
		Activity about = Hands.tap(settings(Hands.signedIn("sed1")), R.id.preference_about);
		assertTrue(Phone.texts(about).containsAll(asList("Visit www.trivia.example", "Copyright © " + Calendar.getInstance().get(Calendar.YEAR))));
		Hands.tap(about, "Facebook");
		Hands.tap(about, "Twitter");
		// Phone.outside keeps the opened intents in tap order: Facebook first, then Twitter.
		assertEquals(Statics.URL_QUIZCROSS_AT_FACEBOOK, Phone.outside.get(0).getDataString());
		assertEquals(Statics.URL_QUIZCROSS_AT_TWITTER, Phone.outside.get(1).getDataString());
	}

	@Test
	public void theStoreAnswersUnpaidAndOfflineTheUpgradeIsNotBought() throws Exception {
		Taps.accounts("see1");
		Activity premium = Hands.tap(settings(Hands.signedIn("see1")), R.id.preference_upgrade);
		assertEquals("Upgrade for $2.99", text(premium, R.id.premium_buy));
		// The activate button stays disabled while nothing has been bought.
		assertFalse(premium.findViewById(R.id.premium_activate).isEnabled());
		// When the store does not take payment, Buy stays on the screen, shows no popup and marks
		// nothing as bought.
		assertSame(premium, Hands.tap(premium, R.id.premium_buy));
		assertNull(Hands.popup());
		assertFalse(SharedSettings.getFeatureBought(premium, "adfree_and_stats"));
		// Clearing the active network makes the phone look offline, so the next Buy must show "No
		// connection".
		shadowOf((ConnectivityManager) premium.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Hands.tap(premium, R.id.premium_buy);
		assertEquals("No connection", Hands.popup());
	}
}

package se.galvolin.quizcross.settings;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.galvolin.quizcross.settings.Taps.text;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.google.android.gcm.GCMRegistrar;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;

import se.galvolin.davinci.DaVinci;
import se.galvolin.host.Phone;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.MainActivity;
import se.galvolin.quizcross.core.statics.Statics;
import se.galvolin.quizcross.settings.notifications.NotificationActivity;
import se.galvolin.quizcross.settings.premium.PremiumActivity;
import se.galvolin.quizcross.settings.shared.SharedSettings;

/** The settings hub (job 49), notifications (54), language (55), about (56) and premium (57, unpaid). */
@RunWith(Phone.Runner.class)
public class SettingsTest {

	/** The main screen's settings item: the hub, its star info popup answered. */
	static Activity settings(MainActivity main) throws Exception {
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		Activity settings = Phone.follow();
		assertEquals("Stars", Taps.popup());
		Taps.answer("OK");
		return settings;
	}

	@Test
	public void theHubShowsTheAccountAndStarsStoresTheSwitchesAndOpensEachSettingsScreen() throws Exception {
		Taps.accounts("sea1");
		Taps.stars("sea1", 40);
		Activity hub = settings(Taps.signedIn("sea1"));
		assertTrue(Phone.texts(hub).containsAll(asList("Logged in as sea1", "40 x", "40 stars collected")));
		Taps.tap(hub, R.id.preference_sound);
		Taps.tap(hub, R.id.preference_animations);
		assertFalse(SharedSettings.soundEnabled.get());
		assertFalse(SharedSettings.animationsEnabled.get());
		Taps.tap(hub, R.id.rl_preference_starpoints);
		assertEquals("Stars", Taps.popup());
		Taps.answer("OK");
		assertEquals("Question language: English", text(hub, R.id.preference_language));
		Object[][] rows = { { R.id.preference_accountsettings, SettingsAccountActivity.class }, { R.id.preference_about, AboutActivity.class },
				{ R.id.preference_upgrade, PremiumActivity.class }, { R.id.preference_language, SettingsLanguageSelectionActivity.class } };
		for (Object[] row : rows) {
			assertSame(row[1], Taps.tap(hub, (Integer) row[0]).getClass());
			assertSame(hub, Phone.back());
		}
		assertTrue(Taps.tap(hub, "Notifications") instanceof NotificationActivity);
	}

	@Test
	public void pushOnSendsTheIdPushOffOnlyUnregistersAndSoundAndVibrationWaitForPush() throws Exception {
		SharedSettings.setNotificationsEnabled(Phone.app(), false);
		// the game board registered the phone before
		GCMRegistrar.register(Phone.app(), Statics.GCM_SENDER_ID);
		Phone.idle();
		String id = GCMRegistrar.getRegistrationId(Phone.app());
		Taps.accounts("seb1");
		Activity push = Taps.tap(settings(Taps.signedIn("seb1")), "Notifications");
		assertFalse(push.findViewById(R.id.notification_soundholder).isEnabled());
		Taps.tap(push, R.id.notifications_enabled);
		assertEquals(id, Phone.server().account("seb1").get("pushId").asText());
		assertTrue(push.findViewById(R.id.notification_vibrationholder).isEnabled());
		Taps.tap(push, R.id.notifications_soundenabled);
		Taps.tap(push, R.id.notifications_vibrationenabled);
		assertTrue(SharedSettings.isNotificationSoundEnabled(push));
		assertFalse(SharedSettings.isNotificationVibrationEnabled(push));
		Taps.tap(push, R.id.notifications_enabled);
		assertFalse(SharedSettings.isNotificationsEnabled(push));
		assertEquals("", GCMRegistrar.getRegistrationId(push));
		assertEquals(id, Phone.server().account("seb1").get("pushId").asText());
		assertFalse(push.findViewById(R.id.notification_soundholder).isEnabled());
		assertFalse(push.findViewById(R.id.notifications_vibrationenabled).isClickable());
	}

	@Test
	public void aChosenLanguageRestartsTheAppInIt() throws Exception {
		Taps.accounts("sec1");
		MainActivity before = Taps.signedIn("sec1");
		Activity languages = Taps.tap(settings(before), R.id.preference_language);
		Activity main = Taps.tap(languages, "Swedish");
		assertTrue(main instanceof MainActivity);
		assertTrue(before.isFinishing());
		assertNotSame(before, main);
		assertEquals("sv", main.getResources().getConfiguration().locale.getLanguage());
		assertEquals("sv", DaVinci.getConnector().getSession().getLang());
		assertEquals("sec1", DaVinci.getUser().getUsername());
	}

	@Test
	public void aboutShowsTheCreditsAndOpensTheAppsPages() throws Exception {
		Taps.accounts("sed1");
		Activity about = Taps.tap(settings(Taps.signedIn("sed1")), R.id.preference_about);
		assertTrue(Phone.texts(about).containsAll(asList("Visit www.trivia.example", "Copyright © " + Calendar.getInstance().get(Calendar.YEAR))));
		Taps.tap(about, "Facebook");
		Taps.tap(about, "Twitter");
		assertEquals(Statics.URL_QUIZCROSS_AT_FACEBOOK, Phone.outside.get(0).getDataString());
		assertEquals(Statics.URL_QUIZCROSS_AT_TWITTER, Phone.outside.get(1).getDataString());
	}

	@Test
	public void theStoreAnswersUnpaidAndOfflineTheUpgradeIsNotBought() throws Exception {
		Taps.accounts("see1");
		Activity premium = Taps.tap(settings(Taps.signedIn("see1")), R.id.preference_upgrade);
		assertEquals("Upgrade for $2.99", text(premium, R.id.premium_buy));
		assertFalse(premium.findViewById(R.id.premium_activate).isEnabled());
		assertSame(premium, Taps.tap(premium, R.id.premium_buy));
		assertNull(Taps.popup());
		assertFalse(SharedSettings.getFeatureBought(premium, "adfree_and_stats"));
		shadowOf((ConnectivityManager) premium.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Taps.tap(premium, R.id.premium_buy);
		assertEquals("No connection", Taps.popup());
	}
}

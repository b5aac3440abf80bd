/*
 * Feeds push payloads through Phone.deliverPush and checks the notifications the app posts, or the
 * board refresh it does instead. As the expected texts show, a payload is a format key followed by
 * @-separated arguments, with + for spaces; for example, finished_game_format@bob reads "Your game
 * with bob is finished". The first test takes the notification settings from their defaults to
 * sound on, vibration off, and then all off. The second covers a push refreshing an open board,
 * and chat pushes held back while the chat is up.
 */
package se.galvolin.quizcross.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNotificationManager;

import se.galvolin.host.Phone;
import se.galvolin.quizcross.Hands;
import se.galvolin.quizcross.Hands.Player;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.DispatchActivity;
import se.galvolin.quizcross.core.MainActivity;
import se.galvolin.stubserver.GameServer;

/** Push messages delivered through the push stand-in, as notifications or board refreshes. */
@RunWith(Phone.Runner.class)
public class PushTest {

	/**
	 * Both fields are made per test instance, and the shadow reads what the manager has posted.
	 */
	private final NotificationManager manager = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
	private final ShadowNotificationManager notifications = shadowOf(manager);

	/** Delivers the payload and returns the text of the one notification then shown, or null. */
	private String push(String payload) throws Exception {
		Bundle data = new Bundle();
		data.putString("payload", payload);
		Phone.deliverPush(data);
		// The assert allows zero or one posted notification, and the text is always read from id
		// 1. With none posted, the notification and the result are null.
		assertEquals(notifications.size() == 0 ? 0 : 1, notifications.getAllNotifications().size());
		Notification n = notifications.getNotification(1);
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void eachPayloadShowsOneNotificationAwayFromTheMainScreenAsTheSettingsSay() throws Exception {
		MainActivity main = (MainActivity) Peer.player("pua").open();
		// An invite push on the main screen shows nothing, so the test moves to settings before
		// the other payloads.
		assertNull(push("game_invite_format@bob+lee"));

		main.onOptionsItemSelected(new ActionMenuItem(main, 0, R.id.menu_settings, 0, 0, ""));
		// With the Notifications settings screen on top, away from the main screen, each payload
		// below shows a notification.
		Activity settings = Hands.tap(Phone.follow(), "Notifications");
		assertEquals("bob: hi there", push("%@:hi+there@bob"));
		assertEquals("see you", push("rchat_message_see+you"));
		assertEquals("It's your turn in one or more games", push("pending_games"));
		assertEquals("Your game with bob is finished", push("finished_game_format@bob"));
		assertEquals("bob lee wants to play with you", push("game_invite_format@bob+lee"));
		assertEquals("bob accepted your game", push("game_invite_accepted_format@bob"));
		assertEquals("bob needs to update the app to keep playing", push("opponent_must_upgrade@bob"));
		// By default the notification opens DispatchActivity, has no sound and only vibrates.
		Notification n = notifications.getNotification(1);
		assertEquals(DispatchActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertNull(n.sound);
		assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);

		((CheckBox) settings.findViewById(R.id.notifications_soundenabled)).setChecked(true);
		((CheckBox) settings.findViewById(R.id.notifications_vibrationenabled)).setChecked(false);
		// With sound on and vibration off, the next notification plays the bundled correct sound
		// and has no defaults.
		push("pending_games");
		n = notifications.getNotification(1);
		assertEquals(Uri.parse("android.resource://se.galvolin.quizcross/" + R.raw.correct), n.sound);
		assertEquals(0, n.defaults);

		// Cancelling first makes the null below mean that no new notification came, not that an
		// old one was left over.
		manager.cancelAll();
		((CheckBox) settings.findViewById(R.id.notifications_enabled)).setChecked(false);
		assertNull(push("pending_games"));
	}

	@Test
	public void anOpenBoardRefreshesOnAPushAndChatMessagesWaitWhileTheChatShows() throws Exception {
		Player a = Peer.player("pba"), b = Peer.player("pbb");
		long id = a.game(b, GameServer.CASUAL);
		// Here a plays tile 0 with one answer right, so the board opens on Waiting, with b to
		// move.
		a.play(id, 0, 1);
		Activity board = Hands.tap(a.open(), "Playing with " + b.user.getUsername());
		assertEquals(true, Phone.texts(board).contains("Waiting"));
		// b's move reaches the server only. The open board shows Your turn after the pending_games
		// push, which both notifies and refreshes it.
		b.play(id, 3, 1);
		assertEquals("It's your turn in one or more games", push("pending_games"));
		assertEquals(true, Phone.texts(board).contains("Your turn"));

		// Cleared so the nulls below come only from chat pushes that were held back.
		manager.cancelAll();
		// The sidebar's chat row, tapped as it lies closed under the board's first popup
		((ViewGroup) board.findViewById(R.id.game_sidebar)).getChildAt(0).performClick();
		Phone.follow();
		// While the chat shows, both chat payloads give no notification, but an accept push still
		// does.
		assertNull(push("%@:hi@" + b.user.getUsername()));
		assertNull(push("rchat_message_hi"));
		assertEquals(b.user.getUsername() + " accepted your game", push("game_invite_accepted_format@" + b.user.getUsername()));
	}
}

/*
 * Drives the popup queue through a bare `BaseFragmentActivity` subclass. The subclass records
 * every answer and animation request, while Robolectric's main looper and `ShadowDialog` expose
 * the dialog that is currently showing. Popups are added through `getPopupHandler().addPopup`, and
 * the main looper is idled so the handler can show the next one. Buttons are pressed on the latest
 * dialog, and the recorded answers are compared as one string. The tests cover queue order,
 * duplicate ids, showing only while resumed, animation popups that block the queue, answer codes
 * per popup, and hints shown once.
 */
package se.galvolin.quizcross.popups;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import se.galvolin.ad.AdHandler;
import se.galvolin.ad.adconfigdefault.QuizCrossAdConfigDefault;
import se.galvolin.quizcross.MagQuiz;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.popups.objects.PopupData;
import se.galvolin.quizcross.popups.objects.PopupDialogData;
import se.galvolin.quizcross.settings.shared.SharedSettings;
import se.galvolin.quizcross.util.AdCodeAssets;
import se.galvolin.quizcross.util.AdJsonParser;

/** The popup queue as the screens use it: getPopupHandler().addPopup(new PopupDialogData(id, listener ...)). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PopupHandlerTest {

	/** A screen that takes the popup answers, as GameActivity or SettingsAccountActivity do. */
	public static class Screen extends BaseFragmentActivity implements IPopupListener {
		/**
		 * Each answer is appended as "id:result", with "=data" when data is present, followed by a
		 * space. The tests compare the whole string.
		 */
		final StringBuilder results = new StringBuilder();
		/**
		 * Counts `runAnimation` calls. Returning true makes the queue wait for
		 * `popupAnimationDone`.
		 */
		int animations;

		public Screen() {
			super(false);
		}

		@Override
		protected void myOnCreate(Bundle icicle) {
			super.myOnCreate(icicle);
			// An empty layout is enough, since only dialogs are looked at.
			setContentView(new FrameLayout(this));
		}

		@Override
		public void onDialogResult(int popupId, int resultCode, Object data) {
			results.append(popupId).append(':').append(resultCode).append(data == null ? "" : "=" + data).append(' ');
		}

		@Override
		public boolean runAnimation(int popupId) {
			animations++;
			return true;
		}
	}

	private ActivityController<Screen> controller;
	private Screen screen;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		SharedSettings.init(app);
		MagQuiz.setReboot(false);
		try {
			// The ad handler is created only when `getInstance` throws, so later tests in the same
			// run reuse it.
			AdHandler.getInstance();
		} catch (IllegalStateException e) {
			AdHandler.initAdHandler(app, "1.0", new AdJsonParser(), new QuizCrossAdConfigDefault(), new AdCodeAssets());
		}
		controller = Robolectric.buildActivity(Screen.class).setup();
		screen = controller.get();
	}

	private static void idle() {
		// Runs the queued main-looper tasks, which is where the handler shows the next popup.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Dialog showing() {
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		// Null when no dialog was ever shown or the latest one has been dismissed.
		return d != null && d.isShowing() ? d : null;
	}

	private String text(int id) {
		return ((TextView) showing().findViewById(id)).getText().toString();
	}

	private void press(int buttonId) {
		// Clicks the button, then idles so that the next queued popup is already showing for the
		// following assertion.
		showing().findViewById(buttonId).performClick();
		idle();
	}

	private void add(PopupData data) {
		screen.getPopupHandler().addPopup(data);
	}

	@Test
	public void showsInOrderOneAtATimeWithoutRepeats() {
		add(new PopupDialogData(21, screen));
		add(new PopupDialogData(22, screen));
		// A second 21 added while the first is still queued is dropped, so three popups show and
		// three answers are recorded.
		add(new PopupDialogData(21, screen));
		add(new PopupDialogData(23, screen));
		assertEquals("Password too short", text(R.id.txt_dialog_header));
		press(R.id.btn_dialog_1);
		assertEquals("Passwords differ", text(R.id.txt_dialog_header));
		press(R.id.btn_dialog_1);
		assertEquals("Invalid email address", text(R.id.txt_dialog_header));
		press(R.id.btn_dialog_1);
		assertEquals(null, showing());
		assertEquals("21:0 22:0 23:0 ", screen.results.toString());

		// Invites carry the game id: the same game is queued once, another game again
		PopupDialogData invite = new PopupDialogData(17, screen, new String[] {"anna", "Blitz"});
		invite.setId(7);
		invite.setData("game7");
		add(invite);
		PopupDialogData again = new PopupDialogData(17, screen, new String[] {"anna", "Blitz"});
		again.setId(7);
		add(again);
		PopupDialogData other = new PopupDialogData(17, screen, new String[] {"bo", "Casual"});
		other.setId(8);
		add(other);
		assertEquals("anna wants to play a Blitz game with you.", text(R.id.txt_dialog_content));
		// Cancelling the invite records -1 with its data. The duplicate for game 7 never shows, so
		// the invite for game 8 is next.
		showing().cancel();
		idle();
		assertEquals("bo wants to play a Casual game with you.", text(R.id.txt_dialog_content));
		press(R.id.btn_dialog_1);
		assertEquals(null, showing());
		assertEquals("21:0 22:0 23:0 17:-1=game7 17:0 ", screen.results.toString());
	}

	@Test
	public void showsOnlyWhileResumed() {
		// While paused, neither the dialog nor the animation popup runs.
		controller.pause();
		add(new PopupDialogData(25, screen));
		add(new PopupData(2, screen));
		assertEquals(null, showing());
		assertEquals(0, screen.animations);
		controller.resume();
		// Resuming shows the dialog that was queued first.
		assertEquals("Resign?", text(R.id.txt_dialog_header));
		press(R.id.btn_dialog_1);
		assertEquals("25:0 ", screen.results.toString());

		// The animation popup runs next; nothing else shows until it is done
		assertEquals(1, screen.animations);
		add(new PopupDialogData(35, screen));
		assertEquals(null, showing());
		screen.getPopupHandler().popupAnimationDone();
		assertEquals("Delete question?", text(R.id.txt_dialog_header));
	}

	@Test
	public void answersAsTheCallersReadThem() {
		// Rematch is the second button of 13, read as 1 (GameActivity)
		add(new PopupDialogData(13, screen));
		press(R.id.btn_dialog_2);
		// 29 shows only buttons 3 and 4: twitter is read as 1 (StatisticsFragment, AvatarFragment)
		add(new PopupDialogData(29, screen, new String[] {"3", "50"}));
		assertEquals("You have 3 stars and need 50. Invite friends to earn more.", text(R.id.txt_dialog_content));
		press(R.id.btn_dialog_4);
		// The report reason is kept as 1..4 for Answer.setFeedback, 0 being no feedback
		add(new PopupDialogData(19, screen));
		press(R.id.btn_dialog_3);
		assertEquals("13:1 29:1 19:3 ", screen.results.toString());
	}

	@Test
	public void hintIsShownOnceUnlessForced() {
		// A popup without a listener records no answer. Answering it marks the hint as seen, so
		// the next add shows nothing.
		add(new PopupDialogData(27));
		press(R.id.btn_dialog_1);
		add(new PopupDialogData(27));
		assertEquals(null, showing());
		PopupDialogData tap = new PopupDialogData(27);
		// `setForceShow` shows the hint even though it has been seen.
		tap.setForceShow(true);
		add(tap);
		assertEquals("Stars", text(R.id.txt_dialog_header));
		press(R.id.btn_dialog_1);

		// Stays read in the next screen
		Screen next = Robolectric.buildActivity(Screen.class).setup().get();
		// A fresh screen still skips the hint, so the seen state outlives the screen.
		next.getPopupHandler().addPopup(new PopupDialogData(27));
		assertEquals(null, showing());
	}
}

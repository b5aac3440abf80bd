/*
 * Settings screen where the user switches push notifications, sound and vibration on or off, with
 * each choice saved through SharedSettings. Turning push on registers with GCM and sends the
 * registration ID to the server as a RequestRegisterPushId. Turning push off stops any polling and
 * unregisters. When GCM has no ID yet, a Timer polls until one appears, sends it once and then
 * stops. The gcmTimer field is shared by the push toggle, registerForGCM and onDestroy, so that
 * one poll can be cancelled from any of them.
 */
package se.galvolin.quizcross.settings.notifications;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.google.android.gcm.GCMRegistrar;

import java.util.Timer;
import java.util.TimerTask;

import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.RequestCallback;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.connector.requests.user.RequestRegisterPushId;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.core.statics.Statics;
import se.galvolin.quizcross.settings.shared.SharedSettings;
import se.galvolin.quizcross.util.Toolkit;
import se.galvolin.quizcross.views.CustomScrollView;

public class NotificationActivity extends BaseFragmentActivity {

	/**
	 * Static, so one handler is shared by every instance of this activity.
	 */
	private static final Handler handler = new Handler();

	/**
	 * Holds the poll started by registerForGCM. It is null when no poll was started and after
	 * cancelGcmTimer. It is not cleared when the task cancels its own timer.
	 */
	private Timer gcmTimer;

	@Override
	protected void myOnCreate(Bundle icicle) {
		super.myOnCreate(icicle);
		setContentView(R.layout.activity_settings_notifications);

		ActionBar ab = getSupportActionBar();
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		ab.setDisplayHomeAsUpEnabled(true);
		TextView customView = (TextView) LayoutInflater.from(this).inflate(R.layout.ab_textview, null);
		customView.setText(getString(R.string.pref_notification_enabled));
		customView.setTypeface(getTypeFace());
		ab.setDisplayShowTitleEnabled(false);
		ab.setCustomView(customView);
		ab.setDisplayShowCustomEnabled(true);

		// =============== Controls =================

		final CheckBox push = (CheckBox) findViewById(R.id.notifications_enabled);
		final CheckBox sound = (CheckBox) findViewById(R.id.notifications_soundenabled);
		final CheckBox vibrate = (CheckBox) findViewById(R.id.notifications_vibrationenabled);

		push.setChecked(SharedSettings.isNotificationsEnabled(this));
		sound.setChecked(SharedSettings.isNotificationSoundEnabled(this));
		vibrate.setChecked(SharedSettings.isNotificationVibrationEnabled(this));

		// The starting state follows the saved push setting: the sound and vibration rows are
		// locked while push is off. The push listener below keeps them in step after that.
		if (!push.isChecked()) {
			((RelativeLayout) findViewById(R.id.notification_soundholder)).setEnabled(false);
			((RelativeLayout) findViewById(R.id.notification_vibrationholder)).setEnabled(false);
			sound.setClickable(false);
			vibrate.setClickable(false);
		}

		push.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

				SharedSettings.setNotificationsEnabled(NotificationActivity.this, isChecked);

				if (!isChecked) {
					// The poll is cancelled before unregistering, so a pending task stops checking
					// for an ID once the user has turned push off.
					cancelGcmTimer();
					GCMRegistrar.unregister(NotificationActivity.this);
				} else {
					registerForGCM();
				}

				// The row enabling is posted rather than done inline. isChecked is final so that
				// the runnable can read it later.
				handler.post(new Runnable() {

					@Override
					public void run() {
						((RelativeLayout) findViewById(R.id.notification_soundholder)).setEnabled(isChecked);
						((RelativeLayout) findViewById(R.id.notification_vibrationholder)).setEnabled(isChecked);
						sound.setClickable(isChecked);
						vibrate.setClickable(isChecked);
					}
				});
			}
		});

		sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedSettings
						.setNotificationSoundEnabled(NotificationActivity.this, isChecked);
			}
		});

		vibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedSettings.setNotificationVibrationEnabled(NotificationActivity.this,
						isChecked);
			}
		});

		final CustomScrollView scroll = (CustomScrollView) findViewById(R.id.notification_rootscroll);
		BaseFragmentActivity.fixBackgroundRepeat(scroll);
		LinearLayout root = (LinearLayout) findViewById(R.id.notification_rootlinear);
		changeFonts((ViewGroup) root.getParent());
	}

	@Override
	public void onDestroy() {
		// Stops the poll so its task does not keep running for an activity that is gone.
		cancelGcmTimer();
		super.onDestroy();
	}

	/**
	 * Calling this twice does nothing extra, because the field is nulled after the first cancel.
	 */
	private void cancelGcmTimer() {
		if (gcmTimer != null) {
			gcmTimer.cancel();
			gcmTimer = null;
		}
	}

	/**
	 * Registers for push notifications by GCM and pushes the ID to the Quiz servers.
	 */
	private void registerForGCM() {

		// GCMRegistrar throws from these checks when the device or manifest cannot use GCM, which
		// ends the toggle handler at this point.
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		final String regId = GCMRegistrar.getRegistrationId(this);
		Toolkit.Logd("GCM", "Regid: " + regId);

		//If we havent got an GCM ID yet.
		if (regId.equals("")) {
			// register returns before an ID exists, which is why a timer follows to poll for it.
			GCMRegistrar.register(this, Statics.GCM_SENDER_ID);

			//Set up a timer which polls until GCM gives us an ID.
			cancelGcmTimer();
			final Timer timer = new Timer();
			gcmTimer = timer;
			timer.schedule(new TimerTask() {

				// Makes sure this task sends the ID at most once, even though the timer keeps
				// firing until the cancel below.
				private boolean isIDPushed = false;

				@Override
				public void run() {
					// This runs on the timer's own thread. The first check is at 3 s, then at 6 s,
					// 9 s and so on, until a non-empty ID appears.
					final String regId = GCMRegistrar.getRegistrationId(NotificationActivity.this);
					if (!regId.equalsIgnoreCase("") && !isIDPushed) {
						isIDPushed = true;

						//Push it to the servers, this can be done from any thread.
						DaVinci.getExecutor().scheduleRequest(
								new RequestRegisterPushId(GCMRegistrar.getRegistrationId(NotificationActivity.this)), new RequestCallback<User>() {

									@Override
									public void received(DomainRequest<User> request, User response) {
										Toolkit.Logd("GCM", "GCM id pushed to Quiz servers");
									}
								});

						//We have pushed it, so we can cancel this timertask.
						timer.cancel();
					}
				}
			}, 3000L, 3000L);
		} else {
			// The ID is already known, so it is sent to the server at once with no polling.
			Toolkit.Logd("GCM", "Already registered");
			//Push it to the servers, this can be done from any thread.
			DaVinci.getExecutor().scheduleRequest(
					new RequestRegisterPushId(GCMRegistrar.getRegistrationId(this)), new RequestCallback<User>() {

						@Override
						public void received(DomainRequest<User> request, User response) {
							Toolkit.Logd("GCM", "GCM id pushed to Quiz servers");
						}
					});
		}

	}
}

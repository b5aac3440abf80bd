/*
 * Base activity that starts only when no reboot is pending and a user exists, unless built with
 * needUser false. Subclass setup and teardown go through myOnCreate, myOnResume and myOnDestroy,
 * and flags throw if an override skips super. Lifecycle calls are forwarded to the ad handler,
 * Flurry and the Facebook event logger. Once created, the activity is registered with the event
 * handler: request events toggle the progress spinner, and a force-upgrade event blocks play with
 * a dialog. A shared, lazily loaded typeface serves the font changes.
 */
package se.galvolin.quizcross.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.AppEventsLogger;
import com.flurry.android.FlurryAgent;

import se.galvolin.ad.AdHandler;
import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.connector.events.ScheduleRequestDoneEvent;
import se.galvolin.davinci.connector.events.ScheduleRequestEvent;
import se.galvolin.davinci.event.EventListener;
import se.galvolin.quizcross.MagQuiz;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.statics.Statics;
import se.galvolin.quizcross.events.ForceUpgradeEvent;
import se.galvolin.quizcross.popups.PopupHandler;
import se.galvolin.quizcross.popups.PopupHelper;
import se.galvolin.quizcross.util.Toolkit;

public class BaseFragmentActivity extends SherlockFragmentActivity {

	private String tag = "BaseFragmentActivity";

	
	/**
	 * Set only in myOnCreate; onDestroy and BaseFragment.onCreateView check it.
	 */
	private boolean created = false;
	private boolean myOnCreateWasCalled = false;
	private boolean myOnDestroyWasCalled = false;

	/**
	 * When false, the activity may start with no logged-in user; only a pending reboot then ends
	 * it.
	 */
	private boolean needUser = true;

	private PopupHandler popupHandler;

	private boolean visible;
	
	/**
	 * Set by the force-upgrade event, so the next onResume finishes the activity instead of
	 * resuming it.
	 */
	private boolean finishNow;

	/**
	 * Static, so every activity reuses one typeface once any of them has loaded it.
	 */
	static private Typeface tf;

	public BaseFragmentActivity() {

	}

	public BaseFragmentActivity(boolean needUser) {
		super();
		this.needUser = needUser;
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		AdHandler.getInstance().onCreate(this);

		Toolkit.setApplicationLocaleFromSettings(this);

		// On this path myOnCreate is skipped, so created stays false and onDestroy skips
		// myOnDestroy.
		if (MagQuiz.isReboot() || (DaVinci.getUser() == null && needUser)) {
			onReboot();
			finish();
			return;
		}

		// The flag is reset so that only the base myOnCreate, reached through super, can set it.
		myOnCreateWasCalled = false;
		this.myOnCreate(icicle);
		if (!myOnCreateWasCalled) {
			throw new RuntimeException("Super was not called.");
		}

		// No databases yet means this is a new install
		if (databaseList().length == 0)
			PopupHelper.setIsNewInstallSetting(this);

	}

	/**
	 * This function will be called in onCreate for this Activity. It should be
	 * overridden instead of onCreate.
	 */
	protected void myOnCreate(Bundle icicle) {

		if (DaVinci.getEventHandler() != null) {
			DaVinci.getEventHandler().registerListeners(this);
		} else {
			Toolkit.Loge(tag, "*************************** DaVinci couldn't register its listeners !!!");
		}

		myOnCreateWasCalled = true;
		created = true;

		popupHandler = new PopupHandler(this, this.getSupportFragmentManager());

		// Android needs window features requested before content is set, so overrides should call
		// super before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}
    
	@Override
	public void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, Statics.FACEBOOK_APP_ID);
		AdHandler.getInstance().onResume(this);

		// The check is repeated because a reboot or user loss can happen while the activity is in
		// the background.
		if (MagQuiz.isReboot() || (DaVinci.getUser() == null && needUser)) {
			onReboot();
			finish();
			return;
		}

		if (finishNow) {
			finish();
		} else {
			this.myOnResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		AdHandler.getInstance().onPause(this);
		// visible becomes true again only in myOnResume, so onForceUpgrade shows its dialog only
		// while the activity is resumed.
		visible = false;
		popupHandler.onPause();
	}

	/**
	 * Run this in onResume in all child classes.
	 */
	protected void myOnResume() {
		visible = true;
		try {
			// A failure here is ignored; its stack trace is printed only when the exception has a
			// message.
			setSupportProgressBarIndeterminateVisibility(false);
		} catch (Exception e) {
			if (e.getMessage() != null) {
				e.printStackTrace();
			}
		}
		popupHandler.onResume();
		
		invalidateOptionsMenu();
	}

	@Override
	protected void onStart() {
		super.onStart();
		AdHandler.getInstance().onStart(this);
		try {
			FlurryAgent.onStartSession(this, Statics.KEY_FLURRY_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		AdHandler.getInstance().onStop(this);
		try {
			FlurryAgent.onEndSession(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@EventListener
	public void onLoading(ScheduleRequestEvent event) {
		// The spinner is shown only while the executor still has queued requests.
		if (event.getRequestExecutor().queueSize() > 0) {
			setSupportProgressBarIndeterminateVisibility(true);
		}
		invalidateOptionsMenu();
	}
	
	@EventListener
	public void onDoneLoading(ScheduleRequestDoneEvent event) {
		// The queue of the scheduling event is checked, and the spinner is hidden only once it has
		// emptied.
		if (event.getPreviousEvent().getRequestExecutor().queueSize() == 0) {
			setSupportProgressBarIndeterminateVisibility(false);
		}
		invalidateOptionsMenu();
	}
	
	@EventListener
	public void onForceUpgrade(ForceUpgradeEvent event) {
		// The flag is set even when no dialog is shown, so a hidden activity finishes on its next
		// resume.
		finishNow = true;
		if (isVisible()) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setCancelable(false);
			alertDialog.setTitle(getResources().getString(R.string.rumble_needs_an_update));
			alertDialog.setMessage(getResources().getString(R.string.you_need_to_upgrade_rumble_to_a_newer_version_to_continue_playing));
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Opens the store page for this app's package, then closes the activity.
					Intent marketIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
					startActivity(marketIntent);
					finish();
				}
			});
			// Showing a dialog on a finishing activity would fail, so it is skipped.
			if(!isFinishing()) {
				alertDialog.show();
			}
		}
	}
	
	protected void onReboot() {
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (DaVinci.getEventHandler() != null) {
			DaVinci.getEventHandler().unRegisterListeners(this);
		}
		
		// Listeners are unregistered above in every case, but myOnDestroy runs only if myOnCreate
		// ran.
		if (!this.isCreated())
			return;

		myOnDestroyWasCalled = false;
		this.myOnDestroy();
		if (!myOnDestroyWasCalled) {
			throw new RuntimeException("Super was not called.");
		}
	}

	protected void myOnDestroy() {
		myOnDestroyWasCalled = true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home button acts as back and finishes the activity.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	protected AlertDialog getAlertDialog(String title, String message) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);

		return alertDialog;
	}
	
	public boolean isVisible() {
		return visible;
	}

	public PopupHandler getPopupHandler() {
		return popupHandler;
	}
	
	/**
	 * Walks the tree depth-first: TextViews get the typeface, and nested ViewGroups are handled
	 * recursively.
	 */
	public void changeFonts(ViewGroup root) {
		
		if (tf == null) {
			tf = Typeface.createFromAsset(getAssets(), "fonts/edgothic.ttf");
		}
		
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof TextView) {
                ((TextView) v).setTypeface(tf);
            } else if (v instanceof Button) {
                ((Button) v).setTypeface(tf);
            } else if (v instanceof EditText) {
                ((EditText) v).setTypeface(tf);
            } else if (v instanceof ViewGroup) {
                changeFonts((ViewGroup) v);
            }
        }
        
	}
	
    public Typeface getTypeFace() {
    	
		if (tf == null) {
			tf = Typeface.createFromAsset(getAssets(), "fonts/edgothic.ttf");
		}
		
    	return tf;
    }
	
    /**
     * Backgrounds that are not bitmaps, or that are missing, are left as they are.
     */
    public static void fixBackgroundRepeat(View view) {
        Drawable bg = view.getBackground();
        if(bg != null) {
            if(bg instanceof BitmapDrawable){
                BitmapDrawable bmp = (BitmapDrawable) bg;
                // Without mutate, other views that use the same drawable would also start tiling.
                bmp.mutate(); // make sure that we aren't sharing state anymore
                bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        }
    }

    public boolean isCreated() {
    	return this.created;
    }
}

/*
 * Pre-round splash screen. It reads gameID, roundID and game mode from the extras, then finds that
 * round in the cached game. If the other player has already played the round, it shows a
 * score-based hint, and it always loads a full-screen category image. The category label is placed
 * only after the window gains focus, because its size and the image position are known only then.
 * The play button launches GameQuestionActivity with the same three values. Sounds start on resume
 * and are released on pause, and on destroy the drawables are detached.
 */
package se.galvolin.quizcross.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.connector.domains.Game;
import se.galvolin.davinci.connector.domains.Round;
import se.galvolin.davinci.connector.domains.quizcross.QuizRound;
import se.galvolin.davinci.connector.requests.game.RequestReadGame;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.core.statics.Statics;
import se.galvolin.quizcross.game.tools.GameHelper;
import se.galvolin.quizcross.settings.shared.SharedSettings;
import se.galvolin.quizcross.util.Toolkit;

/**
 * Activity that loads the round data and displays the start view
 * for categories games.
 */
public class PregameSplashActivity extends BaseFragmentActivity {

	private static final String tag = "PregameSplash";
	/**
	 * Both ids start at 0. round stays null unless the requested round number is found in the
	 * cached game.
	 */
	private int roundID = 0;
	private QuizRound round;
	private int introID = 0;
	private MediaPlayer hihatLoop;
	private long gameID = 0;
	private int gameType = 0;
	private SoundPool soundpool;
	/**
	 * Makes sure the category label is set up only on the first focus change that has a round.
	 */
	private boolean textSet = false;

	protected void myOnCreate(Bundle savedInstanceState) {
		super.myOnCreate(savedInstanceState);
		setContentView(R.layout.activity_pregame);
		getSupportActionBar().hide();

		// Find out what round to load
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			// Missing ids read as -1, which the check below rejects.
			gameID = bundle.getLong("gameID", -1);
			roundID = bundle.getInt("roundID", -1);
			gameType = bundle.getInt(Statics.BUNDLE_GAME_MODE, 0);
			Toolkit.Logd(tag, "gameID: " + gameID + ", roundID: " + roundID
					+ ", gameType: " + gameType);

			// A valid request needs gameID of at least 1 and roundID of at least 0. finish() only
			// schedules the close, so the rest of myOnCreate still runs.
			if (gameID < 1 || roundID < 0) {
				finish();
			}
		} else {
			// No bundle passed so finish this activity.
			finish();
		}

		// Set up the game board
		Game game = DaVinci.getExecutor().scheduleCachedRequest(
				new RequestReadGame(gameID), null);

		// Make sure that the requested round id exists in the game.
		if (game != null) {
			// Rounds are matched by their round number, and the loop stops at the first match.
			for (Round baseRound : game.getRounds()) {
				if (baseRound.getRound() == roundID) {
					boolean isPlayer1 = GameHelper.isPlayer1(game);

					TextView tv = (TextView) findViewById(R.id.pregame_extratext);
					if (isPlayer1) {
						// The hint is formatted with the other player's score plus one. For
						// example, a score of 2 is shown as 3.
						if (baseRound.isPlayer2Done()) {
							tv.setText(getResources()
									.getString(
											R.string.quiz_view_text_steal_info,
											baseRound.getPlayer2Score() + 1));
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (baseRound.isPlayer1Done()) {
							tv.setText(getResources()
									.getString(
											R.string.quiz_view_text_steal_info,
											baseRound.getPlayer1Score() + 1));
							tv.setVisibility(View.VISIBLE);
						}
					}
					ImageView img = (ImageView) findViewById(R.id.pregame_catimage);
					// Every matched round must be a QuizRound, because the cast would fail
					// otherwise.
					this.round = (QuizRound) baseRound;

					// The image is decoded down-sampled to about the display size, instead of at
					// full resolution.
					Point p = Toolkit.getDisplaySize(getWindowManager()
							.getDefaultDisplay());
                                        img.setImageBitmap(Toolkit.decodeSampledBitmapFromResource(
									getResources(), getCategoryImage(round.getCategory()), p.x, p.y));

					break;
				}
			}
		}

		Button button = (Button) findViewById(R.id.pregame_playbutton);
		// MULTIPLY tints the existing button background with the green button colour.
		button.getBackground().setColorFilter(getResources().getColor(R.color.greenbutton), PorterDuff.Mode.MULTIPLY);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Disabling the button blocks a second launch from a double tap. finish() keeps
				// the splash out of the back stack.
				v.setEnabled(false);
				Intent gameQuestionIntent = new Intent(
						PregameSplashActivity.this, GameQuestionActivity.class);
				gameQuestionIntent.putExtra("roundID", roundID);
				gameQuestionIntent.putExtra("gameID", gameID);
				gameQuestionIntent.putExtra(Statics.BUNDLE_GAME_MODE, gameType);
				startActivity(gameQuestionIntent);
				finish();
			}
		});

		RelativeLayout root = (RelativeLayout)findViewById(R.id.pregame_rootrelative);
		BaseFragmentActivity.fixBackgroundRepeat(root);
		// Fonts are changed from the root's parent downward, so views above the root are included.
		changeFonts((ViewGroup) root.getParent());
	}

	@Override
	protected void myOnResume() {
		super.myOnResume();
		// Load sounds and start background noise
		if (SharedSettings.soundEnabled.get()) {
			// Created only when sound is enabled. It allows at most two simultaneous streams.
			soundpool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
			soundpool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				public void onLoadComplete(SoundPool soundPool, int sampleid,
						int status) {
					// Status 0 means the sample loaded. The volume is the music stream's current
					// level over its maximum: for example, 7 of 15 plays at about 0.47.
					if (status == 0) {
						AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
						// Get the volume and convert it to a suiting value
						// (0-1d)
						float actualVolume = (float) audioManager
								.getStreamVolume(AudioManager.STREAM_MUSIC);
						float maxVolume = (float) audioManager
								.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
						float volume = actualVolume / maxVolume;

						// Play the sound
						soundPool.play(sampleid, volume, volume, 1, 0, 1f);
					}
					// The hihat loop starts whenever the load callback fires, even when the intro
					// failed to load.
					hihatLoop = MediaPlayer.create(PregameSplashActivity.this,
							R.raw.hihat_loop);
					if (hihatLoop != null) {
						hihatLoop.setLooping(true);
						hihatLoop.start();
					}
				}
			});
			// The returned sound id is kept in introID for onPause.
			introID = soundpool.load(this, R.raw.intro, 1);
		}
	}

	public void onPause() {
		super.onPause();
		// Both players are released and set to null, so the next myOnResume creates fresh ones.
		if (hihatLoop != null) {
			hihatLoop.stop();
			hihatLoop.release();
			hihatLoop = null;
		}
		if (soundpool != null) {
			soundpool.stop(introID);
			soundpool.release();
			soundpool = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// The home/up item closes the splash. Other items go to the base class.
		case android.R.id.home:
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Maps category numbers to images. Numbers without a case, such as 3, keep the catimg_random
	 * default.
	 */
	public int getCategoryImage(int category) {
		int resourceImage = R.drawable.catimg_random;
		switch (category) {
		case 7: {
			resourceImage = R.drawable.catimg_movie;
			break;
		}
		case 5: {
			resourceImage = R.drawable.catimg_music;
			break;
		}
		case 0: {
			resourceImage = R.drawable.catimg_quizcross;
			break;
		}
		case 1: {
			resourceImage = R.drawable.catimg_geography;
			break;
		}
		case 6: {
			resourceImage = R.drawable.catimg_history;
			break;
		}
		case 2: {
			resourceImage = R.drawable.catimg_science;
			break;
		}
		case 4: {
			resourceImage = R.drawable.catimg_sport;
			break;
		}
		}
		return resourceImage;
	}

	/**
	 * Category 0 hides the label. Every other category calls alignText with a rotation in degrees
	 * and left and top margins in dp. Category 3 and unknown numbers share the same misc settings.
	 */
	public void setUpTextView(int category) {
		TextView tv = (TextView) findViewById(R.id.pregame_boardtext);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				tv.getLayoutParams());
		ImageView img = (ImageView) findViewById(R.id.pregame_catimage);

		switch (category) {
		case 0: {
			tv.setVisibility(View.INVISIBLE);
			break;
		}
		case 1: {
			this.alignText(7, 85, 20, R.string.category_geography, img, tv,
					params);
			break;
		}
		case 2: {
			this.alignText(-3.2f, 82, 10, R.string.category_science, img, tv,
					params);
			break;
		}
		case 3: {
			this.alignText(2, 78, 8, R.string.category_misc, img, tv, params);
			break;
		}
		case 4: {
			this.alignText(0, 55, 10, R.string.category_sports, img, tv, params);
			break;
		}
		case 5: {
			this.alignText(2, 97, 10, R.string.category_music, img, tv, params);
			break;
		}
		case 6: {
			this.alignText(-3, 55, 5, R.string.category_history, img, tv,
					params);
			break;
		}
		case 7: {
			this.alignText(2, 80, 8, R.string.category_movies, img, tv, params);
			break;
		}
		default: {
			this.alignText(2, 78, 8, R.string.category_misc, img, tv, params);
			break;
		}
		}
	}

	public void alignText(float rotation, float leftMargin, float topMargin,
			int textRsc, ImageView img, TextView tv,
			RelativeLayout.LayoutParams params) {
		// The pivot is the label's centre, which is why this needs the measured width and height.
		// fillAfter keeps the label rotated after the animation ends.
		RotateAnimation rot = new RotateAnimation(0, rotation, tv.getWidth()
				/ 2, tv.getHeight() / 2);
		rot.setFillAfter(true);
		tv.startAnimation(rot);
		tv.setText(getResources().getString(textRsc));
		// The text size is recomputed in pixels so the category name fits the label's current
		// width.
		tv.setTextSize(
				TypedValue.COMPLEX_UNIT_PX,
				GameHelper.getFittingTextSize(
						getResources().getString(textRsc), tv.getTextSize(),
						tv.getWidth()));
		// Margins are measured from the image's top-left corner. For example, category 1 sits 85
		// dp right of img.getLeft() and 20 dp below img.getTop().
		params.setMargins(
				(int) Toolkit.dpToPixels(leftMargin, getResources())
						+ img.getLeft(), (int) Toolkit.dpToPixels(topMargin,
						getResources()) + img.getTop(), 0, 0);
		tv.setLayoutParams(params);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// By the first focus change the views have been laid out, so the widths and positions used
		// by alignText are valid.
		if (textSet == false && round != null) {
			setUpTextView(round.getCategory());
			textSet = true;
		}
	}

	/*
	 * Unbinds (clear memory from existing drawable resources)
	 */
	@Override
	public void onDestroy() {
                super.onDestroy();
		// Detaches drawables under the root after super.onDestroy, then asks the VM to collect
		// garbage.
		unbindDrawables(findViewById(R.id.pregame_rootrelative));
		System.gc();
	}

	/*
	 * Unbinds (clear memory from existing drawable resources)
	 */
	private void unbindDrawables(View view) {

		// findViewById returns null when the view is not found, so that case is ignored.
		if (view == null) {
			return;
		}

		if (view.getBackground() != null) {
			// Clearing the callback stops the drawable from holding a reference back to the view.
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			// Children are visited before removeAllViews, because removing them inside the loop
			// would shift the indices being read.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}

	}

}

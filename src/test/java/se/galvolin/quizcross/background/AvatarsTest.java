/*
 * Checks which avatar the game list and the statistics page show. Three fresh players are updated
 * on the server: me with a numeric social id, bundled with avatar 3 and no id, and lost with that
 * id prefixed by 404. The other two start games with me. The phone then signs in through the
 * social login button, using the facebook.id property that tearDown clears.
 */
package se.galvolin.quizcross.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;

import com.facebook.Graph;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import se.galvolin.davinci.connector.requests.user.RequestUpdateUser;
import se.galvolin.host.Phone;
import se.galvolin.quizcross.Hands;
import se.galvolin.quizcross.Hands.Player;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.MainActivity;
import se.galvolin.stubserver.GameServer;

/** Avatars as the screens show them: bundled, the social network's picture, the default when the picture can't be had. */
@RunWith(Phone.Runner.class)
public class AvatarsTest {

	/**
	 * facebook.id is a JVM-wide system property, so it is cleared after each test to keep it out
	 * of the others.
	 */
	@After
	public void tearDown() {
		System.clearProperty("facebook.id");
	}

	@Test
	public void theGameListShowsABundledAvatarOrTheDefaultAndTheStatsTheSignedInUsersPicture() throws Exception {
		Player me = Peer.player("avm"), bundled = Peer.player("avb"), lost = Peer.player("avl");
		// A per-run id keeps this picture apart from earlier runs; nanoTime 123456789 gives 456789
		// and so 93456789.
		String fb = "93" + System.nanoTime() % 1000000;
		update(me, 0, fb);
		update(bundled, 3, null);
		update(lost, 0, "404" + fb);
		bundled.game(me, GameServer.CASUAL);
		lost.game(me, GameServer.CASUAL);
		System.setProperty("facebook.id", fb);
		Activity login = Phone.launch();
		login.findViewById(R.id.login_bt_fblogin).performClick();
		MainActivity main = (MainActivity) Phone.follow();

		// Avatar id 3 maps to avatar_set_0003. The 404-prefixed id ends on the default avatar
		// instead.
		assertEquals(R.drawable.avatar_set_0003, shadowOf(avatar(main, bundled).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.default_facebook_avatar, shadowOf(avatar(main, lost).getDrawable()).getCreatedFromResId());

		main.getMainViewPager().setCurrentItem(3, false);
		Phone.follow();
		BitmapDrawable shown = (BitmapDrawable) ((android.widget.ImageView) main.findViewById(R.id.iv_statistics_myavatar)).getDrawable();
		byte[] png = Graph.picture(fb);
		// The statistics avatar must match the Graph picture for the id at pixel (5, 5), which
		// compares the decoded bitmaps cheaply.
		assertEquals(BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(5, 5), shown.getBitmap().getPixel(5, 5));
		// the user's own picture is dropped from the caches once its 2 days are up (the first time at once)
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getLong("ME_AVATAR_LOADING_DATE", 0) > 0);
	}

	/**
	 * Sets the fields on the player's own User and sends the whole user. usingFacebookImage is on
	 * exactly when an id is given.
	 */
	private static void update(Player p, int avatarId, String facebookId) throws Exception {
		p.user.setAvatarId(avatarId);
		p.user.setFacebookId(facebookId);
		p.user.setUsingFacebookImage(facebookId != null);
		p.send(new RequestUpdateUser(p.user));
	}

	/** The avatar on the game list's row with this opponent. */
	private static android.widget.ImageView avatar(Activity main, Player opponent) {
		// near walks up from the row's playing-with text to the group that holds a profilepic
		// view.
		return (android.widget.ImageView) Hands.near(main, main.getString(R.string.playing_with_, opponent.user.getUsername()), R.id.profilepic);
	}
}

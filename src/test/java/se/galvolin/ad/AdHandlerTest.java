/*
 * Robolectric tests that build an AdHandler as a fresh process would and drive it with JSON ad
 * configs, activity lifecycle calls, and interstitial and banner requests. setUp builds a live
 * activity, resets the handler, and maps the configs' ad unit ids to custom event classes. Helpers
 * then request, load, show and close ads while the main looper is run by hand. Each interstitial
 * callback is logged as one letter in events, so most tests end by checking the exact sequence.
 */
package se.galvolin.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import se.galvolin.ad.adconfigdefault.QuizCrossAdConfigDefault;
import se.galvolin.ad.exception.SessionNotOpen;
import se.galvolin.ad.generic.GenericBanner;
import se.galvolin.ad.generic.GenericBannerListener;
import se.galvolin.ad.generic.GenericInterstitial;
import se.galvolin.ad.generic.GenericInterstitialListener;
import se.galvolin.ad.util.ExternalCodeAssets;
import se.galvolin.quizcross.util.AdJsonParser;

/** The ad library as the app drives it: MagQuiz.initializeAdHandler, DispatchActivity.initConfig, BaseFragmentActivity, GameQuestionActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdHandlerTest {

	/**
	 * A MoPub config with one banner and one interstitial placement. The interstitial's custom
	 * event names the interval "ce" through its server parameters set in setUp.
	 */
	private static final String MOPUB = "{'mediationSystem':'MoPub','startupNetworks':[],"
			+ "'banner':{'placements':[{'name':['main'],'adUnitId':'mp-banner'}]},"
			+ "'interstitial':{'placements':[{'name':['quizboard'],'adUnitId':'mp-fb'}],'intervals':[{'id':'ce','tickDelay':1}]}}";
	/**
	 * An AdMob config whose two interstitial placements use different custom events and which
	 * lists one startup network.
	 */
	private static final String ADMOB = "{'mediationSystem':'AdMob','startupNetworks':[{'network':'Applifier','start':true}],"
			+ "'banner':{'placements':[{'name':['main'],'adUnitId':'am-banner'}]},"
			+ "'interstitial':{'placements':[{'name':['quizboard'],'adUnitId':'am-house'},{'name':['video'],'adUnitId':'am-video'}]}}";
	/**
	 * One placement for each kind of interval rule (tick, total tick and time), all on the same ad
	 * unit, so that only the interval decides what is shown.
	 */
	private static final String INTERVALS = "{'mediationSystem':'MoPub','startupNetworks':[],'banner':{'placements':[]},"
			+ "'interstitial':{'placements':[{'name':['quizboard'],'adUnitId':'mp-own','intervalId':'round'},"
			+ "{'name':['splash'],'adUnitId':'mp-own','intervalId':'start'},{'name':['menu'],'adUnitId':'mp-own','intervalId':'time'}],"
			+ "'intervals':[{'id':'round','tickDelay':1,'maxImpressions':1},{'id':'start','totalTickDelay':2},{'id':'time','timeDelay':60}]}}";

	private Activity activity;
	private AdHandler handler;
	/**
	 * Counts calls the handler makes to start the premium splash through the assets.
	 */
	private int premiumSplashes;
	private final StringBuilder events = new StringBuilder();

	/**
	 * Fixed answers for the host-app hooks the handler asks for.
	 */
	private final ExternalCodeAssets assets = new ExternalCodeAssets() {
		public Gender getGender(Context context) {
			return Gender.unknown;
		}

		public boolean isAudioEnabled(Context context) {
			return true;
		}

		public void startPremiumSplashActivity(Activity a) {
			premiumSplashes++;
		}

		public String getFacebookAppId(Context context) {
			return "0";
		}
	};

	/**
	 * Logs each callback as a letter: L loaded, S shown, D dismissed, F failed.
	 */
	private final GenericInterstitialListener recorder = new GenericInterstitialListener() {
		public void onLoaded() {
			events.append('L');
		}

		public void onDismiss() {
			events.append('D');
		}

		public void onShow() {
			events.append('S');
		}

		public void onFail() {
			events.append('F');
		}
	};

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		handler = newProcess();
		// Binds each ad unit id in the configs to the custom event class and parameters it will
		// serve with.
		com.mopub.mobileads.AdUnits.setCustomEvent("mp-fb", "se.galvolin.ad.mopub.FacebookAdInterstitialCE",
				Collections.singletonMap("intervalId", "ce"));
		com.mopub.mobileads.AdUnits.setCustomEvent("mp-banner", "se.galvolin.ad.mopub.FacebookAdBannerCE",
				Collections.singletonMap("placementId", "fb-main"));
		com.google.android.gms.ads.AdUnits.setCustomEvent("am-house", "se.galvolin.ad.admob.PremiumSplashInterstitialCE", "house", null);
		com.google.android.gms.ads.AdUnits.setCustomEvent("am-video", "se.galvolin.ad.admob.ApplifierInterstitialCE", "video", null);
		com.google.android.gms.ads.AdUnits.setCustomEvent("am-banner", "se.galvolin.ad.admob.InMobiBannerCE", "inmobi", "{\"appId\":\"im\"}");
	}

	/** The handler is one per process; this starts it afresh as MagQuiz does. */
	private AdHandler newProcess() throws Exception {
		Field instance = AdHandler.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Clearing the private static handler field lets initAdHandler build a new one, as a
		// restarted process would.
		instance.set(null, null);
		return AdHandler.initAdHandler(activity.getApplicationContext(), "1.0", new AdJsonParser(),
				new QuizCrossAdConfigDefault(), assets);
	}

	private static String json(String s) {
		// Turns the single-quoted constants into valid JSON, which needs double quotes.
		return s.replace('\'', '"');
	}

	private static void idle() {
		// Runs the main looper's queued tasks, so load, show and dismiss callbacks have happened
		// before the next assert.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The handler signals that no session is open by throwing SessionNotOpen, which this turns
	 * into false.
	 */
	private boolean hasSession() {
		try {
			handler.getAdSession();
			return true;
		} catch (SessionNotOpen e) {
			return false;
		}
	}

	private GenericInterstitial interstitial(String placement) throws SessionNotOpen {
		GenericInterstitial ad = handler.getAdSession().getInterstitialAd(activity, placement);
		// A null ad means the handler refused the placement, for example because of its interval,
		// and nothing is logged.
		if (ad != null) {
			ad.addListener(recorder);
			ad.load();
			idle();
		}
		return ad;
	}

	private Dialog show(GenericInterstitial ad) {
		assertTrue(ad.isReady());
		ad.show();
		idle();
		// The dialog the shown ad opened, or the latest one from earlier in the test if it opened
		// none.
		return ShadowDialog.getLatestDialog();
	}

	private static void close(Dialog dialog) {
		assertTrue(dialog.isShowing());
		dialog.dismiss();
		idle();
	}

	@Test
	public void configFromJsonIsHeldUntilResumeSavedAndRestoredAsDefault() throws Exception {
		// A fresh install has no saved config to restore.
		assertFalse(handler.initDefaultConfig(activity));
		handler.initConfig(json(MOPUB));
		assertFalse(hasSession());
		// Config given without an activity opens a session only on the next onResume.
		handler.onResume(activity);
		AdSession session = handler.getAdSession();
		assertTrue(session instanceof AdSessionFormopub);
		handler.initConfig(activity, json(MOPUB));
		// Loading the same config again keeps the open session instead of replacing it.
		assertSame(session, handler.getAdSession());

		handler = newProcess();
		assertFalse(hasSession());
		// The config saved earlier is restored from the fresh process and opens a session straight
		// away.
		assertTrue(handler.initDefaultConfig(activity));
		assertTrue(handler.getAdSession() instanceof AdSessionFormopub);
		assertEquals("mp-fb", handler.getAdSession().getConfig().getInterstitialPlacement("quizboard").getAdUnitId());
	}

	@Test
	public void badConfigIsOnlyLogged() throws Exception {
		handler.initConfig(activity, "{not json");
		assertFalse(hasSession());
		handler.initConfig(activity, json(MOPUB));
		AdSession session = handler.getAdSession();
		handler.initConfig(activity, "{not json");
		// Neither unparseable JSON nor an unknown mediation system throws or replaces the open
		// session.
		handler.initConfig(activity, json(MOPUB).replace("MoPub", "NoSuchMediation"));
		assertSame(session, handler.getAdSession());
	}

	@Test
	public void intervalRulesDecideWhetherAnInterstitialMayShow() throws Exception {
		handler.initConfig(activity, json(INTERVALS));
		// tickDelay 1: every second request after an impression; maxImpressions 1 a day.
		assertNull(interstitial("quizboard"));
		close(show(interstitial("quizboard")));
		assertNull(interstitial("quizboard"));
		assertNull(interstitial("quizboard"));
		// totalTickDelay 2: not before the third request ever.
		assertNull(interstitial("splash"));
		assertNull(interstitial("splash"));
		assertNotNull(interstitial("splash"));
		// timeDelay: not again right after an impression.
		close(show(interstitial("menu")));
		assertNull(interstitial("menu"));
		// The expected letters are quizboard LSD, then splash L (loaded but not shown), then menu
		// LSD.
		assertEquals("LSDLLSD", events.toString());
	}

	@Test
	public void interstitialShownForPlacementThroughMoPubCustomEventWithItsInterval() throws Exception {
		handler.initConfig(activity, json(MOPUB));
		GenericInterstitial refused = interstitial("quizboard");
		// The first request on interval "ce" fails inside the custom event and does not come back
		// as null.
		assertTrue(refused.isFailed());
		assertFalse(refused.isReady());
		close(show(interstitial("quizboard")));
		com.mopub.mobileads.AdUnits.setCustomEvent("mp-fb", "se.galvolin.ad.mopub.InMobiInterstitialCE",
				Collections.singletonMap("intervalId", "ce"));
		// After the custom event class is swapped, the next request still fails, because the
		// interval "ce" named in the parameters has just had an impression.
		assertTrue(interstitial("quizboard").isFailed());
		close(show(interstitial("quizboard")));
		assertEquals("FLSDFLSD", events.toString());
	}

	@Test
	public void houseInterstitialAndVideoThroughAdMobFollowTheLifecycle() throws Exception {
		handler.initConfig(activity, json(ADMOB));
		show(interstitial("quizboard"));
		assertEquals(1, premiumSplashes);
		// The house ad starts the premium splash and logs no dismiss.
		assertEquals("LS", events.toString());

		Activity next = Robolectric.buildActivity(Activity.class).setup().get();
		handler.onCreate(next);
		handler.onStart(next);
		handler.onResume(next);
		handler.onPause(activity);
		handler.onStop(activity);
		handler.onDestroy(activity);
		// The whole lifecycle passes to the next activity, and the old one is destroyed before the
		// video is requested.
		assertFalse(handler.onBackPressed(next));
		Dialog video = show(interstitial("video"));
		// The video dialog is built on the activity now resumed, not the one that loaded the first
		// ad.
		assertSame(next, ((ContextWrapper) video.getContext()).getBaseContext());
		close(video);
		assertEquals("LSLSD", events.toString());
	}

	@Test
	public void bannerForPlacementShowsThroughEitherMediation() throws Exception {
		for (String config : new String[] { MOPUB, ADMOB }) {
			handler.initConfig(activity, json(config));
			// An unknown placement gives no banner in either mediation.
			assertNull(handler.getAdSession().getBannerAd(activity, "nowhere"));
			GenericBanner banner = handler.getAdSession().getBannerAd(activity, "main");
			banner.addListener(new GenericBannerListener() {
				public void onLoad() {
					events.append('B');
				}

				public void onFailed() {
					events.append('F');
				}
			});
			activity.setContentView(banner.getView());
			idle();
			// The banner view holds one network view, whose first child is text beginning with
			// "Ad".
			ViewGroup network = (ViewGroup) ((ViewGroup) banner.getView()).getChildAt(0);
			assertTrue(((TextView) network.getChildAt(0)).getText().toString().startsWith("Ad"));
			banner.destroy();
		}
		// Each mediation loads one banner, and neither reports a failure.
		assertEquals("BB", events.toString());
	}

	@Test
	public void nothingIsShownAfterDisable() throws Exception {
		handler.initConfig(activity, json(MOPUB));
		handler.disable();
		assertFalse(hasSession());
		handler.initConfig(activity, json(ADMOB));
		// After disable, every way of loading a config (with or without an activity, onResume, or
		// restoring the saved default) opens no session.
		handler.initConfig(json(ADMOB));
		handler.onResume(activity);
		assertFalse(handler.initDefaultConfig(activity));
		assertFalse(hasSession());

		// disable also holds when it is called on a fresh handler before any config arrives.
		handler = newProcess();
		handler.disable();
		handler.initConfig(activity, json(MOPUB));
		assertFalse(hasSession());
		assertNull(ShadowDialog.getLatestDialog());
	}
}

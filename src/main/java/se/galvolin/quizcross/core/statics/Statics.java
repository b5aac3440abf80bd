package se.galvolin.quizcross.core.statics;

/**
 * Constants shared by the whole app: flags, game types, bundle keys, request codes, URLs and the
 * ids of the outside services.
 */
public final class Statics {

	/** true: the production server, false: the staging server. */
	public static final boolean LIVE_SERVER = true;
	/** Marks the right answer in the question screen; never on in a release. */
	public static final boolean CHEATING = false;
	/** Debug logging of the app and of the billing helper. */
	public static final boolean DEBUGGING = false;
	/** Forwards the DaVinci library's log to Toolkit.Log*. */
	public static final boolean DAVINCI_LOGGING = false;

	/**
	 * Game types as the server gives them in Game.getType(). -1 stands for "no mode chosen", so
	 * both are >= 0; 0 is the default of the screens that read the mode.
	 */
	public static final int GAME_TYPE_CASUAL = 0;
	public static final int GAME_TYPE_BLITZ = 1;

	/** Bundle key of the game mode (int, one of the GAME_TYPE_* values). */
	public static final String BUNDLE_GAME_MODE = "gameMode";
	/** Bundle key of the boolean "the mode is already chosen". */
	public static final String BUNDLE_GAME_MODE_CHOSEN = "gameModeChosen";

	/** Activity request codes of the store purchases; 1000 is taken by the tweet. */
	public static final int REQUEST_CODE_FOR_PURCHASE_MY_STATS = 10001;
	public static final int REQUEST_CODE_FOR_PURCHASE_PREMIUM = 10002;

	public static final String URL_QUIZCROSS_SITE = "www.trivia.example";
	public static final String WEB_URL = "http://www.trivia.example";
	public static final String URL_QUIZCROSS_AT_FACEBOOK = "https://www.facebook.com/trivia.example";
	public static final String URL_QUIZCROSS_AT_TWITTER = "https://twitter.com/trivia_example";

	public static final String FACEBOOK_APP_ID = "000000000000000";
	public static final String KEY_FLURRY_ID = "00000000000000000000";
	public static final String GCM_SENDER_ID = "000000000000";

	/** The store licence key for the billing helper: none is held here. */
	public static final String base64EncodedPublicKey = "";

	private Statics() {
	}
}

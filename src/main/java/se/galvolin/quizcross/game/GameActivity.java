/*
 * Shows one quiz game as a 3x3 grid of category tiles in either casual or blitz (timed) mode,
 * chosen by the launching intent, and keeps it current from the server. The game arrives from an
 * initial cached read, a RefreshGameHandler poll, GameRefreshEvent and GCM pushes. Each path
 * stores it in the game field and ends in updateGame, which recomputes turn or timer state,
 * redraws banner, tiles and chat badges and queues hint and rematch popups. That order matters
 * because later steps read fields set by earlier ones. Tapping a playable tile opens
 * PregameSplashActivity; a sliding sidebar offers chat, add-friend, resign, rematch and tutorial,
 * and its animations share one in-progress flag with popup animations.
 */
package se.galvolin.quizcross.game;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;

import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.cache.RefreshGameHandler;
import se.galvolin.davinci.cache.events.GameRefreshEvent;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.GameListType;
import se.galvolin.davinci.connector.RequestCallback;
import se.galvolin.davinci.connector.domains.FriendList;
import se.galvolin.davinci.connector.domains.Game;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.connector.domains.quizcross.QuizGame;
import se.galvolin.davinci.connector.domains.quizcross.QuizRound;
import se.galvolin.davinci.connector.events.ScheduleRequestDoneEvent;
import se.galvolin.davinci.connector.requests.game.RequestCreateGame;
import se.galvolin.davinci.connector.requests.game.RequestReadGame;
import se.galvolin.davinci.connector.requests.game.RequestResignGame;
import se.galvolin.davinci.connector.requests.quizcross.RequestQuizPlayRound;
import se.galvolin.davinci.connector.requests.user.RequestAddFriend;
import se.galvolin.davinci.connector.requests.user.RequestRegisterPushId;
import se.galvolin.davinci.event.EventListener;
import se.galvolin.quizcross.GCMIntentService;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.core.MainActivity;
import se.galvolin.quizcross.core.statics.Statics;
import se.galvolin.quizcross.friends.FriendViewActivity;
import se.galvolin.quizcross.game.sidebar.ChatActivity;
import se.galvolin.quizcross.game.sidebar.TutorialActivity;
import se.galvolin.quizcross.game.tools.GameHelper;
import se.galvolin.quizcross.popups.IPopupListener;
import se.galvolin.quizcross.popups.objects.PopupData;
import se.galvolin.quizcross.popups.objects.PopupDialogData;
import se.galvolin.quizcross.settings.shared.SharedSettings;
import se.galvolin.quizcross.util.Toolkit;
import se.galvolin.quizcross.views.AutoResizeTextView;
import se.galvolin.quizcross.views.AvatarView;
import se.galvolin.quizcross.views.FlipClock;
import se.galvolin.quizcross.views.OnClockTickedListener;
import se.galvolin.quizcross.views.SquareRelative;

/**
 * Acts as IPopupListener so popups queued with this as listener report back through onDialogResult
 * and can ask runAnimation to play the sidebar hint, and as OnClockTickedListener so the blitz
 * FlipClock can call onClockFinished when its countdown ends.
 */
public class GameActivity extends BaseFragmentActivity implements IPopupListener, OnClockTickedListener {
    private static final String tag = "GameActivity";
    /**
     * Created during class initialisation, so it posts to the looper of the thread that first
     * loads this class; it is static and shared by every instance, and runs the delayed clean-up
     * after sidebar and hint animations.
     */
    private static final Handler handler = new Handler();
    /**
     * Public static flag other classes can read: set true in myOnCreate and false in onPause. It
     * is separate from the isVisible() method called in showDialogs.
     */
    public static boolean isVisible = false;

    //state vars
    private RefreshGameHandler refreshGameHandler;
    /**
     * Kept in a field so onPause can unregister it by passing null and myOnResume can register the
     * same instance again; each push triggers an immediate refresh of this game.
     */
    private GCMIntentService.OnPushReceivedListener pushReceivedListener;
    /**
     * Holds the GCM polling timer, created by registerForGCM only when a registration had to be
     * requested, so onDestroy can cancel it; otherwise it stays null.
     */
    private Timer gcmTimer;

    // other stuff
    private TextView sidebarChatNotification;
    /**
     * Badge inside the action bar's menu action view; it is null until onCreateOptionsMenu runs,
     * which is why its uses catch NullPointerException.
     */
    private TextView actionBarChatNotification;

    //UI
    private AutoResizeTextView casualStatusText;
    /**
     * Result or turn text of the blitz banner, while casualStatusText plays that role for casual
     * games; both are looked up in myOnResume.
     */
    private AutoResizeTextView blitzStatusText;
    /**
     * Win-star images over my banner and the opponent's; hidden at the start of each turn update
     * and shown again by setupUiForFinishedGame for the casual winner.
     */
    private ImageView p1stars;
    private ImageView p2stars;

    // buttons
    private SquareRelative[][] buttons = new SquareRelative[3][3];
    /**
     * Neutral tint applied to tile icons for free tiles, ties and, unless it is the last round
     * played, failed tiles.
     */
    private int grayColor = Color.parseColor("#999999");

    // ACTIONBAR
    private ActionBar ab;
    /**
     * Custom centred title layout built by setupActionBarAndTitle, with its title text and mode
     * logo held in the next two fields.
     */
    private LinearLayout customActionBar;
    private TextView customActionBarTitle;
    private ImageView customActionBarLogo;

    // FLIP CLOCK
    private FlipClock flipClock;
    /**
     * Id of the shown game, read from the "gameId" extra; values below 1, including this -1
     * default, make myOnCreate call finish.
     */
    private long gameID = -1;
    /**
     * Outcome decided locally by updateTurnForBlitz when the blitz clock ran out before the server
     * marked the game finished; the blitz hint and rematch dialogs use it instead of the server
     * result while blitzTimerExpired is true.
     */
    private GameHelper.GameResult resultForBlitzExpiredGame;
    /**
     * Guards toggleSidebar and runAnimation so a new slide cannot start until the delayed runnable
     * of the previous one clears it, after 520 ms for the sidebar and 3200 ms for the hint.
     */
    private boolean animationInProgress = false;
    /**
     * While false, updateChatNotifications hides the unread badges; sidebarChat clears it when
     * chat is opened and only the RefreshGameHandler callback sets it back to true.
     */
    private boolean notificationsSynced = true;
    /**
     * Which banner the casual animation last enlarged; updateTurnForCasual animates the holders
     * only when this differs from whoShouldBeFocused.
     */
    private GamePlayer currentlyFocused = GamePlayer.ME;
    /**
     * Casual-mode target focus computed by findWhoShouldBeFocusedAtCasual from the game state on
     * each update.
     */
    private GamePlayer whoShouldBeFocused = GamePlayer.NONE;
    /**
     * Blitz-mode side whose turn it is, or the winning side once finished, computed by
     * findWhoseTurnIsItToPlayAtBlitz and read when the clock has expired to decide who lost.
     */
    private GamePlayer whoShouldPlayNow = GamePlayer.NONE;
    /**
     * Held game, replaced by every update path; updateGame skips all drawing while it is null.
     */
    private QuizGame game;
    /**
     * Current user and opponent, refilled by setupUiForCasual or setupUiForBlitz on each update.
     */
    private User me;
    private User opponent;
    /**
     * Game mode from the Statics.BUNDLE_GAME_MODE extra, defaulting to 0; compared with
     * Statics.GAME_TYPE_BLITZ and Statics.GAME_TYPE_CASUAL throughout and passed on to rounds and
     * rematches.
     */
    private int gameType;
    /**
     * Seconds the flip clock should count down from, set by calcBlitzTime and passed to
     * restartClock; zero or below marks the blitz timer as expired.
     */
    private int timeToShow = 0;
    /**
     * Multiplier for the refresh interval: with 10, the server's main refresh time is multiplied
     * by 100 * 10 = 1000 before setInterval.
     */
    private int refreshInterval = 10;

    //UI
    private RelativeLayout p1holder;
    /**
     * p1holder is my banner, p2holder the opponent's and pholder their common parent; myOnResume
     * looks all three up, the turn updates turn off their child clipping and animatePlayersHolders
     * scales the first two.
     */
    private RelativeLayout p2holder;
    private RelativeLayout pholder;

    //vars for blitz
    private boolean blitzTimerExpired = false;
    /**
     * Game returned by the last RequestQuizPlayRound, recorded by onScheduleRequest; a null
     * response while roundWasPlayed is true reverses which side loses when the blitz clock
     * expires.
     */
    private QuizGame gameTaken;
    /**
     * Set when a play-round request completes; cleared only in myOnCreate.
     */
    private boolean roundWasPlayed = false;

    /**
     * Codes compared with the int from game.getState() through toInt(); only FINISHED is tested in
     * this class.
     */
    public enum GameState {
        REQUEST(0),
        RUNNING(1),
        FINISHED(2);

        int value;

        GameState(int val) {
            this.value = val;
        }

        int toInt() {
            return this.value;
        }
    }

    /**
     * Side used for casual banner focus and blitz turn tracking; NONE stands for undecided or a
     * tie.
     */
    private enum GamePlayer {
        NONE,
        ME,
        OPPONENT
    }

    /**
     * Result of getClickedTileState, used to pick the hint text shown when an inactive tile is
     * tapped.
     */
    private enum TileState {
        FREE_AND_WAITING_FOR_OPPONENT,
        FREE_AND_I_CAN_PLAY_IT,
        OWNED_BY_OPPONENT,
        OWNED_BY_ME,
        FAILED_BY_BOTH,
        BLOCKED
    }

    /**
     * Registers listeners, reads the game id and mode, builds the refresh handler and starts the
     * first game read; the views that updateGame needs, apart from the sidebar chat badge, are
     * found later in myOnResume.
     */
    @Override
    protected void myOnCreate(Bundle savedInstanceState) {
        super.myOnCreate(savedInstanceState);
        isVisible = true;
        roundWasPlayed = false;
        // Registers this object's @EventListener methods (request completion, game refresh, play
        // round and resign events) with the event handler.
        DaVinci.getEventHandler().registerListeners(this);
        setContentView(R.layout.activity_game);
        sidebarChatNotification = (TextView) findViewById(R.id.sidebar_chat_notification);

        // Runs on each GCM push and forces an immediate refresh; a RejectedExecutionException from
        // the executor is printed instead of being thrown back into GCMIntentService.
        pushReceivedListener = new GCMIntentService.OnPushReceivedListener() {
            @Override
            public void onPushReceived() {
                try {
                    refreshGameHandler.trigger(true);
                } catch (RejectedExecutionException e) {
                    e.printStackTrace();
                }

            }
        };
        GCMIntentService.setOnPushReceivedListener(pushReceivedListener);

        Bundle bundle = getIntent().getExtras();
        // Missing extras or an id below 1 close the activity.
        if (bundle != null) {
            gameID = bundle.getLong("gameId", -1);
            gameType = bundle.getInt(Statics.BUNDLE_GAME_MODE, 0);

            if (gameID < 1) {
                finish();
            }
        } else {
            finish();
        }
        // Polls this game id on the shared executor; each received result replaces the game,
        // redraws, and marks chat badges as synced again.
        refreshGameHandler = new RefreshGameHandler(gameID, DaVinci.getExecutor()) {
            @Override
            protected void received(Game response) {
                Toolkit.Logw(tag, "--------------------> on RefreshGameHandler, receive");
                game = (QuizGame) response;
                updateGame();

                notificationsSynced = true;
            }
        };

        // Example: a main refresh time of 5 from the server gives 5 * 100 * 10 = 5000 passed to
        // setInterval.
        refreshGameHandler.setInterval(DaVinci.getServerSettings().getMainRefreshTime() * 100 * refreshInterval);

        // Do the initial fetching of the game ASAP the first time
        game = (QuizGame) DaVinci.getExecutor().scheduleCachedRequest(new RequestReadGame(gameID), new RequestCallback<Game>() {
            @Override
            public void received(DomainRequest<Game> request, Game response) {
                Toolkit.Logw(tag, "----------------> on Receive of gameFetchedCallback");
                // The return value of scheduleCachedRequest is stored in game straight away; this
                // callback later overwrites it with the fetched game and redraws.
                GameActivity.this.game = (QuizGame) response;
                updateGame();
            }
        });

        /*
         * CUSTOM ACTION BAR
         */
        setupActionBarAndTitle();

        // register me for GCM pushes
        registerForGCM();
    }

    /**
     * Re-finds the banner views, resets the mode's turn or focus fields so the next update
     * recomputes them, resumes polling and push handling, then redraws.
     */
    @Override
    protected void myOnResume() {
        super.myOnResume();
        Toolkit.Logw(tag, "--------------------> myOnResume ");
        p1holder = (RelativeLayout) findViewById(R.id.banner_p1holder);
        p2holder = (RelativeLayout) findViewById(R.id.banner_p2holder);
        pholder = (RelativeLayout) findViewById(R.id.game_playersholder);
        casualStatusText = (AutoResizeTextView) findViewById(R.id.banner_p1statustext);
        blitzStatusText = (AutoResizeTextView) findViewById(R.id.txt_blitz_result_text);
        p1stars = (ImageView) findViewById(R.id.p1_winstars);
        p2stars = (ImageView) findViewById(R.id.p2_winstars);

        if (gameType == Statics.GAME_TYPE_BLITZ) {
            whoShouldPlayNow = GamePlayer.NONE;
        } else {
            // Setting both casual focus fields to NONE means updateTurnForCasual sees a difference
            // and animates the banners into the computed focus, unless the game is a tie, where
            // the target is NONE too.
            whoShouldBeFocused = GamePlayer.NONE;
            currentlyFocused = GamePlayer.NONE;
        }

        // Resumes the polling paused in onPause or by stopGettingUpdates; the listener is
        // registered again because onPause set it to null.
        refreshGameHandler.resume();
        GCMIntentService.setOnPushReceivedListener(pushReceivedListener);
        FlurryAgent.logEvent("View/Game");

        // Debug logging only: dumps both players' remaining times, the current player and the
        // state of the game and of the last play-round response.
        if (gameType == Statics.GAME_TYPE_BLITZ && game != null) {
            Toolkit.Logd(tag, "player 1 time left: " + game.getPlayer1TimeLeft());
            Toolkit.Logd(tag, "player 2 time left: " + game.getPlayer2TimeLeft());
            Toolkit.Logd(tag, "current player: " + game.getCurrentPlayer());
            Toolkit.Logd(tag, "game state: " + game.getState());

            if (gameTaken != null) {
                Toolkit.Logd(tag, "For gameTaken");
                Toolkit.Logd(tag, "player 1 time left: " + gameTaken.getPlayer1TimeLeft());
                Toolkit.Logd(tag, "player 2 time left: " + gameTaken.getPlayer2TimeLeft());
                Toolkit.Logd(tag, "current player: " + gameTaken.getCurrentPlayer());
                Toolkit.Logd(tag, "game state: " + gameTaken.getState());
            } else {
                Toolkit.Logd(tag, "gameTaken was null");
            }
        }

        // Redraws with whatever game is held; updateGame does nothing but log while game is null.
        updateGame();

        // The background fix and font change are applied to the rest of the UI and to the root's
        // parent after the redraw.
        fixBackgroundRepeat(findViewById(R.id.game_restofui));
        changeFonts((ViewGroup) ((RelativeLayout) findViewById(R.id.game_rootrelative)).getParent());
    }

    /**
     * Stops polling, push-triggered refresh and, in blitz mode, both clock timers, then asks the
     * global cache handler to refresh all cached games.
     */
    @Override
    public void onPause() {
        super.onPause();
        Toolkit.Logw(tag, "--------------------> onPause");

        refreshGameHandler.pause();
        GCMIntentService.setOnPushReceivedListener(null);

        if (gameType == Statics.GAME_TYPE_BLITZ) {
            flipClock.stopTimer();
            flipClock.stopTimerForGameOver();
        }

        isVisible = false;

        // trigger(true, ...) asks the global refresh cache handler to refresh; the runnable only
        // logs when it completes.
        DaVinci.getRefreshCacheHandler().trigger(true, new Runnable() {
            @Override
            public void run() {
                Toolkit.Logd(tag, "****************************** I refreshed the cache of games !");
            }
        });
    }

    /**
     * Called for every completed scheduled request; only responses of RequestQuizPlayRound are
     * kept, whatever game they belong to.
     */
    @EventListener
    public void onScheduleRequest(ScheduleRequestDoneEvent doneEvent) {

        Toolkit.Logv(tag, "--------------------> Request completed");

        if (doneEvent.getPreviousEvent().getRequest() instanceof RequestQuizPlayRound) {
            Toolkit.Logv(tag, "-------> This is a response for quizPlayRound");
            // The response becomes gameTaken even when it is null; a null together with
            // roundWasPlayed is what setupFlipClock and updateTurnForBlitz test.
            gameTaken = (QuizGame) doneEvent.getResponse();

            roundWasPlayed = true;
            if (gameTaken == null) {
                Toolkit.Loge(tag, "gameTaken was NULL !");
            } else {
                Toolkit.Loge(tag, "gameTaken was NOT null !");
            }
        }
    }

    // A game has been updated from the RefreshGameHandler
    @EventListener
    public void onGameRefresh(GameRefreshEvent event) {
        Toolkit.Logw(tag, "--------------------> onGameRefresh");

        // GameRefreshEvent is posted for any refreshed game; only the one matching gameID replaces
        // the held game.
        if (event.getGame().getId() == gameID) {
            game = (QuizGame) event.getGame();
            updateGame();
        }
    }

    // handle return for play round
    @EventListener
    public void onPlayRoundEvent(RequestQuizPlayRound event) {
        Toolkit.Logw(tag, "--------------------> onPlayRoundEvent");
        // Casual mode only: applies the played round to the held game through GameHelper and
        // stores the result in the connector cache without redrawing here; rounds of other games
        // only log.
        if (gameType == Statics.GAME_TYPE_CASUAL) {
            if (event.getRound().getGameId() != gameID) {
                Toolkit.Logd(tag, "onPlayRoundEvent, at the if");
            } else {
                Toolkit.Logd(tag, "onPlayRoundEvent, at the else");

                GameHelper.updateGameFromRound(game, event.getRound());
                DaVinci.getConnector().getCache().doCache(Game.class, game);
            }
        }
    }


    @EventListener
    public void onRequestResignGame(RequestResignGame event) {
        Toolkit.Loge(tag, "--------> Someone has resigned !!!");
        if (event.getGame().getId() != gameID) {
            return;
        }
    }

    /**
     * Inflates the game menu and wires its first item's action view and the badge inside it to
     * toggleSidebar, so taps on either open or close the sidebar, then fills the badge now that it
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.game_menu, menu);
        MenuItem menuitem = (MenuItem) menu.getItem(0);

        View target = menuitem.getActionView();
        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSidebar();
            }
        };
        target.setOnClickListener(ocl);

        actionBarChatNotification = (TextView) target.findViewById(
                R.id.actionbar_notifcation_textview);
        actionBarChatNotification.setOnClickListener(ocl);
        updateChatNotifications();

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Replaces the action bar title with a centred custom layout showing the app name in the
     * activity's typeface and a mode logo.
     */
    private void setupActionBarAndTitle() {
        ab = getSupportActionBar();
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        ab.setTitle("");
        customActionBar = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.ab_centered_title, null);

        ActionBar.LayoutParams abParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
        );
        ab.setCustomView(customActionBar, abParams);
        customActionBarTitle = (TextView) customActionBar.findViewById(R.id.txt_ab_title);
        customActionBarTitle.setText(getString(R.string.app_name));
        customActionBarTitle.setTypeface(getTypeFace());
        customActionBarLogo = (ImageView) customActionBar.findViewById(R.id.img_ab_logo);
        // Mode-specific logo; any other gameType keeps the logo from the layout.
        if (gameType == Statics.GAME_TYPE_BLITZ) {
            customActionBarLogo.setImageDrawable(getResources().getDrawable(R.drawable.new_game_logo_blitz_small));
        } else if (gameType == Statics.GAME_TYPE_CASUAL) {
            customActionBarLogo.setImageDrawable(getResources().getDrawable(R.drawable.new_game_logo_casual_small));
        }

        ab.setDisplayShowTitleEnabled(false);
        ab.setCustomView(customActionBar);
        ab.setDisplayShowCustomEnabled(true);

    }

    /**
     * Called by the {@link FlipClock} the moment the countdown reaches zero
     */
    @Override
    public void onClockFinished() {
        Toolkit.Logw(tag, "Blitz clock run out of time !");
        // updateGame touches views, so it is posted to the UI thread; the redraw recomputes the
        // remaining time from the game data and decides from that whether the blitz game is over.
        runOnUiThread(new Runnable() {
            public void run() {
                updateGame();
            }
        });
    }

    /**
     * Central redraw, called from every game update path; nothing is drawn while game is null.
     */
    private void updateGame() {
        Toolkit.Logi(tag, "UPDATING GAME");
        if (this.game != null) {
            Toolkit.Logd(tag, "Current game state is " + this.game.getState());

            // Order matters: calcBlitzTime sets blitzTimerExpired and timeToShow,
            // findWhoseTurnIsItToPlayAtBlitz sets whoShouldPlayNow, and setupFlipClock,
            // updateTurnForBlitz, setupButtons and showDialogs read these; updateTurnForBlitz also
            // sets resultForBlitzExpiredGame, which showDialogs reads.
            if (gameType == Statics.GAME_TYPE_BLITZ) {
                // A finished game skips the time calculation, so blitzTimerExpired and timeToShow
                // keep their previous values.
                if (this.game.getState() != GameState.FINISHED.toInt()) {
                    calcBlitzTime();
                }
                findWhoseTurnIsItToPlayAtBlitz();
                setupFlipClock();
                setupUiForBlitz();
                updateTurnForBlitz();
            }
            // Not an else: for a gameType that is neither blitz nor casual only the shared steps
            // below run.
            if (gameType == Statics.GAME_TYPE_CASUAL) {
                findWhoShouldBeFocusedAtCasual();
                setupUiForCasual();
                updateTurnForCasual();
            }
            // Tiles, popups and chat badges are redrawn for both modes.
            setupButtons();
            showDialogs();
            updateChatNotifications();
        }
        Toolkit.Logi(tag, "FINISHED UPDATING GAME");
    }

    /**
     * Finished: focus the winner's banner (a resign by one side counts as a win for the other), or
     * nobody on a tie. Running: focus the opponent while waiting for them, otherwise me.
     */
    private void findWhoShouldBeFocusedAtCasual() {
        if (this.game.getState() == GameState.FINISHED.toInt()) {
            GameHelper.GameResult result = GameHelper.getFinishedResult(this.game);
            switch (result) {
                case ME:
                case OPPONENT_RESIGN:
                    whoShouldBeFocused = GamePlayer.ME;
                    break;
                case OPPONENT:
                case ME_RESIGN:
                    whoShouldBeFocused = GamePlayer.OPPONENT;
                    break;
                case TIE:
                    whoShouldBeFocused = GamePlayer.NONE;
                    break;
            }

            Toolkit.Logd(tag, "findWhoShouldBeFocusedAtCasual - Game finished with result " + result + " and focused should be " + whoShouldBeFocused);
        } else {
            if (GameHelper.isWaitingForOpponent(this.game)) {
                whoShouldBeFocused = GamePlayer.OPPONENT;
            } else {
                whoShouldBeFocused = GamePlayer.ME;
            }

            Toolkit.Logd(tag, "findWhoShouldBeFocusedAtCasual - Game hasn't finished yet and focused should be " + whoShouldBeFocused);
        }
    }

    /**
     * Same mapping as the casual focus rule, stored in whoShouldPlayNow: after the end it names
     * the winning side, before the end whose turn it is.
     */
    private void findWhoseTurnIsItToPlayAtBlitz() {
        if (this.game.getState() == GameState.FINISHED.toInt()) {
            GameHelper.GameResult result = GameHelper.getFinishedResult(this.game);
            switch (result) {
                case ME:
                case OPPONENT_RESIGN:
                    whoShouldPlayNow = GamePlayer.ME;
                    break;
                case OPPONENT:
                case ME_RESIGN:
                    whoShouldPlayNow = GamePlayer.OPPONENT;
                    break;
                case TIE:
                    whoShouldPlayNow = GamePlayer.NONE;
                    break;
            }

            Toolkit.Logd(tag, "findWhoseTurnIsItToPlayAtBlitz - Game finished with result " + result + " and it is " + whoShouldPlayNow + " turn to play");
        } else {
            if (GameHelper.isWaitingForOpponent(this.game)) {
                whoShouldPlayNow = GamePlayer.OPPONENT;
            } else {
                whoShouldPlayNow = GamePlayer.ME;
            }
            Toolkit.Logd(tag, "findWhoseTurnIsItToPlayAtBlitz - Game hasn't finished yet (from the server) and it is " + whoShouldPlayNow + " turn to play");
        }
    }

    /**
     * Looks up the clock, registers this activity for its finish callback, and either shows the
     * game-over animation or restarts the countdown from timeToShow.
     */
    private void setupFlipClock() {
        // Setup Flip Clock
        flipClock = (FlipClock) findViewById(R.id.cwClock);
        flipClock.setOnClockTicked(this);

        // A game the server has finished gets the game-over animation without any local expiry
        // check.
        if (this.game.getState() == GameState.FINISHED.toInt()) {
            Toolkit.Logd(tag, "setupFlipClock - ***FINISHED*** Blitz game had finished normally, I will show GAME OVER");
            flipClock.stopTimer();
            flipClock.manuallyStopTimerAndStartGameOverAnimation(this);
        } else {
            Toolkit.Logd(tag, "setupFlipClock - ***RUNNING*** Blitz game hasn't finished yet let's see if the blitz timer expired");

            // blitzTimerExpired comes from calcBlitzTime in the same updateGame pass.
            if (blitzTimerExpired) {
                Toolkit.Logd(tag, "blitz timer had expired, I will show GAME OVER");


                // These branches only log; the expired result itself is set by updateTurnForBlitz.
                // When my round request returned nothing, the winner logic is reversed compared
                // with a plain expiry.
                if (gameTaken == null && roundWasPlayed) {
                    Toolkit.Logd(tag, "Blitz timer expired while I was playing a round, therefore I lost");
                    if (whoShouldPlayNow == GamePlayer.OPPONENT) {
                        Toolkit.Loge(tag, "setupFlipClock - timer expired and I lost");
                    } else if (whoShouldPlayNow == GamePlayer.ME) {
                        Toolkit.Loge(tag, "setupFlipClock - timer expired and I won");
                    }
                } else {
                    Toolkit.Logd(tag, "Blitz timer just expired");
                    if (whoShouldPlayNow == GamePlayer.OPPONENT) {
                        Toolkit.Loge(tag, "setupFlipClock - timer expired and I won");
                    } else if (whoShouldPlayNow == GamePlayer.ME) {
                        Toolkit.Loge(tag, "setupFlipClock - timer expired and I lost");
                    }
                }

                flipClock.stopTimer();
                flipClock.manuallyStopTimerAndStartGameOverAnimation(this);
            } else {
                Toolkit.Logd(tag, "blitz timer had NOT expire so we are still playing");
                // Still running: the clock restarts from timeToShow every time updateGame runs, so
                // each refresh resets it from the server's remaining times.
                flipClock.restartClock(timeToShow);
            }
        }
    }

    private void setupUiForCasual() {
        me = DaVinci.getUser();
        opponent = GameHelper.getOpponentOfPlayer(this.game.getPlayer1User(), this.game.getPlayer2User());
        //INITIALIZE THE UI shown in the banner and update it
        //DECORATIVE FRAME
        FrameLayout destroyerOfBuds;
        // Casual shows the decorative frame and removes the blitz holder with GONE; blitz instead
        // makes the casual parts INVISIBLE.
        destroyerOfBuds = (FrameLayout) findViewById(R.id.decorative_frame);
        destroyerOfBuds.setVisibility(View.VISIBLE);

        // All stuff for the casual game
        RelativeLayout casualHolder;
        casualHolder = (RelativeLayout) findViewById(R.id.game_playersholder);
        casualHolder.setVisibility(View.VISIBLE);

        // All stuff for the blitz game
        RelativeLayout blitzHolder = (RelativeLayout) findViewById(R.id.holder_for_blitz);
        blitzHolder.setVisibility(View.GONE);

        AutoResizeTextView p2name = (AutoResizeTextView) findViewById(R.id.banner_p2name);
        AutoResizeTextView p1name = (AutoResizeTextView) findViewById(R.id.banner_p1name);
        AvatarView p1avatar = (AvatarView) findViewById(R.id.banner_p1avatar);
        AvatarView p2avatar = (AvatarView) findViewById(R.id.banner_p2avatar);


        // Names are upper-cased with the default locale; a null user leaves that side's name and
        // avatar as they were.
        if (me != null) {
            p1name.setText(me.getUsername().toUpperCase(Locale.getDefault()));
            p1avatar.loadUserAvatar(me, this);
        }
        if (opponent != null) {
            p2name.setText(opponent.getUsername().toUpperCase(Locale.getDefault()));
            p2avatar.loadUserAvatar(opponent, this);
        }
    }

    /**
     * Blitz banner: shows only the opponent's name, in its original case, and avatar; the casual
     * parts are INVISIBLE so they keep their layout space.
     */
    private void setupUiForBlitz() {
        me = DaVinci.getUser();
        opponent = GameHelper.getOpponentOfPlayer(this.game.getPlayer1User(), this.game.getPlayer2User());

        // Decorative frame, only needed for the game mode of casual
        FrameLayout destroyerOfBuds;
        destroyerOfBuds = (FrameLayout) findViewById(R.id.decorative_frame);
        destroyerOfBuds.setVisibility(View.INVISIBLE);

        // All stuff for the casual game
        RelativeLayout casualHolder;
        casualHolder = (RelativeLayout) findViewById(R.id.game_playersholder);
        casualHolder.setVisibility(View.INVISIBLE);

        // All stuff for the blitz game
        RelativeLayout blitzHolder = (RelativeLayout) findViewById(R.id.holder_for_blitz);
        blitzHolder.setVisibility(View.VISIBLE);

        TextView blitzOpponentName = (TextView) findViewById(R.id.banner_blitz_opponent_name);
        AvatarView blitzP2avatar = (AvatarView) findViewById(R.id.banner_blitz_p2avatar);

        if (opponent != null) {
            blitzOpponentName.setText(opponent.getUsername());
            blitzP2avatar.loadUserAvatar(opponent, this);
        }
    }

    /**
     * Hides both win-star images and turns off clipping on the banner holders, then shows the
     * final result, a locally decided result on clock expiry, or the waiting or your-turn text.
     */
    private void updateTurnForBlitz() {
        p1stars.setVisibility(View.INVISIBLE);
        p2stars.setVisibility(View.INVISIBLE);
        p1holder.setClipChildren(false);
        p2holder.setClipChildren(false);
        pholder.setClipChildren(false);

        // Server-finished game: show the result and pause polling through stopGettingUpdates.
        if (this.game.getState() == GameState.FINISHED.toInt()) {
            GameHelper.GameResult result = GameHelper.getFinishedResult(this.game);
            Toolkit.Logd(tag, "update turn - **************** Blitz game had finished normally with result --------------------> " + result);
            setupUiForFinishedGame(result);
            stopGettingUpdates();
        } else {
            // The game hasn't finished

            Toolkit.Logd(tag, "update turn - **************** Blitz game hasn't finished yet");

            // The clock ran out before the server reported the end; the outcome is decided here
            // from whoShouldPlayNow and stored in resultForBlitzExpiredGame, expressed as a resign
            // by the losing side.
            if (blitzTimerExpired) {
                Toolkit.Logd(tag, "update turn - **************** Blitz game hasn't finished yet but the blitz clock had expired");
                // means we run out of time, timer showing has already run out of time
                //calculate result of the game,  check the time left for both players


                if (gameTaken == null && roundWasPlayed) {
                    Toolkit.Logd(tag, "update turn - Blitz timer expired and gameTaken was null and I was in-between a round, so based on who should play, I will finish the game and se the winner");

                    if (whoShouldPlayNow == GamePlayer.OPPONENT) {
                        // means you were in-turn to play, you had to play, so you lose
                        Toolkit.Logd(tag, "update turn - whoShouldPlayNow was the opponent, so I lost");

                        resultForBlitzExpiredGame = GameHelper.GameResult.ME_RESIGN;
                    } else if (whoShouldPlayNow == GamePlayer.ME) {
                        Toolkit.Logd(tag, "update turn - whoShouldPlayNow was me, so I won");

                        // means it was opponets turn to play, you won
                        resultForBlitzExpiredGame = GameHelper.GameResult.OPPONENT_RESIGN;
                    }
                } else {
                    Toolkit.Logd(tag, "update turn - We have a classic blitz timer expiration");
                    if (whoShouldPlayNow == GamePlayer.OPPONENT) {
                        // means the opponent was in-turn to play and ran out of time, so you win
                        Toolkit.Logd(tag, "update turn - whoShouldPlayNow was the opponent, so I won");

                        resultForBlitzExpiredGame = GameHelper.GameResult.OPPONENT_RESIGN;
                    } else if (whoShouldPlayNow == GamePlayer.ME) {
                        Toolkit.Logd(tag, "update turn - whoShouldPlayNow was me, so I lost");

                        // means it was your turn to play and you ran out of time, so you lose
                        resultForBlitzExpiredGame = GameHelper.GameResult.ME_RESIGN;
                    }
                }
                // Shows the local result and pauses polling; the server game is not changed here.
                setupUiForFinishedGame(resultForBlitzExpiredGame);
                stopGettingUpdates();
            } else if (GameHelper.isWaitingForOpponent(this.game)) {
                Toolkit.Logd(tag, "update turn - **************** Blitz game hadn't finished yet and I am waiting for my opponent");

                // If it is his turn we implicitly know that the game is still running
                blitzStatusText.setVisibility(View.VISIBLE);
                blitzStatusText.setText((getResources().getString(R.string.game_blitz_waiting_for)));
            } else {
                Toolkit.Logd(tag, "update turn - **************** Blitz game hadn't finished yet and it is my turn to play");

                // If it is your turn we also implicitly know that the game is still running
                blitzStatusText.setVisibility(View.VISIBLE);
                blitzStatusText.setText((getResources().getString(R.string.game_blitz_your_turn_vs)));
            }
        }
    }

    /**
     * Casual counterpart of updateTurnForBlitz without a clock: shows the final result or a
     * waiting or your-turn text, then animates the banners if the focus changed.
     */
    private void updateTurnForCasual() {
        p1stars.setVisibility(View.INVISIBLE);
        p2stars.setVisibility(View.INVISIBLE);
        p1holder.setClipChildren(false);
        p2holder.setClipChildren(false);
        pholder.setClipChildren(false);

        if (this.game.getState() == GameState.FINISHED.toInt()) {
            GameHelper.GameResult result = GameHelper.getFinishedResult(this.game);
            Toolkit.Logd(tag, "update turn - **************** Casual game finished normally with result --------------------> " + result);
            setupUiForFinishedGame(result);
            stopGettingUpdates();
        } else {
            // The game hasn't finished

            Toolkit.Logd(tag, "update turn - Casual game hasn't finished yet");

            if (GameHelper.isWaitingForOpponent(this.game)) {
                Toolkit.Logd(tag, "update turn - **************** Casual game hasn't finished yet and I am waiting for my opponent");

                // If it is his turn we implicitly know that the game is still running
                casualStatusText.setVisibility(View.VISIBLE);
                casualStatusText.setText((getResources().getString(R.string.waiting)));
            } else {
                Toolkit.Logd(tag, "update turn - **************** Casual game hasn't finished yet and it is my turn to play");

                // If it is your turn we also implicitly know that the game is still running
                casualStatusText.setVisibility(View.VISIBLE);
                casualStatusText.setText((getResources().getString(R.string.your_turn)));
            }
        }

        Toolkit.Logd(tag, "update turn - currentlyFocused is " + currentlyFocused + " and whoShouldBeFocused is " + whoShouldBeFocused);
        // animatePlayersHolders updates currentlyFocused itself, except for a tie, so after it
        // runs the next update with the same state animates nothing.
        if (currentlyFocused != whoShouldBeFocused) {
            animatePlayersHolders(p1holder, p2holder);
        }
    }

    /**
     * Binds the nine tile views in row-major order and, for each round present in the game, draws
     * it and sets its click behaviour.
     */
    private void setupButtons() {
        buttons[0][0] = (SquareRelative) findViewById(R.id.game_button1);
        buttons[0][1] = (SquareRelative) findViewById(R.id.game_button2);
        buttons[0][2] = (SquareRelative) findViewById(R.id.game_button3);
        buttons[1][0] = (SquareRelative) findViewById(R.id.game_button4);
        buttons[1][1] = (SquareRelative) findViewById(R.id.game_button5);
        buttons[1][2] = (SquareRelative) findViewById(R.id.game_button6);
        buttons[2][0] = (SquareRelative) findViewById(R.id.game_button7);
        buttons[2][1] = (SquareRelative) findViewById(R.id.game_button8);
        buttons[2][2] = (SquareRelative) findViewById(R.id.game_button9);


        // roundId = square + squareRow * 3, so row 2, column 1 gives round 7, matching
        // game_button8 and index 7 of game.getRounds().
        for (int squareRow = 0; squareRow < 3; ++squareRow) {
            for (int square = 0; square < 3; ++square) {
                final int roundId = square + squareRow * 3;

                if (game != null) {
                    // getRounds() must hold at least nine entries; a null entry leaves that tile
                    // untouched.
                    final QuizRound round = (QuizRound) game.getRounds().get(roundId);
                    if (round != null) {
                        buttons[squareRow][square] = setUpCategory(buttons[squareRow][square], round);

                        if (game.getState() != GameState.FINISHED.toInt()) {
                            // Playable tile: opens PregameSplashActivity with the round index,
                            // game id and mode; that activity handles the round from there.
                            if (isActivated(round)) {
                                buttons[squareRow][square].setClickable(true);
                                buttons[squareRow][square].setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        //Starts activity that displays round.
                                        //Let activity worry about the rest
                                        Intent gameQuestionIntent = new Intent(GameActivity.this, PregameSplashActivity.class);
                                        gameQuestionIntent.putExtra("roundID", roundId);
                                        gameQuestionIntent.putExtra("gameID", gameID);
                                        gameQuestionIntent.putExtra(Statics.BUNDLE_GAME_MODE, gameType);

                                        startActivity(gameQuestionIntent);
                                    }
                                });
                            } else {
                                // Final copies for the anonymous listener. setOnClickListener
                                // makes the view clickable, and tapping it slides up a hint
                                // explaining why the round cannot be played.
                                final SquareRelative btn = buttons[squareRow][square];
                                final QuizRound clickedRound = round;

                                buttons[squareRow][square].setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        RelativeLayout hint = (RelativeLayout) btn.findViewById(R.id.rl_hint);
                                        TextView messageLine1 = (TextView) btn.findViewById(R.id.txt_hint_message_line_1);
                                        TextView messageLine2 = (TextView) btn.findViewById(R.id.txt_hint_message_line_2);

                                        // The tile state is computed at tap time from the current
                                        // game, not captured when the listener was set.
                                        TileState tileState = getClickedTileState(clickedRound);
                                        Toolkit.Logi(tag, "State of the tile is " + tileState);
                                        // it can be my tile, my opponent, or none , it can also be waiting for 2nd player, but should never be waiting for player 1

                                        if (tileState == TileState.OWNED_BY_ME || tileState == TileState.FAILED_BY_BOTH) {

                                            // My own and doubly failed tiles share the
                                            // already-played text; BLOCKED uses it too.
                                            messageLine1.setText(getApplicationContext().getResources().getString(R.string.info_card_already_played_line_1));
                                            messageLine2.setText(getApplicationContext().getResources().getString(R.string.info_card_already_played_line_2));

                                        } else if (tileState == TileState.OWNED_BY_OPPONENT) {

                                            messageLine1.setText(getApplicationContext().getResources().getString(R.string.info_card_owned_by_opponent_line_1));
                                            messageLine2.setText(getApplicationContext().getResources().getString(R.string.info_card_owned_by_opponent_line_2));

                                        } else if (tileState == TileState.FREE_AND_WAITING_FOR_OPPONENT) {

                                            messageLine1.setText(getApplicationContext().getResources().getString(R.string.info_card_waiting_for_opponent_line_1));
                                            messageLine2.setText(getApplicationContext().getResources().getString(R.string.info_card_waiting_for_opponent_line_2));

                                        } else if (tileState == TileState.BLOCKED) {

                                            messageLine1.setText(getApplicationContext().getResources().getString(R.string.info_card_already_played_line_1));
                                            messageLine2.setText(getApplicationContext().getResources().getString(R.string.info_card_already_played_line_2));
                                        }

                                        // Slides up the hint panel inside this tile using the
                                        // slide_hint_up animation.
                                        Animation animSlideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_hint_up);
                                        hint.startAnimation(animSlideUp);
                                    }
                                });
                            }
                        } else {
                            buttons[squareRow][square].setClickable(false);
                        }


                        // Runs after the listeners are set, so with an expired blitz clock even
                        // playable tiles end up unclickable.
                        if (blitzTimerExpired) { // the quiz times has expired and no more rounds to be played, finished game either way
                            buttons[squareRow][square].setClickable(false);
                        }


                    }
                }
            }
        }

    }


    /**
     * Queues popups while the activity is visible: the hint popups, then a PopupData with id 2 and
     * this as listener, then the rematch popups; this happens on every updateGame call.
     */
    public void showDialogs() {

        // isVisible() prevents showing popups while the user has another activity open
        if (isVisible()) {
            /*
                A hint dialog and the progress rematch dialog are queued every time the game is shown
             */

            if (gameType == Statics.GAME_TYPE_BLITZ) {
                showHintDialogsForBlitz();
                getPopupHandler().addPopup(new PopupData(2, this));
                showRematchDialogsForBlitz();
            } else {
                showHintDialogsForCasual();
                getPopupHandler().addPopup(new PopupData(2, this));
                showRematchDialogsForCasual();
            }
        }
    }

    /**
     * Shows the unread chat count from GameHelper on both badges when synced and a count string
     * exists; every other case falls through to hideChatNotifications.
     */
    private void updateChatNotifications() {
        if (notificationsSynced) {
            String countString = GameHelper.getUnreadChatString(this.game);
            if (countString != null) {
                sidebarChatNotification.setText(countString);
                sidebarChatNotification.setVisibility(View.VISIBLE);

                // The action bar badge is null before onCreateOptionsMenu; the caught exception
                // only skips that badge, the sidebar one is already shown.
                try {
                    actionBarChatNotification.setText(countString);
                    actionBarChatNotification.setVisibility(View.VISIBLE);
                } catch (NullPointerException e) {
                    Toolkit.Loge(tag, "Houston, we've got an exception !");
                }

                return;
            }
        }
        hideChatNotifications();
    }

    /**
     * Calculates the blitz time to show for the player whose turn it is.
     *
     * @return the remaining seconds to show, or -1 if the shown timer has expired.
     */
    private int calcBlitzTime() {
        blitzTimerExpired = false;

        int userSecs;

        if (GameHelper.isWaitingForOpponent(this.game)) {
            // find who is waiting for who
            if (GameHelper.isPlayer1(this.game)) {
                userSecs = (int) this.game.getPlayer2TimeLeft();
            } else {
                userSecs = (int) this.game.getPlayer1TimeLeft();
            }
            Toolkit.Logd(tag, "calculateRemainingBlitzTime - I am waiting for my opponent to play, show his time");
        } else {
            if (GameHelper.isPlayer1(this.game)) {
                userSecs = (int) this.game.getPlayer1TimeLeft();
            } else {
                userSecs = (int) this.game.getPlayer2TimeLeft();
            }
            Toolkit.Logd(tag, "calculateRemainingBlitzTime - It is my turn to play, show my time");

        }

        // Update the time you have left based on the serverTime difference
        int secondsSinceUpdate = (int) ((System.currentTimeMillis() - this.game.getLastUpdated()) / 1000);
        // Subtracts the seconds since the game's last update and the stored server time difference
        // divided by 1000. Example: 120 left, updated 30 s ago, difference 5000: 120 - 30 - 5 = 85
        // shown.
        timeToShow = userSecs - secondsSinceUpdate - (int) (SharedSettings.getServerTimeDif(this) / 1000);

        int remainingSecs;
        // Zero or below marks the blitz timer expired and returns -1; otherwise the positive
        // seconds are returned.
        if (timeToShow <= 0) {
            blitzTimerExpired = true;
            Toolkit.Logd(tag, "calculateRemainingBlitzTime - Game should finish due to timer expiration");

            remainingSecs = -1;
        } else {
            Toolkit.Logd(tag, "calculateRemainingBlitzTime -  timeToShow: " + timeToShow);
            remainingSecs = timeToShow;
        }
        return remainingSecs;
    }

    /**
     * Blitz shows won, lost or tie text; casual shows the winner's star image held at 1.5 times
     * its size about its centre for 600 ms, with fill before and after. Casual ties show no stars.
     */
    private void setupUiForFinishedGame(GameHelper.GameResult result) {
        if (gameType == Statics.GAME_TYPE_BLITZ) {
            Toolkit.Logd(tag, "setupUiForFinishedGame - BLITZ with result: " + result);

            switch (result) {
                case ME:
                case OPPONENT_RESIGN:
                    blitzStatusText.setText(getResources().getString(R.string.game_blitz_result_won));
                    break;
                case OPPONENT:
                case ME_RESIGN:
                    blitzStatusText.setText(getResources().getString(R.string.game_blitz_result_lost));
                    break;
                case TIE:
                    blitzStatusText.setText(getResources().getString(R.string.game_blitz_result_tie));
                    break;
            }
        } else {
            Toolkit.Logd(tag, "setupUiForFinishedGame - CASUAL with result: " + result);

            switch (result) {
                case ME:
                case OPPONENT_RESIGN:
                    p1stars.setVisibility(View.VISIBLE);
                    ScaleAnimation a1 = new ScaleAnimation(1.5f, 1.5f, 1.5f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    a1.setDuration(600);
                    a1.setFillEnabled(true);
                    a1.setFillAfter(true);
                    a1.setFillBefore(true);
                    p1stars.setAnimation(a1);
                    break;
                case OPPONENT:
                case ME_RESIGN:
                    p2stars.setVisibility(View.VISIBLE);
                    ScaleAnimation a2 = new ScaleAnimation(1.5f, 1.5f, 1.5f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    a2.setDuration(600);
                    a2.setFillEnabled(true);
                    a2.setFillAfter(true);
                    a2.setFillBefore(true);
                    p2stars.setAnimation(a2);
                    break;
            }
        }
    }

    private void animatePlayersHolders(RelativeLayout p1holder, RelativeLayout p2holder) {
        RelativeLayout focusedHolder = p1holder, unfocusedHolder = p2holder;
        float focusedAlign = 0, unfocusedAlign = 0;


        if (this.game.getState() == GameState.FINISHED.toInt()) {
            GameHelper.GameResult result = GameHelper.getFinishedResult(this.game);
            switch (result) {
                case ME:
                case OPPONENT_RESIGN:
                    //me win, focus on me
                    focusedHolder = p1holder;
                    unfocusedHolder = p2holder;
                    focusedAlign = 0f;
                    unfocusedAlign = 1f;
                    currentlyFocused = GamePlayer.ME;
                    Toolkit.Logd(tag, "Won, Focus on me");
                    break;
                case OPPONENT:
                case ME_RESIGN:
                    //opponent win, focus on opponent
                    focusedHolder = p2holder;
                    unfocusedHolder = p1holder;
                    focusedAlign = 1f;
                    unfocusedAlign = 0f;
                    currentlyFocused = GamePlayer.OPPONENT;
                    Toolkit.Logd(tag, "Lost, Focus on opponenet");
                    break;
                case TIE:
                    //tie, enlarge the opponent holder without changing the focus
                    focusedHolder = p2holder;
                    unfocusedHolder = p1holder;
                    focusedAlign = 1f;
                    unfocusedAlign = 0f;
                    break;
            }

        } else {
            // not finished, waiting for opponent, focus on opponent
            if (GameHelper.isWaitingForOpponent(this.game)) {
                focusedHolder = p2holder;
                unfocusedHolder = p1holder;
                focusedAlign = 1f;
                unfocusedAlign = 0f;
                currentlyFocused = GamePlayer.OPPONENT;
                Toolkit.Logd(tag, "Focus on opponent");
            } else {
                // not finished, my turn, focus on me
                focusedHolder = p1holder;
                unfocusedHolder = p2holder;
                focusedAlign = 0f;
                unfocusedAlign = 1f;
                currentlyFocused = GamePlayer.ME;
                Toolkit.Logd(tag, "Focus on me");
            }
        }

        int durationMs = 600;

        // The focused holder grows from 0.7 to full size and the other shrinks from full to 0.7
        // over 600 ms, each pivoting horizontally at 0 or 1 of its own width and vertically at 0.8
        // of its height; fillAfter keeps the final scale.
        ScaleAnimation a1 = new ScaleAnimation(0.7f, 1f, 0.7f, 1f, Animation.RELATIVE_TO_SELF, focusedAlign, Animation.RELATIVE_TO_SELF, 0.8f);
        a1.setDuration(durationMs);
        a1.setFillEnabled(true);
        a1.setFillAfter(true);
        focusedHolder.startAnimation(a1);

        ScaleAnimation a2 = new ScaleAnimation(1f, 0.7f, 1f, 0.7f, Animation.RELATIVE_TO_SELF, unfocusedAlign, Animation.RELATIVE_TO_SELF, 0.8f);
        a2.setDuration(durationMs);
        a2.setFillEnabled(true);
        a2.setFillAfter(true);
        unfocusedHolder.startAnimation(a2);
    }

    /**
     * Pauses the refresh handler once the game is over; myOnResume resumes it.
     */
    private void stopGettingUpdates() {
        refreshGameHandler.pause();
        Toolkit.Logd(tag, "stopGettingUpdates - I stopped getting updates from DaVinci for the game");
    }

    /**
     * Maps GameHelper's owner of the round to a TileState for the hint text; an owner other than
     * ME, OPPONENT, EMPTY or FAIL leaves BLOCKED.
     */
    private TileState getClickedTileState(QuizRound round) {
        TileState state;
        state = TileState.BLOCKED;

        if (GameHelper.isWaitingForOpponent(this.game)) {
            Toolkit.Logd(tag, "I am waiting for opponent");
            GameHelper.RoundOwner roundOwner = GameHelper.getOwnerForTileState(this.game, round);

            if (roundOwner == GameHelper.RoundOwner.ME) {
                state = TileState.OWNED_BY_ME;
            } else if (roundOwner == GameHelper.RoundOwner.OPPONENT) {
                state = TileState.OWNED_BY_OPPONENT;
            } else if (roundOwner == GameHelper.RoundOwner.EMPTY) {
                state = TileState.FREE_AND_WAITING_FOR_OPPONENT;
            } else if (roundOwner == GameHelper.RoundOwner.FAIL) {
                state = TileState.FAILED_BY_BOTH;
            }

        } else { // I am in turn to play a game

            Toolkit.Logd(tag, "I am NOT waiting for opponent");
            GameHelper.RoundOwner roundOwner;
            roundOwner = GameHelper.getOwnerForTileState(this.game, round);

            if (roundOwner == GameHelper.RoundOwner.ME) {
                state = TileState.OWNED_BY_ME;
            } else if (roundOwner == GameHelper.RoundOwner.OPPONENT) {
                state = TileState.OWNED_BY_OPPONENT;
            } else if (roundOwner == GameHelper.RoundOwner.EMPTY) {
                state = TileState.FREE_AND_WAITING_FOR_OPPONENT;
            } else if (roundOwner == GameHelper.RoundOwner.FAIL) {
                state = TileState.FAILED_BY_BOTH;
            }
        }

        return state;
    }

    private boolean isActivated(final QuizRound round) {
        return (this.game.getState() != GameState.FINISHED.toInt()
                && !GameHelper.isWaitingForOpponent(this.game)
                && (!round.isPlayer1Done() || !round.isPlayer2Done())
                && (GameHelper.isPlayer1(this.game) ? (!round.isPlayer1Done() && round.getPlayer2Score() != 3) : (!round.isPlayer2Done() && round.getPlayer1Score() != 3)));
    }

    /**
     * Sets the category icon, then picks the circle image and icon tint from the round's owner;
     * the last round played uses the glow variants.
     */
    private SquareRelative setUpCategory(SquareRelative squareButton, final QuizRound round) {
        //find the category and set the correct UI components

        setCategoryIcon(squareButton, round.getCategory());

        int myScore, oppScore;

        // Scores are assigned to mine and the opponent's by my player slot.
        if (GameHelper.isPlayer1(this.game)) {
            myScore = round.getPlayer1Score();
            oppScore = round.getPlayer2Score();
        } else {
            myScore = round.getPlayer2Score();
            oppScore = round.getPlayer1Score();
        }

        ImageView icon = (ImageView) squareButton.findViewById(R.id.squarebutton_iw_cat);
        ImageView img = (ImageView) squareButton.findViewById(R.id.squarebutton_iw_circle);


        boolean lastround = false;
        if (this.game.getLastRoundPlayed() == round.getRound()) {
            lastround = true;
        }

        // ME and OPPONENT draw star circles; a round counts as locked when both players are done
        // or my score is 3, and setRoundStars draws a locked round as the owner's three-star
        // circle.
        switch (GameHelper.getOwner(this.game, round)) {
            case ME:
                // Me did win this tile
                // Set the number of stars
                if ((round.isPlayer1Done() && round.isPlayer2Done()) || myScore == 3) {
                    setRoundStars(squareButton, myScore, true, true, lastround);
                } else {
                    setRoundStars(squareButton, myScore, true, false, lastround);
                }

                // Set the color
                if (lastround) {
                    icon.setColorFilter(getResources().getColor(R.color.player_me_blue_glow), PorterDuff.Mode.SRC_ATOP);
                } else {
                    icon.setColorFilter(getResources().getColor(R.color.player_me_blue), PorterDuff.Mode.SRC_ATOP);
                }
                break;
            case OPPONENT:
                // Opponent did win this tile
                // Set the number of stars
                if ((round.isPlayer1Done() && round.isPlayer2Done()) || myScore == 3) {
                    setRoundStars(squareButton, oppScore, false, true, lastround);
                } else {
                    setRoundStars(squareButton, oppScore, false, false, lastround);
                }

                // Set the color (red)
                if (lastround) {
                    icon.setColorFilter(getResources().getColor(R.color.player_opponent_red_glow), PorterDuff.Mode.SRC_ATOP);
                } else {
                    icon.setColorFilter(getResources().getColor(R.color.player_opponent_red), PorterDuff.Mode.SRC_ATOP);
                }
                break;
            // A tie gets a lock circle, glowing for the last round, and a gray icon.
            case TIE:
                // Tie
                // Set lock to signify nobody can play here
                if (!lastround)
                    img.setImageResource(R.drawable.game_circlelock);
                else img.setImageResource(R.drawable.game_circlelock_glow);
                //fade out the colors. Everyone in the game should be gray


                icon.setColorFilter(grayColor, PorterDuff.Mode.SRC_ATOP);

                break;
            // FAIL shows a cross circle; the icon is white on the last round played and gray
            // otherwise.
            case FAIL:
                // Fail
                // Set a cross over the category.
                if (!lastround)
                    img.setImageResource(R.drawable.game_circleno);
                else
                    img.setImageResource(R.drawable.game_circleno_glow);

                if (lastround)
                    icon.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                else
                    icon.setColorFilter(grayColor, PorterDuff.Mode.SRC_ATOP);
                break;
            // Any other owner value: only the icon is grayed, and the circle image keeps whatever
            // the layout or a previous draw set.
            default:
                // Nobody has been to this tile yet
                // Set gray to indicate it is free.
                icon.setColorFilter(grayColor, PorterDuff.Mode.SRC_ATOP);


                break;
        }
        return squareButton;
    }

    /**
     * Locked tiles and a score of 3 show the owner's three-star circle. Otherwise 0, 1 or 2 stars
     * pick the matching circle and any other count changes nothing; lastSquare selects the glow
     * variants.
     */
    private void setRoundStars(SquareRelative squareButton, int stars, boolean iWon, boolean locked, boolean lastSquare) {
        ImageView img = (ImageView) squareButton.findViewById(R.id.squarebutton_iw_circle);
        if (locked || stars == 3) {
            if (iWon) {
                if (!lastSquare)
                    img.setImageResource(R.drawable.game_circleme3);
                else img.setImageResource(R.drawable.game_circleme3_glow);
            } else {
                if (!lastSquare)
                    img.setImageResource(R.drawable.game_circleopp3);
                else img.setImageResource(R.drawable.game_circleopp3_glow);
            }
            return;
        }

        // Set the correct image
        if (iWon) {
            switch (stars) {
                case 0:
                    if (!lastSquare)
                        img.setImageResource(R.drawable.game_circleno);
                    else
                        img.setImageResource(R.drawable.game_circleno_glow);

                    break;
                case 1:
                    if (!lastSquare)
                        img.setImageResource(R.drawable.game_circleme1);
                    else img.setImageResource(R.drawable.game_circleme1_glow);
                    break;
                case 2:
                    if (!lastSquare)
                        img.setImageResource(R.drawable.game_circleme2);
                    else img.setImageResource(R.drawable.game_circleme2_glow);
                    break;
            }
        } else {
            switch (stars) {
                case 0:
                    if (!lastSquare)
                        img.setImageResource(R.drawable.game_circleno);
                    else img.setImageResource(R.drawable.game_circleno_glow);
                    break;
                case 1:
                    if (!lastSquare)
                        img.setImageResource(R.drawable.game_circleopp1);
                    else img.setImageResource(R.drawable.game_circleopp1_glow);
                    break;
                case 2:
                    if (!lastSquare)
                        img.setImageResource(R.drawable.game_circleopp2);
                    else img.setImageResource(R.drawable.game_circleopp2_glow);
                    break;
            }
        }

    }

    /**
     * Category ids 0 to 7 map to their icons; any other id is logged and shows the default avatar
     * image.
     */
    private void setCategoryIcon(SquareRelative squareButton, int id) {
        ImageView img = (ImageView) squareButton.findViewById(R.id.squarebutton_iw_cat);
        switch (id) {
            case 0:
                img.setImageResource(R.drawable.ic_quizcat);
                break;
            case 1:
                img.setImageResource(R.drawable.ic_geography);
                break;
            case 2:
                img.setImageResource(R.drawable.ic_science);
                break;
            case 3:
                img.setImageResource(R.drawable.ic_random);
                break;
            case 4:
                img.setImageResource(R.drawable.ic_sport);
                break;
            case 5:
                img.setImageResource(R.drawable.ic_music);
                break;
            case 6:
                img.setImageResource(R.drawable.ic_history);
                break;
            case 7:
                img.setImageResource(R.drawable.ic_movie);
                break;
            default:
                Toolkit.Loge(tag, "UNKNOWN CATEGORY! " + id);
                img.setImageResource(R.drawable.default_avatar);
        }
    }

    /**
     * View.OnClickListener for the opponent name.
     *
     * @param v the clicked view
     */
    public void onOpponentClick(View v) {
        // Opens FriendViewActivity with the game's opponent in the "user" extra.
        Intent intent = new Intent(GameActivity.this, FriendViewActivity.class);
        intent.putExtra("user", GameHelper.getOpponent(this.game));
        startActivity(intent);
    }

    /**
     * Shows hint dialogs for blitz mode.
     */
    private void showHintDialogsForBlitz() {
        if (this.game != null) {
            int variant = 0;

            if (!GameHelper.isPlayer1(this.game)) {
                variant = 1;
            }
            getPopupHandler().addPopup(new PopupDialogData(12, null, variant));
            Toolkit.Logd(tag, "showHintDialogsForBlitz, Switching the result for a BLITZ game where game state is " + this.game.getState() + " and blitz timer has expired? " + blitzTimerExpired);

            if (this.game.getState() == GameState.FINISHED.toInt() || blitzTimerExpired) {
                GameHelper.GameResult resultToCheck = null;

                if (this.game.getState() == GameState.FINISHED.toInt()) {
                    resultToCheck = GameHelper.getFinishedResult(this.game);
                }

                // Checked after the finished test, so on local expiry the locally decided result
                // replaces the server's.
                if (blitzTimerExpired) {
                    resultToCheck = resultForBlitzExpiredGame;
                }

                Toolkit.Logd(tag, "showHintDialogsForBlitz, Result to switch: " + resultToCheck);
                switch (resultToCheck) {
                    case ME:
                        getPopupHandler().addPopup(new PopupDialogData(6));
                        Toolkit.Logd(tag, "showHintDialogsForBlitz, me win");
                        break;
                    case OPPONENT_RESIGN:
                        getPopupHandler().addPopup(new PopupDialogData(26));
                        Toolkit.Logd(tag, "showHintDialogsForBlitz, opponent resign");
                        break;
                    case OPPONENT:
                        getPopupHandler().addPopup(new PopupDialogData(5));
                        Toolkit.Logd(tag, "showHintDialogsForBlitz, opponent win");
                        break;
                    case ME_RESIGN:
                        getPopupHandler().addPopup(new PopupDialogData(7));
                        Toolkit.Logd(tag, "showHintDialogsForBlitz, me resign");
                        break;
                    case TIE:
                        getPopupHandler().addPopup(new PopupDialogData(8));
                        Toolkit.Logd(tag, "showHintDialogsForBlitz, draw");
                        break;
                }
            }
        }
    }

    /**
     * Shows hint dialogs for casual mode.
     */
    private void showHintDialogsForCasual() {
        // Same as the blitz version but driven only by the server-finished state.
        if (this.game != null) {
            int variant = 0;

            if (!GameHelper.isPlayer1(this.game)) {
                variant = 1;
            }
            getPopupHandler().addPopup(new PopupDialogData(12, null, variant));

            Toolkit.Logd(tag, "showHintDialogsForCasual, Switching the result for a CASUAL game at state " + this.game.getState());

            if (this.game.getState() == GameState.FINISHED.toInt()) {
                Toolkit.Logd(tag, "showHintDialogsForCasual - result: " + GameHelper.getFinishedResult(this.game));
                switch (GameHelper.getFinishedResult(this.game)) {
                    case ME:
                        getPopupHandler().addPopup(new PopupDialogData(6));
                        Toolkit.Logd(tag, "showHintDialogsForCasual, me win");
                        break;
                    case OPPONENT_RESIGN:
                        getPopupHandler().addPopup(new PopupDialogData(26));
                        Toolkit.Logd(tag, "showHintDialogsForCasual, opponent resign");
                        break;
                    case OPPONENT:
                        getPopupHandler().addPopup(new PopupDialogData(5));
                        Toolkit.Logd(tag, "showHintDialogsForCasual, opponent win");
                        break;
                    case ME_RESIGN:
                        getPopupHandler().addPopup(new PopupDialogData(7));
                        Toolkit.Logd(tag, "showHintDialogsForCasual, me resign");

                        break;
                    case TIE:
                        getPopupHandler().addPopup(new PopupDialogData(8));
                        Toolkit.Logd(tag, "showHintDialogsForCasual, draw");
                        break;
                }
            }
        }
    }

    /**
     * Shows rematch dialogs for blitz mode.
     */
    private void showRematchDialogsForBlitz() {
        // Queues a rematch popup (13 on a win or opponent resign, 14 on a loss or my resign, 15 on
        // a tie), each carrying the game id and this listener, when the SHOW_REMATCH token is
        // granted.
        if (this.game != null) {
            Toolkit.Logd(tag, "showRematchDialogsForBlitz, Switching the result for a BLITZ game where game state is " + this.game.getState() + " and blitz timer has expired? " + blitzTimerExpired);

            // Here the token is pulled on every call, before checking whether the game has ended;
            // the casual version pulls it only once the game is finished.
            if (DaVinci.pullToken(this.game, "SHOW_REMATCH")) {
                if (this.game.getState() == GameState.FINISHED.toInt() || blitzTimerExpired) {
                    GameHelper.GameResult resultToCheck = null;

                    if (this.game.getState() == GameState.FINISHED.toInt()) {
                        resultToCheck = GameHelper.getFinishedResult(this.game);
                    }

                    if (blitzTimerExpired) {
                        resultToCheck = resultForBlitzExpiredGame;
                    }

                    Toolkit.Logd(tag, "showRematchDialogsForBlitz, Result to switch: " + resultToCheck);
                    switch (resultToCheck) {
                        case ME: {
                            PopupDialogData data = new PopupDialogData(13, this);
                            data.setId(this.game.getId());
                            getPopupHandler().addPopup(data);
                            Toolkit.Logd(tag, "showRematchDialogsForBlitz, me win");
                        }break;
                        case OPPONENT_RESIGN: {
                            PopupDialogData data = new PopupDialogData(13, this);
                            data.setId(this.game.getId());
                            getPopupHandler().addPopup(data);
                            Toolkit.Logd(tag, "showRematchDialogsForBlitz, opponent resign");
                        }break;
                        case OPPONENT: {
                            PopupDialogData data = new PopupDialogData(14, this);
                            data.setId(this.game.getId());
                            getPopupHandler().addPopup(data);
                            Toolkit.Logd(tag, "showRematchDialogsForBlitz, opponent win");
                        }break;
                        case ME_RESIGN: {
                            PopupDialogData data = new PopupDialogData(14, this);
                            data.setId(this.game.getId());
                            getPopupHandler().addPopup(data);
                            Toolkit.Logd(tag, "showRematchDialogsForBlitz, me resign");
                        }break;
                        case TIE: {
                            PopupDialogData data = new PopupDialogData(15, this);
                            data.setId(this.game.getId());
                            getPopupHandler().addPopup(data);
                            Toolkit.Logd(tag, "showRematchDialogsForBlitz, draw");
                        }break;
                    }
                }
            } else {
                Toolkit.Logd(tag, "showRematchDialogsForBlitz, The token to show rematch was false");
            }
        }
    }

    /**
     * Shows rematch dialogs for casual mode.
     */
    private void showRematchDialogsForCasual() {
        // Casual: rematch popup only for a server-finished game whose SHOW_REMATCH token is pulled
        // successfully.
        if (this.game != null) {
            Toolkit.Logd(tag, "showRematchDialogsForCasual, Switching the result for a CASUAL game at state " + this.game.getState());

            if (this.game.getState() == GameState.FINISHED.toInt()) {
                if (DaVinci.pullToken(this.game, "SHOW_REMATCH")) {
                    switch (GameHelper.getFinishedResult(this.game)) {
                        case ME: {
                            PopupDialogData data = new PopupDialogData(13, this);
                            data.setId(this.game.getId());
                            getPopupHandler().addPopup(data);
                            Toolkit.Logd(tag, "showRematchDialogsForCasual, me win");
                        } break;
                        case OPPONENT_RESIGN: {
                            PopupDialogData data = new PopupDialogData(13, this);
                            data.setId(this.game.getId());
                            getPopupHandler().addPopup(data);
                            Toolkit.Logd(tag, "showRematchDialogsForCasual, opponent resign");
                        } break;
                        case OPPONENT: {
                            PopupDialogData data = new PopupDialogData(14, this);
                            data.setId(this.game.getId());
                            getPopupHandler().addPopup(data);
                            Toolkit.Logd(tag, "showRematchDialogsForCasual, opponent win");
                        } break;
                        case ME_RESIGN: {
                            PopupDialogData data = new PopupDialogData(14, this);
                            data.setId(this.game.getId());
                            getPopupHandler().addPopup(data);
                            Toolkit.Logd(tag, "showRematchDialogsForCasual, me resign");
                        } break;
                        case TIE: {
                            PopupDialogData data = new PopupDialogData(15, this);
                            data.setId(this.game.getId());
                            getPopupHandler().addPopup(data);
                            Toolkit.Logd(tag, "showRematchDialogsForCasual, draw");
                        } break;
                    }
                } else {
                    Toolkit.Logd(tag, "showRematchDialogsForBlitz, The token to show rematch was false");
                }
            }
        }
    }


    //////////////////////////
    // implements IPopupListener
    /////////////////////////
    @Override
    public void onDialogResult(int popupId, int resultCode, Object data) {

        // Popups 13 to 15 are the rematch prompts and 25 the resign prompt; other ids are ignored.
        switch (popupId) {
            case 13:
            case 14:
            case 15:
                // clicked on "rematch"
                if (resultCode == 1) {
                    // Result code 1 requests a new game against the opponent in the same mode and
                    // closes this activity once the response arrives.
                    FlurryAgent.logEvent("Action/Rematch");
                    User user = GameHelper.getOpponent(this.game);

                    Toolkit.Logd(tag, "Clicked on cancel of REMATCH dialog");

                    DaVinci.getExecutor().scheduleRequest(new RequestCreateGame(user.getUserId(), this.gameType), new RequestCallback<Game>() {
                        @Override
                        public void received(DomainRequest<Game> request, Game response) {
                            finish();
                        }
                    });
                }
                break;
            case 25:
                //clicked on "resign"
                if (resultCode == 0) {
                    // Result code 0 sends the resign request and, without waiting for the reply,
                    // marks the held game resigned through GameHelper and redraws.
                    FlurryAgent.logEvent("Action/Resign");

                    DaVinci.getExecutor().scheduleRequest(new RequestResignGame(this.game.getId()), new RequestCallback<Game>() {
                        @Override
                        public void received(DomainRequest<Game> request, Game response) {
                        }
                    });
                    GameHelper.updateGameResign(this.game);
                    updateGame();
                }
                // The sidebar is toggled for any result of the resign popup.
                toggleSidebar();
                break;
        }
    }

    //////////////////////////////
    // implements IPopupListener

    /////////////////////
    @Override
    public boolean runAnimation(int popupId) {
        // Popup animation: slides in the sidebar, shifts the game UI and shows the hint arrow,
        // then after 3200 ms hides them and tells the popup handler it is done. Returns false,
        // doing nothing, while another sidebar animation runs.
        final LinearLayout sidebar = (LinearLayout) findViewById(R.id.game_sidebar);
        fixBackgroundRepeat(sidebar);
        final RelativeLayout rootRelative = (RelativeLayout) findViewById(R.id.game_restofui);
        final ImageView hintArrow = (ImageView) findViewById(R.id.game_hint_arrow);

        if (!animationInProgress) {
            animationInProgress = true;
            sidebar.setVisibility(View.VISIBLE);


            Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_hint_sidebar);
            setUpSidebar();
            sidebar.startAnimation(anim);

            rootRelative.clearAnimation();
            rootRelative.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_hint_game));

            hintArrow.clearAnimation();
            hintArrow.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_hint_arrow));
            hintArrow.setVisibility(View.VISIBLE);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sidebar.setVisibility(View.GONE);
                    sidebar.clearAnimation();
                    rootRelative.clearAnimation();
                    hintArrow.setVisibility(View.INVISIBLE);

                    // Tells the popup handler the animation finished, then clears the flag so the
                    // sidebar can be toggled again.
                    getPopupHandler().popupAnimationDone();

                    animationInProgress = false;

                    // invalidate the stars so they get redrawn
                    ImageView p1stars = (ImageView) findViewById(R.id.p1_winstars);
                    ImageView p2stars = (ImageView) findViewById(R.id.p2_winstars);
                    p1stars.invalidate();
                    p2stars.invalidate();
                }
            }, (int) 3200);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Prepares the sidebar before it slides in: refreshes chat badges and disables, with a fade to
     * 60% opacity, the entries that do not apply.
     */
    private void setUpSidebar() {
        User opponent = GameHelper.getOpponent(this.game);

        // fade for the buttons that shouldn't be clickable
        Animation fadeAnim = new AlphaAnimation(1.0f, 0.6f);
        fadeAnim.setFillAfter(true);

        // Reads the cached FriendList; when none is cached, add-friend is disabled as well.
        FriendList friendlist = (FriendList) DaVinci.getConnector().getCache().getCacheEntry(FriendList.class, null);

        // This will check and update the text in the chat_notification
        updateChatNotifications();

        //addfriend is disabled if there is no friend list or the opponent already is a friend
        if (friendlist == null || friendlist.contains(opponent.getUserId())) {
            LinearLayout ll = (LinearLayout) findViewById(R.id.sidebar_addfriend);
            ll.setEnabled(false);
            ll.startAnimation(fadeAnim);
        }
        // Finished games disable resign and let setupRematchButton decide about rematch; running
        // games disable rematch.
        if (this.game.getState() == GameState.FINISHED.toInt()) {
            //resign disabled if gamestate is finished
            LinearLayout ll = (LinearLayout) findViewById(R.id.sidebar_resign);
            ll.setEnabled(false);
            ll.startAnimation(fadeAnim);

            //checks if rematch should be disabled (if already sent)
            setupRematchButton();
        } else {
            //rematch is diabled if the game isn't finished
            LinearLayout ll = (LinearLayout) findViewById(R.id.sidebar_rematch);
            ll.setEnabled(false);
            ll.startAnimation(fadeAnim);
        }
    }

    /**
     * Opens chat for this game, hides the badges and keeps them hidden until the refresh handler
     * next receives the game.
     */
    public void sidebarChat(View v) {
        // lets go to chat
        Intent intent = new Intent(GameActivity.this, ChatActivity.class);
        intent.putExtra("gameID", this.game.getId());
        startActivity(intent);

        hideChatNotifications();

        notificationsSynced = false;
    }

    /**
     * Sends a friend request for the opponent without a callback, sets
     * MainActivity.updateFriendsGUI, and closes the sidebar.
     */
    public void sidebarAddFriend(View v) {
        User user = GameHelper.getOpponent(this.game);

        DaVinci.getExecutor().scheduleRequest(new RequestAddFriend(user.getUserId()), null);
        MainActivity.updateFriendsGUI = true;
        toggleSidebar();
    }

    /**
     * Queues resign popup 25; its answer arrives in onDialogResult.
     */
    public void sidebarResign(View v) {
        getPopupHandler().addPopup(new PopupDialogData(25, this));
    }

    /**
     * Requests a new game against the opponent in the same mode and closes the sidebar; unlike the
     * rematch popup path, this activity stays open.
     */
    public void sidebarRematch(View v) {
        FlurryAgent.logEvent("Action/Rematch");
        DaVinci.getExecutor().scheduleRequest(new RequestCreateGame(GameHelper.getOpponent(this.game).getUserId(), this.gameType), new RequestCallback<Game>() {
            @Override
            public void received(DomainRequest<Game> request, Game response) {
            }
        });
        toggleSidebar();
    }

    /**
     * Closes the sidebar and opens the tutorial.
     */
    public void sidebarTutorial(View v) {
        toggleSidebar();
        startActivity(new Intent(GameActivity.this, TutorialActivity.class));
    }

    /**
     * Slides the sidebar menu in or out
     */
    private void toggleSidebar() {
        // Opens or closes the sidebar depending on its visibility; ignored while
        // animationInProgress is set, which a delayed runnable clears 520 ms later.
        final LinearLayout sidebar = (LinearLayout) findViewById(R.id.game_sidebar);
        fixBackgroundRepeat(sidebar);
        final RelativeLayout rootRelative = (RelativeLayout) findViewById(R.id.game_restofui);

        if (!animationInProgress) {
            animationInProgress = true;

            // Opening: set up the entries first, then slide in the sidebar and slide the game UI
            // aside.
            if (sidebar.getVisibility() != View.VISIBLE) {
                sidebar.setVisibility(View.VISIBLE);


                Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_sidebar);
                setUpSidebar();
                sidebar.startAnimation(anim);

                rootRelative.clearAnimation();
                rootRelative.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_game));

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animationInProgress = false;
                        // invalidate the stars so they get redrawn
                        ImageView p1stars = (ImageView) findViewById(R.id.p1_winstars);
                        ImageView p2stars = (ImageView) findViewById(R.id.p2_winstars);
                        p1stars.invalidate();
                        p2stars.invalidate();
                    }
                }, (int) 520);
            } else {
                // Closing: slide both out; the sidebar becomes GONE only after the delay, so
                // onBackPressed still sees it as visible until then.
                sidebar.clearAnimation();
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_sidebar);
                sidebar.startAnimation(anim);

                rootRelative.clearAnimation();
                rootRelative.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_game));


                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sidebar.setVisibility(View.GONE);
                        sidebar.clearAnimation();
                        rootRelative.clearAnimation();
                        animationInProgress = false;

                        // invalidate the stars so they get redrawn
                        ImageView p1stars = (ImageView) findViewById(R.id.p1_winstars);
                        ImageView p2stars = (ImageView) findViewById(R.id.p2_winstars);
                        p1stars.invalidate();
                        p2stars.invalidate();
                    }
                }, (int) 520);
            }
        }
    }

    /**
     * Hides chat notification from sidebar and actionbar
     */
    private void hideChatNotifications() {
        // Hides both chat badges; the action bar one may not exist yet, so its
        // NullPointerException is logged.
        sidebarChatNotification.setVisibility(View.GONE);

        try {
            actionBarChatNotification.setVisibility(View.GONE);
        } catch (NullPointerException e) {
            Toolkit.Loge(tag, "Houston, we've got an exception");
        }
    }

    /**
     * Disables the rematch button if a game request with the opponent already exists
     */
    private void setupRematchButton() {
        // Re-enables the rematch entry, clearing the fade set by setUpSidebar, then disables it
        // again if any cached request game has the same opponent id. Example: an open request with
        // user 42 while this game's opponent is 42 disables it.
        User gameOpponent = GameHelper.getOpponent(this.game);

        if (gameOpponent != null) {
            LinearLayout ll = (LinearLayout) findViewById(R.id.sidebar_rematch);
            ll.setAnimation(null);
            ll.setEnabled(true);

            List<Game> reqList = (List<Game>) DaVinci.getCachedGameList(GameListType.REQUESTS);
            if (reqList != null) {
                for (Game aReqList : reqList) {
                    User opponent = GameHelper.getOpponent(aReqList);
                    if (opponent != null && (opponent.getUserId() == gameOpponent.getUserId())) {
                        Animation fadeAnim = new AlphaAnimation(1.0f, 0.6f);
                        fadeAnim.setFillAfter(true);
                        ll.setEnabled(false);
                        ll.startAnimation(fadeAnim);
                    }
                }
            }
        }
    }

    /**
     * Generate a registration id and register for GCM on the server
     */
    private void registerForGCM() {
        //check to see if we have the correct versions and what not
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
        //get registered GCM ID,
        final String regId = GCMRegistrar.getRegistrationId(this);
        Toolkit.Logd(tag, "GCM--------> Regid present: " + !regId.equals(""));


        // When getRegistrationId returns an empty string, registration is requested and a timer
        // polls every 3000 ms after a first 3000 ms delay until an id appears, then sends it to
        // the server once.
        if (regId.equals("")) {
            GCMRegistrar.register(this, Statics.GCM_SENDER_ID);

            //Loops with a timer until this gameActivity receives GCM_ID
            final Timer timer = new Timer();
            gcmTimer = timer;
            timer.schedule(new TimerTask() {
                //prevent multiple requests in case timer takes a while to be canceled
                private boolean isIDPushed = false;

                // Runs on the Timer's background thread; isIDPushed stops a second send if the
                // task runs again before cancel takes effect.
                public void run() {

                    //check to see if the device GCM id has only been pushed once
                    if (!GCMRegistrar.getRegistrationId(GameActivity.this).equalsIgnoreCase("") && !isIDPushed) {
                        isIDPushed = true;
                        // SO the registration id has been given to us from the GCM service,
                        // we have to tell the server to save it
                        DaVinci.getExecutor().scheduleRequest(new RequestRegisterPushId(GCMRegistrar.getRegistrationId(GameActivity.this)), new RequestCallback<User>() {
                            @Override
                            public void received(DomainRequest<User> request, User response) {
                                Toolkit.Logd("GCM", "GCM id pushed to Quiz servers");
                            }
                        });
                        timer.cancel();
                    }
                }
            }, 3000, 3000);
        } else {
            // An id is already stored, so it is sent to the server each time this activity is
            // created.
            Toolkit.Logd("GCM", "Already registered");
            DaVinci.getExecutor().scheduleRequest(new RequestRegisterPushId(GCMRegistrar.getRegistrationId(GameActivity.this)), new RequestCallback<User>() {
                @Override
                public void received(DomainRequest<User> request, User response) {
                    Toolkit.Logd("GCM", "GCM id pushed to Quiz servers");
                }
            });
        }
    }

    /**
     * Back closes an open sidebar instead of leaving the activity.
     */
    @Override
    public void onBackPressed() {
        final LinearLayout sidebar = (LinearLayout) findViewById(R.id.game_sidebar);
        if (sidebar.getVisibility() == View.VISIBLE) {
            toggleSidebar();
        } else {
            super.onBackPressed();
            Toolkit.Logd(tag, "normal onBackPressed");
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Toolkit.Logi(tag, "onDestroy");
        // Stops the GCM polling timer if registerForGCM started one.
        if (gcmTimer != null) {
            gcmTimer.cancel();
        }
        // Requests a garbage collection, which the VM is free to ignore.
        System.gc();
    }
}

/*
 * Shows the signed-in player's statistics (totals, a ranking graph, achievement progress and seven
 * pages of per-category results) and sells access to them when the player has neither premium nor
 * the stats feature. On creation the layout is inflated and the category pager and its dot
 * indicator are wired. For players without access, an overlay blocks paging and scrolling and
 * offers a store or stars purchase. Stats come from a cached player-stats request: the value it
 * returns at once is shown first, then the callback's response. Every refresh goes through
 * populateStats, which records the stats and fills the views only once access is confirmed. Event
 * listeners refresh after a finished game, a premium activation or loaded commerce details, and
 * purchase results come back through the IAP listeners, onActivityResult and the popup callback.
 */
package se.galvolin.quizcross.statistics.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Locale;

import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.connector.ConnectorException;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.RequestCallback;
import se.galvolin.davinci.connector.domains.PlayerStats;
import se.galvolin.davinci.connector.domains.RegisterEvent;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.connector.domains.Wallet;
import se.galvolin.davinci.connector.domains.quizcross.CategoryStats;
import se.galvolin.davinci.connector.domains.quizcross.QuizPlayerStats;
import se.galvolin.davinci.connector.events.ScheduleRequestDoneEvent;
import se.galvolin.davinci.connector.requests.RequestRegisterEvent;
import se.galvolin.davinci.connector.requests.quizcross.RequestQuizReadPlayerStats;
import se.galvolin.davinci.connector.requests.quizcross.RequestReadCommerceDetails;
import se.galvolin.davinci.event.EventListener;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.commerce.CommerceHelper;
import se.galvolin.quizcross.commerce.IAP;
import se.galvolin.quizcross.commerce.RecruitFacebookFriendActivity;
import se.galvolin.quizcross.commerce.interfaces.CommerceHelperListener;
import se.galvolin.quizcross.commerce.interfaces.IapConnectListener;
import se.galvolin.quizcross.commerce.interfaces.IapFlowListener;
import se.galvolin.quizcross.core.BaseFragment;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.core.MainActivity;
import se.galvolin.quizcross.core.statics.Statics;
import se.galvolin.quizcross.events.FinishedGameEvent;
import se.galvolin.quizcross.events.PremiumActivateEvent;
import se.galvolin.quizcross.popups.IPopupListener;
import se.galvolin.quizcross.popups.objects.PopupDialogData;
import se.galvolin.quizcross.settings.shared.SharedSettings;
import se.galvolin.quizcross.social.twitter.TwitterHelper;
import se.galvolin.quizcross.statistics.GameStatisticsActivity;
import se.galvolin.quizcross.util.Toolkit;
import se.galvolin.quizcross.util.iap.IabHelper;
import se.galvolin.quizcross.util.iap.IabResult;
import se.galvolin.quizcross.util.iap.Purchase;
import se.galvolin.quizcross.views.AutoResizeTextView;
import se.galvolin.quizcross.views.AvatarView;
import se.galvolin.quizcross.views.CirclePageIndicator;
import se.galvolin.quizcross.views.CustomScrollView;
import se.galvolin.quizcross.views.MiniCategoryViewPager;
import se.galvolin.quizcross.views.RankGraph;

/**
 * Implements IPopupListener so that popups opened with this fragment as listener, such as the
 * not-enough-stars popup, send the user's choice back to onDialogResult.
 */
public class StatisticsFragment extends BaseFragment implements IPopupListener {

    /**
     * Log tag used by every log call in this class.
     */
    private String tag = StatisticsFragment.class.getSimpleName();
    private MiniCategoryViewPager miniStatisticsPager;
    /**
     * The seven category pages. Index i shows category id i + 1. The adapter serves these exact
     * View objects, so the list must be filled before the pager asks for pages.
     */
    private ArrayList<View> views = new ArrayList<View>();
    private CategoryPagerAdapter cpa;
    /**
     * Page index handed to the dot indicator. The arrow buttons compute it from the pager's
     * current page and wrap it within 0..6.
     */
    private int currentItem = 0;
    /**
     * True while a post-game stats reload is pending, so repeated finished-game events do not
     * schedule overlapping requests.
     */
    private boolean refreshing;
    /**
     * Last stats passed to populateStats, stored even when access is missing so a later premium
     * activation can fill the screen without a new request. May be null.
     */
    private QuizPlayerStats lastStats;
    private LinearLayout root;
    private View rootView;
    private RankGraph statisticsGraph;
    private CustomScrollView rootScrollView;
    /**
     * Purchase overlay drawn over the stats for players without access. populateStats hides it
     * once the access check passes.
     */
    private RelativeLayout freeOverlay;

    @Override
    protected View myOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Assigned first because every helper below looks its views up in rootView.
        rootView = inflater.inflate(R.layout.fragment_statistics, container, false);

        updateUserInfo(rootView);
        // Must run before the access check, which uses miniStatisticsPager, and before
        // fixBackgroundRepeat, which needs the root set inside this call.
        setupViewPagerAndIndicator();

        freeOverlay = (RelativeLayout)rootView.findViewById(R.id.dialog_rootrelative);
        rootScrollView = (CustomScrollView)rootView.findViewById(R.id.rootScrollView);

        // Locally saved purchase flag. It only matters when the player is not premium.
        boolean ownPersonalStats = SharedSettings.getFeatureBought(getActivity(), "quizcross_stats");
        Toolkit.Logd(tag, "I am at the avatar fragment and do I have premium? " + Toolkit.isPremium() +
                ". Also, do I own STATS? " + ownPersonalStats);

        // Premium or a bought stats feature re-enables paging and removes any touch blocker.
        // Otherwise the overlay is styled, paging and scrolling are blocked, and the purchase
        // buttons are set up if the product list is already loaded.
        if (Toolkit.isPremium()) {
            Toolkit.Logd(tag, "We have premium. I should NOT show the upgrade popup, we already have purchased this feature :)");
            miniStatisticsPager.setPagingEnabled(true);
            rootScrollView.setOnTouchListener(null);
        } else {
            Toolkit.Logd(tag, "We DON'T have premium");
            if (ownPersonalStats) {
                Toolkit.Logd(tag, "We own personal stats. I should NOT show the upgrade popup, we already have purchased this feature :)");
                miniStatisticsPager.setPagingEnabled(true);
                rootScrollView.setOnTouchListener(null);
            } else {
                Toolkit.Logd(tag, "We DON'T own personal stats");
                showPromptPopupToBuyPersonalStats();
                // The commerce details may have come before this page existed
                if (CommerceHelper.gotProductList()) {
                    // When the product list is not loaded yet, onDoneLoading makes this call once
                    // the commerce-details request completes.
                    setupBuyStatisticsDialog();
                }
            }
        }

        // Runs after the adapter exists, so its notifyDataSetChanged call reaches the pager.
        initializeViewPager(inflater);
        // Fills the screen from the cached value right away and again when the server response
        // arrives.
        setupPlayerStatsListener();


        /* Fix wallpaper */
        BaseFragmentActivity.fixBackgroundRepeat(root);

        ((BaseFragmentActivity) getActivity()).changeFonts((ViewGroup) rootView);
        return rootView;
    }

    @Override
    public void onEntered() {
        super.onEntered();
        // Logs the stats view on every entry, and logs the premium banner view only for players
        // who are not premium.
        FlurryAgent.logEvent("View/Stats");
        if(!Toolkit.isPremium()){
            FlurryAgent.logEvent("View/PremiumBanner");
        }
    }

    /**
     * Schedules a player-stats read for the current user. The value scheduleCachedRequest returns
     * is cast and shown at once; it may be null, which populateStats tolerates. The callback shows
     * the fresh response and passes it to the achievement manager. After a stars or store purchase
     * this is called again to redraw the now-unlocked screen.
     */
    private void setupPlayerStatsListener() {
        populateStats((QuizPlayerStats) DaVinci.getExecutor().scheduleCachedRequest(
                new RequestQuizReadPlayerStats(DaVinci.getUser().getUserId()),
                new RequestCallback<PlayerStats>() {
                    @Override
                    public void received(DomainRequest<PlayerStats> request, PlayerStats response) {
                        populateStats((QuizPlayerStats) response);

                        DaVinci.getAchievementManager().updateAchievements(PlayerStats.class,
                                response);
                    }
                }));
    }

    /**
     * Styles the overlay and locks the screen for players without access. The radial gradient runs
     * from fully transparent in the middle to darker toward the edges. Its radius is 250 dp
     * converted to pixels, and its centre sits in the middle of the overlay.
     */
    private void showPromptPopupToBuyPersonalStats() {
        Toolkit.Logd(tag, "I should show the upgrade popup");
        GradientDrawable g = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{
                        Color.parseColor("#00000000"),
                        Color.parseColor("#66000000"),
                        Color.parseColor("#CC000000")
                });

        g.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        g.setGradientRadius(Toolkit.dpToPixels(250.0f, getResources()));
        g.setGradientCenter(0.5f, 0.5f);

        freeOverlay.setBackgroundDrawable(g);

        // Disable paging (it is enabled again once the user buys stats)
        miniStatisticsPager.setPagingEnabled(false);

        // Set scrolling to false
        rootScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch, so the scroll view's own touch handling is
                // skipped and it cannot scroll. populateStats and the access branch in
                // myOnCreateView undo this by setting the listener back to null.
                return true;
            }
        });
    }

    private void setupViewPagerAndIndicator() {
        // The same layout is passed to the pager as its parent list view and to
        // fixBackgroundRepeat in myOnCreateView.
        root = (LinearLayout) rootView.findViewById(R.id.rootlinear);

        cpa = new CategoryPagerAdapter();
        miniStatisticsPager = (MiniCategoryViewPager) rootView.findViewById(R.id.statistics_pager);
        miniStatisticsPager.setAdapter(cpa);


        // The host must be a MainActivity or this cast throws. A detached fragment yields null,
        // which passes the cast, and then linking to the parent pager is skipped.
        MainActivity act = (MainActivity) getActivity();
        if (act != null) {
            miniStatisticsPager.setParentViewPager(act.getMainViewPager());
        }

        miniStatisticsPager.setParentListView(root);

        final CirclePageIndicator indicator = (CirclePageIndicator) rootView
                .findViewById(R.id.statistics_dots);

        indicator.setViewPager(miniStatisticsPager);
        indicator.setCurrentItem(currentItem);
        // Radius and stroke are given in dp and converted to pixels for the screen density.
        indicator.setRadius(Toolkit.dpToPixels(5.0f, getResources()));
        indicator.setPageColor(Color.parseColor("#66000000"));
        indicator.setFillColor(Color.parseColor("#FF000000"));
        indicator.setStrokeWidth(Toolkit.dpToPixels(1.0f, getResources()));

        TextView next = (TextView) rootView.findViewById(R.id.statistics_nextcat);
        next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Wraps forward over the seven pages: from page 6, (6 + 1) % 7 = 0. The index goes
                // to the indicator, which setViewPager bound to this pager.
                currentItem = (miniStatisticsPager.getCurrentItem() + 1) % 7;
                indicator.setCurrentItem(currentItem);

            }
        });

        TextView previous = (TextView) rootView.findViewById(R.id.statistics_prevcat);
        previous.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Wraps backward: from page 0 the index becomes -1 and is reset to 6, the last
                // page.
                currentItem = miniStatisticsPager.getCurrentItem() - 1;
                if (currentItem < 0) {
                    currentItem = 6;
                }
                indicator.setCurrentItem(currentItem);

            }
        });
    }

    /**
     * Discards and re-inflates the seven category pages, applies the activity fonts, resets them
     * to placeholders and tells the adapter the page set changed. The count of seven must match
     * the category ids 1 to 7 handled in setupViewPagerStub and setupViewPager.
     */
    public void initializeViewPager(LayoutInflater inflater) {
        views.clear();
        for (int i = 0; i < 7; i++) {
            // Inflated without a parent because the adapter attaches each page to the pager
            // itself.
            View catview = inflater.inflate(R.layout.element_statistics_category_stats, null);

            ((BaseFragmentActivity) getActivity()).changeFonts((ViewGroup) catview);
            views.add(catview);
        }

        /* Setup the viewpager shit */
        setupViewPagerStub();
        // cpa is null only if this runs before setupViewPagerAndIndicator.
        if (cpa != null) {
            cpa.notifyDataSetChanged();
        }
    }


    /* If purchase happens while we are in the screen already */
    @EventListener
    public void onActivatePremium(PremiumActivateEvent event) {
        // Reacts only to the two SKUs that include stats. It replays lastStats and relies on
        // populateStats to check access again. If access passes but no stats have arrived yet,
        // only the overlay and touch blocker are removed.
        if ("adfree_and_stats".equals(event.getSku()) || "quizcross_stats".equals(event.getSku())) {

            Toolkit.Logd(tag, "Purchase complete!");

            populateStats(lastStats);
            miniStatisticsPager.setPagingEnabled(true);

        }
    }

    @EventListener
    public void onFinishedGame(FinishedGameEvent event) {
        // A second finished game while a reload is pending is dropped. Unlike
        // setupPlayerStatsListener, the immediate cached return value is ignored here; only the
        // callback updates the screen.
        if (refreshing == false) {
            refreshing = true;
            DaVinci.getExecutor().scheduleCachedRequest(
                    new RequestQuizReadPlayerStats(DaVinci.getUser().getUserId()),
                    new RequestCallback<PlayerStats>() {
                        @Override
                        public void received(DomainRequest<PlayerStats> request, PlayerStats response) {
                            populateStats((QuizPlayerStats) response);

                            // Update achievement
                            DaVinci.getAchievementManager().updateAchievements(PlayerStats.class,
                                    response);

                            // Cleared only in this callback, so until a response arrives every
                            // later finished-game event is skipped.
                            refreshing = false;
                        }
                    });
        }

    }

    /**
     * Central refresh. It looks up the stats views, prepares the graph labels, records stats as
     * lastStats, then checks access. Without access it returns and leaves the overlay in place.
     * With access it removes the touch blocker and overlay, then fills the counters, the
     * game-stats link, the ranking graph, the achievement percentage and the category pages.
     */
    public void populateStats(QuizPlayerStats stats) {

        TextView nowinTv = ((TextView) rootView.findViewById(R.id.tv_statistics_nowins_value));
        TextView playedTimeTv = ((TextView) rootView
                .findViewById(R.id.tv_statistics_playedtime_value));
        TextView stealsTv = ((TextView) rootView.findViewById(R.id.tv_statistics_steals_value));
        TextView noAnsweredQuestionsTv = ((TextView) rootView
                .findViewById(R.id.tv_statistics_answered_questions_value));
        TextView noLossesTv = ((TextView) rootView.findViewById(R.id.tv_statistics_nolosses_value));
        TextView noDrawsTv = ((TextView) rootView.findViewById(R.id.tv_statistics_nodraws_value));
        TextView noWinStreakTv = ((TextView) rootView
                .findViewById(R.id.tv_statistics_winstreak_value));
        TextView noRightStreakTv = ((TextView) rootView
                .findViewById(R.id.tv_statistics_righttreak_value));
        TextView ranking = ((TextView) rootView.findViewById(R.id.tv_statistics_ranking));

        TextView nogames = ((TextView) rootView.findViewById(R.id.tv_statistics_nogames_value));
        statisticsGraph = ((RankGraph) rootView.findViewById(R.id.statistics_graph));

        TextView achievementsTv = ((TextView) rootView
                .findViewById(R.id.tv_statistics_achievements));
        RelativeLayout gameStatistics = (RelativeLayout) rootView
                .findViewById(R.id.holder_game_statistics);


        /* Setup graph color for labels */
        if (getActivity() != null) {
            statisticsGraph.initLabels((BaseFragmentActivity) getActivity());

        } else {
            return;
        }

        lastStats = stats;
        // Access needs any one of three sources: premium, the commerce item "stats", or the
        // locally saved flag for the "quizcross_stats" feature.
        if (!Toolkit.isPremium() && !CommerceHelper.ownsItem("stats") && !SharedSettings.getFeatureBought(getActivity(), "quizcross_stats")) {
            Toolkit.Loge(tag, "We have as premium: " + Toolkit.isPremium() + ", ownsItem: " + CommerceHelper.ownsItem("stats") + " and have we bought MY STATS:  " + SharedSettings.getFeatureBought(getActivity(), "quizcross_stats"));
            Toolkit.Loge(tag, "So, return now");
            return;
        } else {

            if (rootScrollView != null) {
                rootScrollView.setOnTouchListener(null);
            }

            if (freeOverlay != null) {
                Toolkit.Logi(tag, "We reached that point, so hide the overlay!!!");
                freeOverlay.setVisibility(View.GONE);
            }

            // Null stats come when no cached value exists yet. The screen is unlocked, but the
            // displayed values stay unchanged until a real response arrives.
            if (stats == null) {
                return;
            }

            nowinTv.setText(String.valueOf(stats.getWon()));
            playedTimeTv.setText(stats.getTimePlayedString());
            stealsTv.setText(String.valueOf(stats.getSteals()));
            noAnsweredQuestionsTv.setText(String.valueOf(stats.getQuestions()));
            noLossesTv.setText(String.valueOf(stats.getLost()));
            noDrawsTv.setText(String.valueOf(stats.getDraw()));
            noWinStreakTv.setText(String.valueOf(stats.getWinningStreak()));
            noRightStreakTv.setText(String.valueOf(stats.getQuestionStreak()));
            ranking.setText(String.valueOf(stats.getRanking()));
            nogames.setText(String.valueOf(stats.getMatchesPlayed()));

            // A new listener is set on every refresh. It opens GameStatisticsActivity for the
            // detailed results.
            gameStatistics.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent winsDrawLosses = new Intent(getActivity(),
                            GameStatisticsActivity.class);
                    getActivity().startActivity(winsDrawLosses);

                }
            });

            // The graph is updated only when a ranking history exists, and the history is copied
            // into a new list before being handed over.
            if (statisticsGraph != null && stats.getRankingOverTime() != null) {
                statisticsGraph.setCurrentRanking(stats.getRanking());
                statisticsGraph.setRankingOverTime(new ArrayList<>(stats
                        .getRankingOverTime()));
            }

            try {
                // Progress arrives as a fraction in a string: "0.456" times 100 is 45.6, floored
                // to 45 and shown as "45%". A null or non-numeric string throws, and the catch
                // shows "0%" instead.
                achievementsTv.setText(String.valueOf((int) Math.floor(Double.parseDouble(stats
                        .getAchievementProgress()) * 100)) + "%");

            } catch (Exception e) {
                achievementsTv.setText("0%");

            }

            /* Populate */
            setupViewPager(stats);
        }
    }

    /**
     * Shows the current user's avatar and upper-cased name, using the default locale. The views
     * are looked up in rootView, so this must run after inflation.
     */
    public void updateUserInfo(View v) {
        TextView username = (TextView) rootView.findViewById(R.id.tv_statistics_playername);
        AvatarView avatar = (AvatarView) rootView.findViewById(R.id.iv_statistics_myavatar);
        User user = DaVinci.getUser();
        avatar.loadUserAvatar(user, (BaseFragmentActivity) getActivity());
        username.setText(user.getUsername().toUpperCase(Locale.getDefault()));
    }

    @EventListener
    public void onDoneLoading(ScheduleRequestDoneEvent event) {
        // Receives the completion event of every scheduled request. Only a non-null
        // commerce-details response, with the fragment still attached, sets up the purchase
        // buttons. This covers details that arrive after the screen was built.
        if (event.getPreviousEvent().getRequest() instanceof RequestReadCommerceDetails
                && event.getResponse() != null && getActivity() != null) {



            setupBuyStatisticsDialog();
        }
    }

    /**
     * Resets the seven pages to placeholders: category icon and name, 0 questions and 0% correct.
     * Loop index i is the category id and fills page i - 1, the same mapping setupViewPager uses.
     * Requires views to hold seven pages.
     */
    public void setupViewPagerStub() {
        for (int i = 1; i <= 7; i++) {
            View v = views.get(i - 1);
            ImageView img = (ImageView) v.findViewById(R.id.catstats_category);
            AutoResizeTextView name = (AutoResizeTextView) v.findViewById(R.id.catstats_catname);
            AutoResizeTextView answered = (AutoResizeTextView) v
                    .findViewById(R.id.catstats_answered);
            AutoResizeTextView correct = (AutoResizeTextView) v
                    .findViewById(R.id.catstats_amountcorrect);

            answered.setText("0 " + getString(R.string.stats_label_category_count_questions));
            correct.setText("0% " + getString(R.string.stats_label_category_correct_percentage));

            switch (i) {
                case 1:
                    img.setImageResource(R.drawable.catstats_geography);
                    name.setText(getString(R.string.category_geography));
                    break;

                case 2:
                    img.setImageResource(R.drawable.catstats_science);
                    name.setText(getString(R.string.category_science));
                    break;

                case 3:
                    img.setImageResource(R.drawable.catstats_misc);
                    name.setText(getString(R.string.category_misc));
                    break;

                case 4:
                    img.setImageResource(R.drawable.catstats_sport);
                    name.setText(getString(R.string.category_sports));
                    break;

                case 5:
                    img.setImageResource(R.drawable.catstats_music);
                    name.setText(getString(R.string.category_music));
                    break;

                case 6:
                    img.setImageResource(R.drawable.catstats_history);
                    name.setText(getString(R.string.category_history));
                    break;

                case 7:
                    img.setImageResource(R.drawable.catstats_movies);
                    name.setText(getString(R.string.category_movies));
                    break;
            }
        }
    }

    /**
     * Used when the billing connection is not yet open. After a successful connect it installs the
     * flow listener and starts the stats purchase, so the purchase goes on without another tap. A
     * failed connect shows popup 37, and an already-open connection only logs.
     */
    IapConnectListener iapConnectListener = new IapConnectListener() {

        @Override
        public void iapConnectSucceeded() {
            Toolkit.Logd(tag, "IAP connect succeeded");
            IAP.getInstance(getActivity()).setIapFlowListener(iapFlowListener);
            IAP.getInstance(getActivity()).buyFeatureWithMoney(getActivity(), "quizcross_stats", Statics.REQUEST_CODE_FOR_PURCHASE_MY_STATS);
        }

        @Override
        public void iapConnectFailed() {
            Toolkit.Loge(tag, "IAP connect failed");
            ((BaseFragmentActivity) getActivity()).getPopupHandler().addPopup(new PopupDialogData(37));
        }

        @Override
        public void iapAlreadyConnected() {
            Toolkit.Logd(tag, "IAP Already connected");
        }
    };


    /**
     * Store purchase of the stats feature, started from the buy button. Offline, popup 36 is
     * shown. Without a billing connection it connects first and lets iapConnectListener start the
     * purchase; with one it starts at once. Both paths pass REQUEST_CODE_FOR_PURCHASE_MY_STATS,
     * which onActivityResult matches to finish the purchase.
     */
    private void handlePurchaseOfStats() {
        if (Toolkit.isOnline(getActivity())) {
            //If we are not connected...
            if (!IAP.getInstance(getActivity()).isConnected()) {
                IAP.getInstance(getActivity()).setIapConnectListener(iapConnectListener);
                IAP.getInstance(getActivity()).iapConnect();
            } else {
                IAP.getInstance(getActivity()).setIapFlowListener(iapFlowListener);
                IAP.getInstance(getActivity()).buyFeatureWithMoney(getActivity(), "quizcross_stats", Statics.REQUEST_CODE_FOR_PURCHASE_MY_STATS);
            }
        } else {
            ((BaseFragmentActivity) getActivity()).getPopupHandler().addPopup(new PopupDialogData(36));
        }
    }

    /**
     * Follows the purchase flow. A failure clears the local stats flag, so populateStats keeps the
     * screen locked. Success only logs here; the unlock happens in onActivityResult.
     */
    IapFlowListener iapFlowListener = new IapFlowListener() {


        @Override
        public void iapFLowStarted() {
            Toolkit.Logd(tag, "IAP started");
        }

        @Override
        public void iapFlowFailed(IabResult result) {
            Toolkit.Logd(tag, "IAP failed with result: " + result.getMessage());
            SharedSettings.setFeatureBought(getActivity(), "quizcross_stats", false);

        }

        @Override
        public void iapFlowSucceeded(Purchase purchase) {
            Toolkit.Logd(
                    tag,
                    "IAP succeeded at buying "
                            + purchase.getSku()
                            + " which was bought at "
                            + purchase.getPurchaseTime());
        }


    };


    /**
     * Fills the purchase overlay. The store button appears only if the stats product can be bought
     * through Google Play, and it shows the saved marketplace price. The star price is read once,
     * when this runs, and shown as the star count. The star button compares the player's stars
     * with that captured price at tap time.
     */
    private void setupBuyStatisticsDialog() {
        Toolkit.Logd(tag, "at the setupBuyStatisticsDialog");

        if (CommerceHelper.canBuyProductWithCurrency("stats", Wallet.Currency.GOOGLE_PLAY)) {
            Button storeButton = (Button)rootView.findViewById(R.id.btn_buy_from_store);
            storeButton.setVisibility(View.VISIBLE);
            String marketPlacePrice = SharedSettings.getMarketPlacePrice(getActivity(), "quizcross_stats");
            storeButton.setText(marketPlacePrice);
            storeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    handlePurchaseOfStats();
                }
            });
        } else {
            Toolkit.Logd(tag, "Buy stats with money, disabled");
        }

        ((TextView) rootView.findViewById(R.id.buy_dialog_headertext))
                .setText(R.string.stars_statistics_title);
        ((TextView) rootView.findViewById(R.id.buy_dialog_contenttext))
                .setText(R.string.stars_purchase_stats);

        final long price = CommerceHelper.getProductPrice(Wallet.Currency.STARS, "stats");

        ((TextView) rootView.findViewById(R.id.tv_star_counter)).setText("x " + price);
        RelativeLayout starButton = (RelativeLayout) rootView.findViewById(R.id.rl_buy_with_stars);

        starButton.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                // With enough stars, a listener is set on the shared commerce helper before
                // buyFeatureWithStars, so the reply reaches this screen. Otherwise popup 29 opens
                // with this fragment as listener and the current stars and price as arguments, and
                // onDialogResult handles its choices.
                if (CommerceHelper.getStars() >= price) {
                    Toolkit.Logd(tag, "Got enough stars to buy !");
                    CommerceHelper.getInstance().setListener(new CommerceHelperListener() {

                        @Override
                        public void commerceResponseReceived(DomainRequest<User> request,
                                                             User response) {
                            Toolkit.Logd(tag, "Commerce response received");
                            /* Update local user cache */
                            SharedSettings.setFeatureBought(getActivity(), "quizcross_stats", true);

                            // A non-null user means the server accepted the purchase. The user is
                            // stored, popup 30 shows the price, stars are deducted locally, and
                            // stats are reloaded; the flag set just above lets them pass the
                            // access check. A null user shows popup 28.
                            if (response != null) {
                                DaVinci.setUser(response);

                                PopupDialogData data = new PopupDialogData(30,
                                        null, new String[]{Long.toString(price)});
                                ((BaseFragmentActivity) getActivity()).getPopupHandler().addPopup(
                                        data);

                                CommerceHelper.removeStars(price);
                                setupPlayerStatsListener();
                            } else {
                                // The purchase failed

                                PopupDialogData data = new PopupDialogData(
                                        28, null);
                                ((BaseFragmentActivity) getActivity()).getPopupHandler().addPopup(
                                        data);

                            }
                        }

                        @Override
                        public void commerceConnectionFailed(ConnectorException e) {
                            // A connection failure shows the same popup 28 as a rejected purchase.
                            Toolkit.Loge(tag, "Connection exception: " + e.getMessage());
                            PopupDialogData data = new PopupDialogData(
                                    28, null);
                            ((BaseFragmentActivity) getActivity()).getPopupHandler().addPopup(data);

                        }
                    });
                    CommerceHelper.getInstance().buyFeatureWithStars("stats");
                } else {
                    PopupDialogData data = new PopupDialogData(29,
                            StatisticsFragment.this, new String[]{
                            Long.toString(CommerceHelper.getStars()), Long.toString(price)});
                    ((BaseFragmentActivity) getActivity()).getPopupHandler().addPopup(data);
                }
            }
        });
    }

    /**
     * Writes each category's numbers into its page, inflating the pages first if fewer than seven
     * exist. Category ids 1 to 7 map to pages 0 to 6; other ids match no case and are skipped.
     * Categories missing from the list keep their placeholder values. The question count is
     * correct plus wrong, e.g. 12 + 8 = 20. The correct share is multiplied by 100 and truncated,
     * e.g. 0.789 gives 78%.
     */
    public void setupViewPager(QuizPlayerStats stats) {
        if (views.size() < 7) {
            initializeViewPager((LayoutInflater) getActivity().getSystemService(
                    Activity.LAYOUT_INFLATER_SERVICE));
        }
        // Iterates over a copy of the returned category list.
        ArrayList<CategoryStats> cstats = new ArrayList<CategoryStats>(stats.getCategoryStats());

        for (CategoryStats cs : cstats) {
            int total;

            switch (cs.getCategoryId()) {
                case 1:
                    View v = views.get(0);
                    ImageView img = (ImageView) v.findViewById(R.id.catstats_category);
                    AutoResizeTextView name = (AutoResizeTextView) v
                            .findViewById(R.id.catstats_catname);
                    AutoResizeTextView answered = (AutoResizeTextView) v
                            .findViewById(R.id.catstats_answered);
                    AutoResizeTextView correct = (AutoResizeTextView) v
                            .findViewById(R.id.catstats_amountcorrect);
                    total = cs.getCorrect() + cs.getWrong();

                    img.setImageResource(R.drawable.catstats_geography);
                    name.setText(getString(R.string.category_geography));
                    answered.setText(String.valueOf(total) + " "
                            + getString(R.string.stats_label_category_count_questions));
                    double percentage = cs.getCorrectPercentage() * 100;
                    correct.setText(String.valueOf((int) percentage) + "% "
                            + getString(R.string.stats_label_category_correct_percentage));
                    break;

                case 2:
                    v = views.get(1);
                    img = (ImageView) v.findViewById(R.id.catstats_category);
                    name = (AutoResizeTextView) v.findViewById(R.id.catstats_catname);
                    answered = (AutoResizeTextView) v.findViewById(R.id.catstats_answered);
                    correct = (AutoResizeTextView) v.findViewById(R.id.catstats_amountcorrect);
                    total = cs.getCorrect() + cs.getWrong();

                    img.setImageResource(R.drawable.catstats_science);
                    name.setText(getString(R.string.category_science));
                    answered.setText(String.valueOf(total) + " "
                            + getString(R.string.stats_label_category_count_questions));
                    percentage = cs.getCorrectPercentage() * 100;
                    correct.setText(String.valueOf((int) percentage) + "% "
                            + getString(R.string.stats_label_category_correct_percentage));
                    break;

                case 3:
                    v = views.get(2);
                    img = (ImageView) v.findViewById(R.id.catstats_category);
                    name = (AutoResizeTextView) v.findViewById(R.id.catstats_catname);
                    answered = (AutoResizeTextView) v.findViewById(R.id.catstats_answered);
                    correct = (AutoResizeTextView) v.findViewById(R.id.catstats_amountcorrect);
                    total = cs.getCorrect() + cs.getWrong();

                    img.setImageResource(R.drawable.catstats_misc);
                    name.setText(getString(R.string.category_misc));
                    answered.setText(String.valueOf(total) + " "
                            + getString(R.string.stats_label_category_count_questions));
                    percentage = cs.getCorrectPercentage() * 100;
                    correct.setText(String.valueOf((int) percentage) + "% "
                            + getString(R.string.stats_label_category_correct_percentage));
                    break;

                case 4:
                    v = views.get(3);
                    img = (ImageView) v.findViewById(R.id.catstats_category);
                    name = (AutoResizeTextView) v.findViewById(R.id.catstats_catname);
                    answered = (AutoResizeTextView) v.findViewById(R.id.catstats_answered);
                    correct = (AutoResizeTextView) v.findViewById(R.id.catstats_amountcorrect);
                    total = cs.getCorrect() + cs.getWrong();

                    img.setImageResource(R.drawable.catstats_sport);
                    name.setText(getString(R.string.category_sports));
                    answered.setText(String.valueOf(total) + " "
                            + getString(R.string.stats_label_category_count_questions));
                    percentage = cs.getCorrectPercentage() * 100;
                    correct.setText(String.valueOf((int) percentage) + "% "
                            + getString(R.string.stats_label_category_correct_percentage));
                    break;

                case 5:
                    v = views.get(4);
                    img = (ImageView) v.findViewById(R.id.catstats_category);
                    name = (AutoResizeTextView) v.findViewById(R.id.catstats_catname);
                    answered = (AutoResizeTextView) v.findViewById(R.id.catstats_answered);
                    correct = (AutoResizeTextView) v.findViewById(R.id.catstats_amountcorrect);
                    total = cs.getCorrect() + cs.getWrong();

                    img.setImageResource(R.drawable.catstats_music);
                    name.setText(getString(R.string.category_music));
                    answered.setText(String.valueOf(total) + " "
                            + getString(R.string.stats_label_category_count_questions));
                    percentage = cs.getCorrectPercentage() * 100;
                    correct.setText(String.valueOf((int) percentage) + "% "
                            + getString(R.string.stats_label_category_correct_percentage));
                    break;

                case 6:
                    v = views.get(5);
                    img = (ImageView) v.findViewById(R.id.catstats_category);
                    name = (AutoResizeTextView) v.findViewById(R.id.catstats_catname);
                    answered = (AutoResizeTextView) v.findViewById(R.id.catstats_answered);
                    correct = (AutoResizeTextView) v.findViewById(R.id.catstats_amountcorrect);
                    total = cs.getCorrect() + cs.getWrong();

                    img.setImageResource(R.drawable.catstats_history);
                    name.setText(getString(R.string.category_history));
                    answered.setText(String.valueOf(total) + " "
                            + getString(R.string.stats_label_category_count_questions));
                    percentage = cs.getCorrectPercentage() * 100;
                    correct.setText(String.valueOf((int) percentage) + "% "
                            + getString(R.string.stats_label_category_correct_percentage));
                    break;

                case 7:
                    v = views.get(6);
                    img = (ImageView) v.findViewById(R.id.catstats_category);
                    name = (AutoResizeTextView) v.findViewById(R.id.catstats_catname);
                    answered = (AutoResizeTextView) v.findViewById(R.id.catstats_answered);
                    correct = (AutoResizeTextView) v.findViewById(R.id.catstats_amountcorrect);
                    total = cs.getCorrect() + cs.getWrong();

                    img.setImageResource(R.drawable.catstats_movies);
                    name.setText(getString(R.string.category_movies));
                    answered.setText(String.valueOf(total) + " "
                            + getString(R.string.stats_label_category_count_questions));
                    percentage = cs.getCorrectPercentage() * 100;
                    correct.setText(String.valueOf((int) percentage) + "% "
                            + getString(R.string.stats_label_category_correct_percentage));
                    break;
            }
        }

        /* Notify the damn adapter */
        if (cpa != null) {
            // Tells the pager to redraw from the updated page views.
            cpa.notifyDataSetChanged();
        }
    }

    /**
     * Serves the prebuilt pages in views instead of creating them, so the page count follows
     * views.size(). instantiateItem attaches the stored view to the pager and returns that view as
     * the page key. That is why isViewFromObject compares by identity and destroyItem removes the
     * same view.
     */
    private class CategoryPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {

            return views.size();
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            ((ViewPager) collection).addView(views.get(position), 0);
            return views.get(position);
        }

        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView((View) arg2);

        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == ((View) arg1);
        }
    }

    @Override
    public void onDestroy() {
        // Clears the pager's links to the parent pager, the root layout and the adapter before the
        // fragment is destroyed.
        if (miniStatisticsPager != null) {
            miniStatisticsPager.setParentListView(null);
            miniStatisticsPager.setParentViewPager(null);
            miniStatisticsPager.setAdapter(null);

        }

        super.onDestroy();
    }

    @Override
    public void onDialogResult(int popupId, int resultCode,
                               Object data) {
        // Handles choices from popup 29, the not-enough-stars popup. Result 0 opens the
        // friend-recruit screen and result 1 goes to Twitter; any other popup or result does
        // nothing.
        if (popupId == 29) {
            if (resultCode == 0) {

                Intent recruit = new Intent(getActivity(), RecruitFacebookFriendActivity.class);
                startActivity(recruit);

            } else if (resultCode == 1) {
                // Twitter
                if (TwitterHelper.isTwitterInstalled(getActivity().getPackageManager())) {
                    // The tweet is the localized invite text with the username, followed by a
                    // space and the site address from Statics.
                    String tweet = getString(R.string.new_game_twitter_tweet_text, DaVinci
                            .getUser().getUsername());
                    tweet += " " + Statics.WEB_URL;

                    TwitterHelper.postTwitter(this, tweet);
                } else {
                    // Bring the user to the store if he/she doesn't have
                    // twitter
                    // installed.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Without the Twitter app installed, its store listing is opened instead.
                    intent.setData(Uri.parse("market://details?id=com.twitter.android"));
                    getActivity().startActivity(intent);
                }
            }
        }
    }

    @Override
    public boolean runAnimation(int popupId) {
        // Returns false for every popup id.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Three cases. Request code 1000 registers a "twitter.invite" event and, on an "ok"
        // status, adds that event's star award locally. The stats purchase code goes to the
        // billing helper. Any other code goes to the superclass.
        Toolkit.Logd(tag, "StatisticsFragment, onActivityResult, requestCode: " + requestCode + ", resultCode:" + resultCode);

        if (requestCode == 1000) {
            Toolkit.Logd(tag, "resultCode: " + resultCode);
            DaVinci.getExecutor().scheduleRequest(new RequestRegisterEvent("twitter.invite"),
                    new RequestCallback<RegisterEvent>() {
                        @Override
                        public void received(final DomainRequest<RegisterEvent> request,
                                             RegisterEvent response) {
                            Toolkit.Logd(tag, "RegisterEvent response: " + response.getStatus());
                            // The award amount is looked up per event name, so it adds only the
                            // stars configured for "twitter.invite".
                            if (response.getStatus().equals("ok")) {
                                CommerceHelper.addStars(CommerceHelper.getAwardAmount(
                                        Wallet.Currency.STARS, "twitter.invite"));
                            }
                        }
                    });
        } else if (requestCode == Statics.REQUEST_CODE_FOR_PURCHASE_MY_STATS) {
            Toolkit.Logd(tag, "Correct request code for purchasing my stats");
            // The helper is given the result only if it exists and its setup is done. If either
            // check fails, or the helper does not accept the result, only a log line is written.
            // If it accepts and the result code is RESULT_OK (-1), the local flag is set and stats
            // are reloaded, which unlocks the screen through populateStats.
            IabHelper mHelper = IAP.getInstance(getActivity()).getIabHelper();

            // Pass on the activity result to the helper for handling
            if (mHelper == null || !mHelper.isSetupDone() || !mHelper.handleActivityResult(requestCode,
                    resultCode, data)) {
                Log.d(tag,
                        "onActivityResult handled by IABUtil.");
            }

            else {
                if (resultCode == Activity.RESULT_OK) {
                    Toolkit.Logd(tag, "Result code for this purchase was -1, ALL GOOD !");

                    SharedSettings.setFeatureBought(getActivity(), "quizcross_stats", true);
                    setupPlayerStatsListener();

                }

            }
        } else {
            Toolkit.Logd(tag, "called super");
            // Results with any other request code go to the superclass.
            super.onActivityResult(requestCode, resultCode, data);

        }
    }
}

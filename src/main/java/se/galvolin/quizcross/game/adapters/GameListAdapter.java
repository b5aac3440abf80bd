/*
 * Shows quiz games as list rows for one of three tabs (active, waiting or finished), building on
 * TiledListAdapter, which supplies the placeholder ("null") rows and the per-row view holders. A
 * single scheduled thread fires every second and posts work to the UI thread. That work redraws
 * the list so countdowns stay current, and on every 30th tick it sends an auto-resign request for
 * each blitz game that calculateRemainingTime queued. Two id lists shared by the timer and the
 * binding code keep each game from being resigned twice. updateWaitingExtras sets how many
 * placeholder rows come before the games, and setItems reorders finished games before they reach
 * the base class. The timer runs from construction until deinit is called.
 */
package se.galvolin.quizcross.game.adapters;

import android.content.Intent;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.connector.domains.quizcross.QuizGame;
import se.galvolin.davinci.connector.requests.game.RequestAutoResignGame;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.core.adapters.TiledListAdapter;
import se.galvolin.quizcross.core.statics.Statics;
import se.galvolin.quizcross.game.GameActivity;
import se.galvolin.quizcross.game.InvitesActivity;
import se.galvolin.quizcross.game.fragments.GameListFragment;
import se.galvolin.quizcross.game.tools.GameHelper;
import se.galvolin.quizcross.settings.shared.SharedSettings;
import se.galvolin.quizcross.util.Toolkit;
import se.galvolin.quizcross.views.AvatarView;

/**
 * Adapter for game list
 */
public class GameListAdapter extends TiledListAdapter<QuizGame> {

    private final String tag = " GameListAdapter";

    /**
     * Count of pending invitations that have a known opponent, set by updateWaitingExtras and
     * inserted into the first placeholder row's text.
     */
    private int                  numberOfRequests            = 0;
    private GameListType         type;
    /**
     * Incremented once per timer run, roughly once a second; only its value modulo 30 is used.
     */
    private long                 tick                        = 0;
    private boolean              showRequests                = false;
    private boolean              showRandom                  = false;
    private GameListFragment     parentFragment;
    /**
     * Ids of blitz games whose clock reached zero, added by calculateRemainingTime during binding.
     * The same id can be added again on later redraws before the timer sends it.
     */
    private ArrayList<Long> gamesToAutoresign = new ArrayList<Long>();
    /**
     * Ids that already had an auto-resign request sent. It is checked both when queueing and when
     * sending, so each id is requested at most once per adapter instance.
     */
    private ArrayList<Long> autoresignedGames = new ArrayList<Long>();

    public static enum GameListType {
        Active, Waiting, Finished
    }

    private ScheduledExecutorService feedbackExecutor;

    /**
     * The timer starts here, so every adapter that is built must later have deinit called to stop
     * its one-second redraws.
     */
    public GameListAdapter(GameListType type, boolean showNullView, List<QuizGame> items,
            BaseFragmentActivity holder, GameListFragment parentFragment, int layoutResId) {
        super(showNullView, items, holder, layoutResId);
        this.type = type;
        this.parentFragment = parentFragment;
        startUpdatingUIExecutor();
    }

    private void startUpdatingUIExecutor() {
        // The scheduled thread only posts a Runnable to the UI thread, so tick, both id lists and
        // the list redraw are all touched from the main thread, as populateView is.
        feedbackExecutor = Executors.newScheduledThreadPool(1);
        // First run comes after 1 second, then once per second at a fixed rate.
        feedbackExecutor.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        tick++;

                    /*
                     * Every 30 seconds create a background call to autoresign games that timed out.
                     */
                        if (tick % ((long) 30) == 0) {
                            for (int i = 0; i < gamesToAutoresign.size(); i++) {
                                if (!autoresignedGames.contains(gamesToAutoresign.get(i))) {
                                    DaVinci.getExecutor()
                                            .scheduleRequest(
                                                    new RequestAutoResignGame(gamesToAutoresign.get(i)),
                                                    null);
                                    Toolkit.Loge(tag, "I autoresigned a game with id "
                                            + gamesToAutoresign.get(i));
                                    // Recorded right after scheduling, so a later pass over the
                                    // same or a duplicated id skips it.
                                    autoresignedGames.add(gamesToAutoresign.get(i));
                                    DaVinci.getRefreshCacheHandler().trigger(true);
                                }
                            }
                        }
                        // Rebinding every visible row each second runs calculateRemainingTime
                        // again, which advances the shown countdowns and queues newly expired
                        // blitz games.
                        notifyDataSetChanged();
                    }
                });
            }
        }, 1, 1, TimeUnit.SECONDS);

    }

    public void deinit() {
        // shutdown stops further periodic runs; a Runnable already posted to the UI thread can
        // still run once afterwards.
        feedbackExecutor.shutdown();
    }

    @Override
    public Object getViewHolder(View view) {
        // Looks up every child view once per row layout. The populate methods read the holder back
        // through view.getTag(). The typeface is applied here once rather than on every bind.
        ViewHolder holder = new ViewHolder();
        holder.topText = (TextView) view.findViewById(R.id.gamelist_item_toptext);
        holder.bottomText = (TextView) view.findViewById(R.id.gamelist_item_bottomtext);
        holder.fbImg = (AvatarView) view.findViewById(R.id.profilepic);
        holder.img = (ImageView) view.findViewById(R.id.gamelist_item_avatar);
        holder.chatMessages = (TextView) view.findViewById(R.id.gamelist_item_tv_messagebadge);
        holder.holderTime = (LinearLayout) view.findViewById(R.id.holder_time);
        holder.timeLeft = (TextView) view.findViewById(R.id.timeLeft);
        holder.timeLeftSubtitle = (TextView) view.findViewById(R.id.timeLeftSubtitle);
        holder.holderGameType = (LinearLayout) view.findViewById(R.id.holder_game_type);
        holder.gameTypeImage = (ImageView) view.findViewById(R.id.img_game_type);
        holder.gameOver = (TextView) view.findViewById(R.id.txt_game_over);

        holder.topText.setTypeface(activity.getTypeFace());
        holder.bottomText.setTypeface(activity.getTypeFace());
        holder.timeLeft.setTypeface(activity.getTypeFace());
        holder.timeLeftSubtitle.setTypeface(activity.getTypeFace());
        holder.gameOver.setTypeface(activity.getTypeFace());

        return holder;
    }

    @Override
    public void setItems(List<QuizGame> items) {
        // Only the finished tab goes through filterFinishedGames, which can reorder and drop
        // games. The other tabs pass the list through as it is.
        if (type == GameListType.Finished) {
            super.setItems(filterFinishedGames(items));
        } else {
            super.setItems(items);
        }
    }

    @Override
    public void populateNullView(View view, View convertView, int position) {

        // Rows are recycled, so every child's visibility is set explicitly before one of the
        // placeholder cases below is chosen.
        final ViewHolder holder = (ViewHolder) view.getTag();

        holder.bottomText.setVisibility(View.VISIBLE);
        holder.fbImg.setVisibility(View.INVISIBLE);
        holder.img.setVisibility(View.VISIBLE);
        holder.chatMessages.setVisibility(View.INVISIBLE);
        holder.timeLeft.setVisibility(View.INVISIBLE);
        holder.timeLeftSubtitle.setVisibility(View.INVISIBLE);
        holder.gameTypeImage.setVisibility(View.INVISIBLE);
        holder.holderTime.setVisibility(View.INVISIBLE);
        holder.holderGameType.setVisibility(View.INVISIBLE);
        holder.gameOver.setVisibility(View.INVISIBLE);

        holder.topText.setTextColor(Color.parseColor("#aaaaaa"));
        holder.bottomText.setTextColor(Color.parseColor("#aaaaaa"));
        holder.bottomText.setTypeface(activity.getTypeFace());

        // With both flags set there are two placeholder rows: position 0 is the invitations row
        // and position 1 the random-opponent row. With only showRandom there is one row, and
        // position 0 falls to the random branch.
        if (showRequests && position == 0) {
            holder.topText.setText(activity.getString(R.string.pending_game_invitations));
            holder.bottomText.setText(activity.getString(
                    R.string.waiting_for__friends_to_accept_game, numberOfRequests));
            holder.img.setImageResource(R.drawable.pending_icon);

            // Tapping the invitations row opens InvitesActivity, where those requests can be
            // declined.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent openInvites = new Intent(activity, InvitesActivity.class);
                    activity.startActivity(openInvites);

                }
            });

        } else if (showRandom && position < 2) {
            holder.topText.setText(activity.getString(R.string.waiting_for_random_opponent));
            holder.bottomText.setVisibility(View.INVISIBLE);
            holder.img.setImageResource(R.drawable.random_opponent_icon);
            convertView.setClickable(false);
            view.setClickable(false);

        } else {
            convertView.setClickable(false);
            view.setClickable(false);
        }
    }

    @Override
    public void populateView(View view, View convertView, int position, final QuizGame item) {
        final ViewHolder holder = (ViewHolder) view.getTag();

        // The Active, Waiting and Finished branches below call opp.getUsername(), so this depends
        // on getOpponent returning a user for real games.
        User opp = GameHelper.getOpponent(item);

        // Reset visibility of all views. The needed ones are shown
        // later depending on the list type
        holder.topText.setVisibility(View.VISIBLE);
        holder.fbImg.setVisibility(View.VISIBLE);
        holder.bottomText.setVisibility(View.INVISIBLE);
        holder.img.setVisibility(View.INVISIBLE);
        holder.timeLeft.setVisibility(View.INVISIBLE);
        holder.timeLeftSubtitle.setVisibility(View.INVISIBLE);
        holder.gameTypeImage.setVisibility(View.INVISIBLE);
        holder.holderTime.setVisibility(View.INVISIBLE);
        holder.holderGameType.setVisibility(View.INVISIBLE);
        holder.gameOver.setVisibility(View.INVISIBLE);

        holder.topText.setTextColor(Color.parseColor("#000000"));

        holder.fbImg.loadUserAvatar(opp, activity);

        // A null result means no unread messages; otherwise the string is shown as a badge.
        String unreadChats = GameHelper.getUnreadChatString(item);
        if (unreadChats != null) {
            holder.chatMessages.setText(unreadChats);
            holder.chatMessages.setVisibility(View.VISIBLE);
        } else
            holder.chatMessages.setVisibility(View.INVISIBLE);

        /*
         * Show different views if the games are active or if they are in the finished tab
         */
        if (type == GameListType.Active || type == GameListType.Waiting) {

            /*
             * Show the remaining time for the turn
             */
            holder.holderTime.setVisibility(View.VISIBLE);
            holder.timeLeft.setVisibility(View.VISIBLE);
            holder.timeLeftSubtitle.setVisibility(View.VISIBLE);
            holder.topText.setText(activity.getString(R.string.playing_with_, opp.getUsername()));
            calculateRemainingTime(item, holder);
            holder.timeLeftSubtitle.setText(convertView.getResources().getString(
                    R.string.game_list_subtitle_time_left));
        } else {

            holder.bottomText.setVisibility(View.VISIBLE);
            holder.holderGameType.setVisibility(View.VISIBLE);
            holder.gameTypeImage.setVisibility(View.VISIBLE);
            /*
             * Show that the game is finished, the result, the type of game and a button for rematch
             */
            holder.gameOver.setVisibility(View.VISIBLE);
            holder.topText.setText(activity.getString(R.string.game_with_, opp.getUsername()));
            holder.bottomText.setTextColor(Color.parseColor("#AAAAAA"));
            // Scores are compared from this player's side; equal scores give a draw.
            if (GameHelper.getOpponentScore(item) > GameHelper.getMyScore(item))
                holder.bottomText.setText(activity.getString(R.string.you_lost));
            else if (GameHelper.getOpponentScore(item) < GameHelper.getMyScore(item))
                holder.bottomText.setText(activity.getString(R.string.you_won));
            else
                holder.bottomText.setText(activity.getString(R.string.its_a_draw));
            // Any type other than blitz gets the casual logo.
            if (item.getType() == Statics.GAME_TYPE_BLITZ)
                holder.gameTypeImage.setImageDrawable(activity.getResources().getDrawable(
                        R.drawable.game_list_logo_blitz));
            else
                holder.gameTypeImage.setImageDrawable(activity.getResources().getDrawable(
                        R.drawable.game_list_logo_casual));
            holder.timeLeftSubtitle.setText(convertView.getResources().getString(
                    R.string.game_list_subtitle_game_over));

            // item is captured final, so tapping the game type badge asks the parent fragment to
            // start a rematch of exactly this game.
            holder.holderGameType.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    parentFragment.addRematch(item);
                }
            });
        }

        // Tapping anywhere else on the row opens the game, passing its id and its type as the game
        // mode.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent openGame = new Intent(activity, GameActivity.class);
                openGame.putExtra("gameId", item.getId());
                openGame.putExtra(Statics.BUNDLE_GAME_MODE, item.getType());
                activity.startActivity(openGame);
            }
        });

    }

    /**
     * Calculates and shows the remaining time of the current turn. Timed out blitz games are
     * queued for autoresign.
     * 
     * @param item The current game
     * @param holder the UI elements of the current game
     */
    private void calculateRemainingTime(QuizGame item, ViewHolder holder) {

        // Casual games count down whole hours from 72. For example, a last update 5.5 hours ago
        // with zero server offset gives 5 elapsed hours and shows 67. The server time offset, in
        // milliseconds, is cut to whole hours and also subtracted.
        if (item.getType() == Statics.GAME_TYPE_CASUAL) {

            int differenceTime = (int) Math.floor((System.currentTimeMillis() - item
                    .getLastUpdated()) / 3600000L);
            int valueToShow = 72 - differenceTime
                    - (int) (SharedSettings.getServerTimeDif(activity) / 3600000L);

            holder.timeLeft.setText(activity.getString(R.string.game_list_entry_format, valueToShow));

            // A negative casual value only triggers a cache refresh; casual games are never queued
            // for auto-resign.
            if (valueToShow < 0) {
                Toolkit.Loge(tag,
                        "I found a negative remaining time for CASUAL games. Refresh all the items !");
                DaVinci.getRefreshCacheHandler().trigger(true);
            }
        } else if (item.getType() == Statics.GAME_TYPE_BLITZ) {

            // Blitz games count down seconds: the stored clock of the player whose turn it is,
            // minus seconds since the last update, minus the server offset in seconds.
            int differenceTime = (int) ((System.currentTimeMillis() - item.getLastUpdated()) / 1000);

            int userSecondsLeft;
            // In the Active tab it is this player's turn, so this player's clock is used.
            // Otherwise the other player's clock is used.
            if (type == GameListType.Active) {
                if (GameHelper.isPlayer1(item))
                    userSecondsLeft = (int) item.getPlayer1TimeLeft();
                else
                    userSecondsLeft = (int) item.getPlayer2TimeLeft();

            } else {
                if (GameHelper.isPlayer1(item))
                    userSecondsLeft = (int) item.getPlayer2TimeLeft();
                else
                    userSecondsLeft = (int) item.getPlayer1TimeLeft();
            }
            int valueToShow = userSecondsLeft - differenceTime
                    - (int) (SharedSettings.getServerTimeDif(activity) / 1000);

            // Example: 90 seconds left on the clock, last update 30 seconds ago, zero offset: 60
            // remains and formatElapsedTime shows "01:00". A value of exactly 0 takes the expired
            // branch.
            if (valueToShow > 0) {
                holder.timeLeft.setText(DateUtils.formatElapsedTime(valueToShow));
            } else {
                holder.timeLeft.setText("00:00");
                // Queued only if not already sent; the timer sends queued ids on its next 30-tick
                // pass.
                if(!autoresignedGames.contains(item.getId())){
                    gamesToAutoresign.add(item.getId());
                }
                Toolkit.Loge(tag,
                        "I found a negative remaining time for BLITZ games. Refresh all the items !");
                DaVinci.getRefreshCacheHandler().trigger(true);
            }
        }
    }

    /**
     * Caches a row's child views so binding avoids repeated findViewById calls.
     */
    private class ViewHolder {
        TextView      topText;
        TextView      bottomText;
        AvatarView fbImg;
        ImageView     img;

        TextView      chatMessages;
        LinearLayout  holderTime;
        TextView      timeLeft;
        TextView      timeLeftSubtitle;
        LinearLayout  holderGameType;
        ImageView     gameTypeImage;
        TextView      gameOver;

    }

    /**
     * A request whose opponent is null or has user id -1 counts as a random-opponent search; every
     * other request is counted as a friend invitation. For example, one random request and two
     * friend requests give showRandom true and numberOfRequests 2, which means two placeholder
     * rows.
     */
    public void updateWaitingExtras(List<QuizGame> gameRequests) {
        showRandom = false;
        numberOfRequests = 0;
        for (QuizGame g : gameRequests) {
            if (GameHelper.getOpponent(g) == null || GameHelper.getOpponent(g).getUserId() == -1) {
                showRandom = true;
            } else
                numberOfRequests++;
        }
        if (numberOfRequests > 0)
            showRequests = true;
        else
            showRequests = false;

        // The number of placeholder rows equals the number of flags set: 0, 1 or 2, matching the
        // cases in populateNullView.
        if (showRequests && showRandom)
            setNullViews(2);
        else if (!showRequests && !showRandom)
            setNullViews(0);
        else
            setNullViews(1);
    }

    /**
     * Builds a new list from the finished games: first the games with unread chat messages,
     * then the remaining games updated after the saved finished games timestamp.
     * 
     * @param finishedGames the finished games, may be null
     */
    private ArrayList<QuizGame> filterFinishedGames(List<QuizGame> finishedGames) {

        // Two passes over the input. First come games with unread chat, in input order. Then come
        // the rest, but only those updated after the saved timestamp. A game without unread chat
        // that is not newer is dropped, and a null input gives an empty list.
        ArrayList<QuizGame> glist = new ArrayList<QuizGame>();
        if (finishedGames != null) {
            for (QuizGame g : finishedGames) {
                if (GameHelper.getUnreadChatString(g) != null)
                    glist.add(g);
            }
            for (QuizGame g : finishedGames) {

                // The last update is shifted by the server offset before comparing. For example,
                // last update 900, offset 200 and saved timestamp 1000 give 1100, so the game is
                // kept.
                long gLastUpdate = (long) g.getLastUpdated()
                        + (int) SharedSettings.getServerTimeDif(activity);
                long savedTimestamp = SharedSettings.finishedGamesTimestamp.get(DaVinci.getUser());

                if (gLastUpdate > savedTimestamp && GameHelper.getUnreadChatString(g) == null)
                    glist.add(g);

            }
        }
        return glist;
    }

}

/*
 * Lists pending game invitations, one row each with the opponent's name and avatar, a blitz expiry
 * countdown and a decline button. Declining, either by a tap or automatically when a blitz
 * invite's 15 minutes have run out during binding, takes the same steps. It removes the game from
 * the cached REQUESTS list, schedules a decline request, tells the RemoveInvitesListener and
 * redraws the list. Both paths call the listener, so setRemoveInvitesListener must be called
 * before rows are bound or tapped.
 */
package se.galvolin.quizcross.game.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.connector.GameListType;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.connector.domains.quizcross.QuizGame;
import se.galvolin.davinci.connector.requests.game.RequestDeclineGame;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.core.adapters.TiledListAdapter;
import se.galvolin.quizcross.core.statics.Statics;
import se.galvolin.quizcross.game.tools.GameHelper;
import se.galvolin.quizcross.settings.shared.SharedSettings;
import se.galvolin.quizcross.views.AvatarView;

public class InvitesAdapter extends TiledListAdapter<QuizGame> {

    /**
     * Used for the string and color resources of the expiry text and the button tint.
     */
    private Context              mContext;
    /**
     * Told about each declined game so the owner can drop it from its own data.
     */
    private RemoveInvitesListener listener;

    public interface RemoveInvitesListener {
        public void removeEntry(QuizGame game);
    }

    public InvitesAdapter(Context c, boolean showNull, List<QuizGame> pendingGameRequests,
            BaseFragmentActivity act, int layoutResId) {
        super(showNull, pendingGameRequests, act, layoutResId);
        mContext = c;
    }

    public void setRemoveInvitesListener(RemoveInvitesListener listen) {
        listener = listen;
    }

    @Override
    public Object getViewHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.twLargeName = (TextView) view.findViewById(R.id.tw_remove_invite_item_name);
        holder.avatar = (AvatarView) view.findViewById(R.id.iw_remove_invite_item_avatar);
        holder.btnRemoveInvite = (Button) view.findViewById(R.id.remove_invite_item_remove_friend);
        holder.expirationTime = (TextView) view.findViewById(R.id.txt_remove_invite_subtitle);

        holder.twLargeName.setTypeface(activity.getTypeFace());
        holder.expirationTime.setTypeface(activity.getTypeFace());

        return holder;
    }

    @Override
    public void populateView(View view, View convertView, int position, final QuizGame item) {
        final ViewHolder holder = (ViewHolder) view.getTag();

        User opponent = GameHelper.getOpponent(item);
        // Without a username, the cached friend entry is used. If that is missing too, the name
        // is cleared and the avatar is loaded from the bare opponent entry.
        if (opponent.getUsername() != null) {
            holder.avatar.loadUserAvatar(opponent, activity);
            holder.twLargeName.setText(opponent.getUsername());
            holder.twLargeName.setTypeface(activity.getTypeFace());
        } else {
            // Looks up the friend cache by the opponent's user id. The result replaces opponent
            // and may be null.
            opponent = DaVinci.getCachedFriend(opponent.getUserId());
            if (opponent != null) {
                holder.avatar.loadUserAvatar(opponent, activity);
                holder.twLargeName.setText(opponent.getUsername());
                holder.twLargeName.setTypeface(activity.getTypeFace());
            } else {
                holder.avatar.loadUserAvatar(GameHelper.getOpponent(item), activity);
                holder.twLargeName.setText("");
            }
        }

        final QuizGame game = item;

        // Casual invites do not expire, so their subtitle is blank.
        if (item.getType() == Statics.GAME_TYPE_CASUAL) {
            holder.expirationTime.setText("");
        } else if (item.getType() == Statics.GAME_TYPE_BLITZ) {

            // Blitz invites expire after 15 minutes
            int differenceTime = (int) ((System.currentTimeMillis() - item.getLastUpdated()) / 1000);
            // Minutes left out of 15, using whole elapsed minutes. For example, 400 seconds gives
            // 6 minutes, so 9 is shown. The server offset in milliseconds, cut to whole minutes,
            // is also subtracted. A value of 0 is still shown; only a negative value expires the
            // invite.
            int valueToShow = 15 - differenceTime / 60
                    - (int) (SharedSettings.getServerTimeDif(activity) / 60000);

            if (valueToShow >= 0)
                holder.expirationTime.setText(String.format(mContext.getResources().getString(
                        R.string.invites_expires_in_x_minutes), String.valueOf(valueToShow)));
            else {

                // An expired invite is declined during binding by the same steps as the button.
                DaVinci.getRefreshCacheHandler()
                        .getCachedGameList(GameListType.REQUESTS).getGames().remove(game);
                DaVinci.getExecutor().scheduleRequest(
                        new RequestDeclineGame(game.getId()), null);
                listener.removeEntry(game);
                notifyDataSetChanged();
            }
        }
        // Re-enabled on every bind because a recycled row may have been disabled by an earlier
        // tap.
        holder.btnRemoveInvite.setEnabled(true);

        holder.btnRemoveInvite.setTypeface(activity.getTypeFace());
        // Multiplies the button background by the red color resource to tint it.
        holder.btnRemoveInvite.getBackground().setColorFilter(
                mContext.getResources().getColor(R.color.redbutton), PorterDuff.Mode.MULTIPLY);

        holder.btnRemoveInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled straight away so repeated taps do not schedule more decline requests
                // before the row is removed.
                holder.btnRemoveInvite.setEnabled(false);

                DaVinci.getRefreshCacheHandler()
                        .getCachedGameList(GameListType.REQUESTS).getGames().remove(game);
                DaVinci.getExecutor().scheduleRequest(
                        new RequestDeclineGame(game.getId()), null);
                listener.removeEntry(game);
                notifyDataSetChanged();
            }
        });

    }

    /**
     * Caches a row's child views for reuse across binds.
     */
    private class ViewHolder {
        TextView     twLargeName;
        AvatarView   avatar;
        Button       btnRemoveInvite;
        TextView     expirationTime;

    }

}

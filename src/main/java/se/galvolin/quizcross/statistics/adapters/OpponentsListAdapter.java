/*
 * Binds opponent statistics to list rows: opponent name, avatar, and win, draw and loss counts.
 * `getViewHolder` looks up a row's child views once and returns them as a holder. `populateView`
 * casts `v.getTag()` back to that holder, so it depends on the row's tag being the object
 * `getViewHolder` returned for that row. Each bind also installs a click handler that opens the
 * opponent's profile screen.
 */
package se.galvolin.quizcross.statistics.adapters;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import java.util.List;

import se.galvolin.davinci.connector.domains.OpponentStatsList.OpponentStats;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.core.adapters.TiledListAdapter;
import se.galvolin.quizcross.friends.FriendViewActivity;
import se.galvolin.quizcross.views.AvatarView;

public class OpponentsListAdapter extends TiledListAdapter<OpponentStats> {

	public OpponentsListAdapter(boolean truncate, List<OpponentStats> items, BaseFragmentActivity holder, int resId) {
		super(truncate, items, holder, resId);
	}

	@Override
	public Object getViewHolder(View v) {
		ViewHolder holder = new ViewHolder();
		holder.userName = (TextView) v.findViewById(R.id.txt_friend_name);
		holder.avatar = (AvatarView) v.findViewById(R.id.img_friend_avatar);
		holder.wins = (TextView) v.findViewById(R.id.txt_wins);
		holder.draws = (TextView) v.findViewById(R.id.txt_draws);
		holder.losses = (TextView) v.findViewById(R.id.txt_losses);
		return holder;
	}

	@Override
	public void populateView(View v, View clickView, int position, final OpponentStats stat) {
		// The cast fails if the row's tag is anything other than this adapter's `ViewHolder`.
		ViewHolder holder = (ViewHolder) v.getTag();

		// A null username hides the avatar and clears all four texts on this row view.
		if (stat.getOpponent().getUsername() != null) {
			holder.avatar.setVisibility(View.VISIBLE);
			holder.avatar.loadUserAvatar(stat.getOpponent(), activity);
			holder.userName.setText(stat.getOpponent().getUsername());
			holder.wins.setText(String.valueOf(stat.getWon()));
			holder.draws.setText(String.valueOf(stat.getDraw()));
			holder.losses.setText(String.valueOf(stat.getLost()));
		} else {
			holder.avatar.setVisibility(View.INVISIBLE);
			holder.userName.setText("");
			holder.wins.setText("");
			holder.draws.setText("");
			holder.losses.setText("");
		}
		// Typefaces are set after both branches, so blank rows and filled rows share the same
		// font.
		holder.userName.setTypeface(activity.getTypeFace());
		holder.wins.setTypeface(activity.getTypeFace());
		holder.draws.setTypeface(activity.getTypeFace());
		holder.losses.setTypeface(activity.getTypeFace());

		// The listener goes on the whole row `v`, not on `clickView`. Each bind replaces the
		// previous listener, so a recycled row opens the opponent it currently shows.
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, FriendViewActivity.class);
				// The opponent object itself travels in the intent under the key "user".
				intent.putExtra("user", stat.getOpponent());
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * Caches the five child views so a row is searched with `findViewById` only once, not on every
	 * bind.
	 */
	private class ViewHolder {
		TextView userName;
		AvatarView avatar;
		TextView wins;
		TextView draws;
		TextView losses;
	}

	/**
	 * Passes the list straight to the base class with no change in behaviour.
	 */
	@Override
	public void setItems(List<OpponentStats> items) {
		super.setItems(items);
	}

}

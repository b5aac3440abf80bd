/*
 * Grid adapter that draws one tile per CrossPromotionData. getViewHolder finds the tile's text and
 * image views and applies the activity typeface; populateView fills a Ruzzle tile with an invite
 * badge and text, or with a count of friends from the cached friend list, and makes the tile open
 * RuzzleCrossPromotionActivity.
 */
package se.galvolin.quizcross.crosspromotion.adapters;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.galvolin.davinci.Application;
import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.connector.domains.FriendList;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.core.adapters.TiledListAdapter;
import se.galvolin.quizcross.crosspromotion.CrossPromotionData;
import se.galvolin.quizcross.crosspromotion.RuzzleCrossPromotionActivity;

public class CrossPromotionAdapter extends TiledListAdapter<CrossPromotionData>{

	public CrossPromotionAdapter(
			boolean hasHeaders,
			List<CrossPromotionData> data,
			BaseFragmentActivity activity,
			int colls) {
		super(hasHeaders, data, activity, colls);
	}

	@Override
	public Object getViewHolder(View v) {
		ViewHolder vH = new ViewHolder();

		vH.topText = (TextView)v.findViewById(R.id.tv_cross_promotion_toptext);
		vH.bottomText = (TextView)v.findViewById(R.id.tv_cross_promotion_bottomtext);
		vH.numInvites = (TextView)v.findViewById(R.id.tv_cross_promotion_invitebadge);
		vH.img = (ImageView)v.findViewById(R.id.img_cross_promotion_game_icon);

		vH.topText.setTypeface(activity.getTypeFace());
		vH.bottomText.setTypeface(activity.getTypeFace());
		vH.numInvites.setTypeface(activity.getTypeFace());

		return vH;
	}

	@Override
	public void populateView(View v, View clickableView, int position,
			CrossPromotionData item) {

		// Expects the view's tag to hold the ViewHolder built by getViewHolder; items for any
		// other Application get no text, image or click listener here.
		ViewHolder vH = (ViewHolder)v.getTag();
		
		if (item.getApplication() == Application.RUZZLE) {
			vH.topText.setText(R.string.cross_promotion_ruzzle);
			
			if (item.getNumInvites() > 0) { // Invites from this game
				vH.numInvites.setVisibility(View.VISIBLE);
				vH.numInvites.setText(Integer.toString(item.getNumInvites()));
				
				if (item.getNumInvites() == 1) {
					vH.bottomText.setText(R.string.cross_promotion_one_person_wants_to_play);
				} else {
					// Counts above one fill the format string, e.g. 4 invites give the text with 4
					// in it.
					vH.bottomText.setText(String.format(activity.getResources().getString(R.string.cross_promotion_x_persons_want_to_play), item.getNumInvites()));				
				}
					

			} else { // No invites from this game
				vH.numInvites.setVisibility(View.GONE);
				int numFriends = 0;
				// The friend count is 0 when no friend list is cached.
				FriendList friendList = (FriendList)DaVinci.getConnector().getCache().getCacheEntry(FriendList.class, null);
				

				if (friendList != null) {
					List<User> friends = filterFriends(friendList, Application.RUZZLE.getIdentifier());
					numFriends = friends.size();
				}

				// Zero friends matches neither branch, so bottomText keeps whatever text it
				// already had.
				if (numFriends == 1) {
					vH.bottomText.setText(R.string.cross_promotion_one_friend_is_playing_ruzzle);
				} else if (numFriends > 1) {
					vH.bottomText.setText(String.format(activity.getResources().getString(R.string.cross_promotion_x_friends_are_playing_ruzzle), numFriends));
				}
			}

			vH.img.setImageResource(R.drawable.ruzzle_logo);

			clickableView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity.getApplicationContext(), RuzzleCrossPromotionActivity.class);
					activity.startActivity(intent);
				}    	
			});
		}
	}

	/**
	 * Same filter as in RuzzleCrossPromotionActivity: users whose applications list holds
	 * applicationId, each added at most once.
	 */
	private List<User> filterFriends(FriendList friendList, int applicationId) {
		List<User> users = new ArrayList<User>();

		for (User u : friendList.getUsers()) {
			if ((u != null) && (u.getApplications() != null)) {
				for (Integer i : u.getApplications()) {
					if ((i != null) && (i.intValue() == applicationId)) {
						users.add(u);
						break;
					}
				}
			}
		}

		return users;
	}

	/**
	 * Per-tile view references filled by getViewHolder and read back from the view's tag in
	 * populateView.
	 */
	private class ViewHolder {
		TextView topText;
		TextView bottomText;
		TextView numInvites;
		ImageView img;	
	}
}

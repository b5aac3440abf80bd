/*
 * Shows the player's achievements as a tiled list in one titled section, drawing each tile's icon,
 * level background, percentage and label from resources picked by the achievement's name and
 * current level. updateGUI reads the list from the achievement manager. It runs once when the view
 * is built and again on every AchievementsUpdatedEvent, and it puts the adapter in a loading state
 * while the list is null or empty. Tapping a tile opens NewAchievementActivity with the
 * achievement's name as the "name" extra. onEntered logs an analytics event and queues a popup.
 */
package se.galvolin.quizcross.achievements;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.achievement.Achievement;
import se.galvolin.davinci.achievement.events.AchievementsUpdatedEvent;
import se.galvolin.davinci.connector.domains.AchievementDomain;
import se.galvolin.davinci.event.EventListener;
import se.galvolin.davinci.util.Util;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.BaseFragment;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.core.adapters.SeparatedListAdapter;
import se.galvolin.quizcross.core.adapters.TiledListAdapter;
import se.galvolin.quizcross.popups.objects.PopupDialogData;
import se.galvolin.quizcross.util.Toolkit;

public class AchievementFragment extends BaseFragment
{	
	private TiledListAdapter<Achievement<?>> achievementAdapter;
	private SeparatedListAdapter adapter;
	/**
	 * Replaced on each updateGUI call; it starts as an empty list until the manager is first read.
	 */
	private List<Achievement<?>> achievements = new ArrayList<Achievement<?>>();
	/**
	 * Assigned in myOnCreateView, and the click listeners from setupButton use it, so the view
	 * must be created before any tile can be tapped.
	 */
	private BaseFragmentActivity mBase;
	
	@Override
	@TargetApi(9)
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mBase = (BaseFragmentActivity)getActivity();
        ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.fragment_achievements, container, false);

        final ListView alv = (ListView) layout.findViewById(R.id.listview);
        
        BaseFragmentActivity.fixBackgroundRepeat(alv);
        // setOverScrollMode exists only from API 9, so older devices skip the call rather than
        // fail on a missing method.
        if(Build.VERSION.SDK_INT >= 9)
        {
        	alv.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        }
        
        achievementAdapter = new TiledListAdapter<Achievement<?>>(true,null,mBase,R.layout.list_item_achievement)
        {
			@Override
			public void populateView(View v,View clickView, int position, Achievement<?> item)
			{
				// All level-dependent drawing and the label below read this current-level domain,
				// not the achievement as a whole.
				final AchievementDomain domain = item.getCurrentLevel();
				
				ImageView img = (ImageView)v.findViewById(R.id.achievement_item_avatar);
				ImageView bg = (ImageView)v.findViewById(R.id.achievement_item_bgwing);
				TextView tv = (TextView)v.findViewById(R.id.achievement_item_toptext);
				TextView percentage = (TextView)v.findViewById(R.id.achievement_item_percentage);
				tv.setTypeface(activity.getTypeFace());
				percentage.setTypeface(activity.getTypeFace());
				
				long count = domain.getSteps();
				
				// The scaling is integer division, so 7200 steps show as 2 and 3599 steps show as
				// 0.
				if("SPELLBOUND".equals(item.getName()))
				{
					// Spellbound steps are scaled down before being shown
					count = count / 3600;
				}
				
				// Completion takes precedence over the level number: a completed achievement
				// always gets its icon, the level-5 background and a fixed 100%.
				if(domain.getUserAchievement().isCompleted())
				{
					img.setVisibility(View.VISIBLE);
					// Looks up the icon drawable "acic_" plus the lowercased name. Locale.ENGLISH
					// keeps the lowercasing the same on every device locale, for example Turkish,
					// where 'I' would otherwise lowercase to a dotless i.
					int bmpId = activity.getResources().getIdentifier("acic_"+item.getName().toLowerCase(Locale.ENGLISH), "drawable", activity.getPackageName());
 					img.setImageBitmap(Toolkit.decodeSampledBitmapFromResource(activity.getResources(), bmpId, 2));
					bg.setImageBitmap(Toolkit.decodeSampledBitmapFromResource(activity.getResources(), R.drawable.acic_level_5_big, 2));
					percentage.setText("100%");
				}
				else
				{
					percentage.setText(getPercentage(item));
					// The background lags the level by one: level 2 uses level_1, and so on up to
					// level 5, which uses level_4. Any level outside 1 to 5 uses level_5, and
					// level 1 hides the icon and shows the plain background.
					switch(domain.getLevel())
					{
						case 1:
							// Hidden image
							img.setVisibility(View.INVISIBLE);
							bg.setImageResource(R.drawable.acic_background);								
							break;
						case 2:
							img.setVisibility(View.VISIBLE);
							int bmpId = activity.getResources().getIdentifier("acic_"+item.getName().toLowerCase(Locale.ENGLISH), "drawable", activity.getPackageName());
							img.setImageBitmap(Toolkit.decodeSampledBitmapFromResource(activity.getResources(), bmpId, 2));
							bg.setImageBitmap(Toolkit.decodeSampledBitmapFromResource(activity.getResources(), R.drawable.acic_level_1_big, 2));
							break;
						case 3:
							img.setVisibility(View.VISIBLE);
							int bmpId2 = activity.getResources().getIdentifier("acic_"+item.getName().toLowerCase(Locale.ENGLISH), "drawable", activity.getPackageName());
							img.setImageBitmap(Toolkit.decodeSampledBitmapFromResource(activity.getResources(), bmpId2, 2));
							bg.setImageBitmap(Toolkit.decodeSampledBitmapFromResource(activity.getResources(), R.drawable.acic_level_2_big, 2));
							break;
						case 4:
							img.setVisibility(View.VISIBLE);
							int bmpId3 = activity.getResources().getIdentifier("acic_"+item.getName().toLowerCase(Locale.ENGLISH), "drawable", activity.getPackageName());
							img.setImageBitmap(Toolkit.decodeSampledBitmapFromResource(activity.getResources(), bmpId3, 2));
							bg.setImageBitmap(Toolkit.decodeSampledBitmapFromResource(activity.getResources(), R.drawable.acic_level_3_big, 2));
							break;
						case 5:
							img.setVisibility(View.VISIBLE);
							int bmpId4 = activity.getResources().getIdentifier("acic_"+item.getName().toLowerCase(Locale.ENGLISH), "drawable", activity.getPackageName());
							img.setImageBitmap(Toolkit.decodeSampledBitmapFromResource(activity.getResources(), bmpId4, 2));
							bg.setImageBitmap(Toolkit.decodeSampledBitmapFromResource(activity.getResources(), R.drawable.acic_level_4_big, 2));
							break;
						default:
							img.setVisibility(View.VISIBLE);
							int bmpId5 = activity.getResources().getIdentifier("acic_"+item.getName().toLowerCase(Locale.ENGLISH), "drawable", activity.getPackageName());
							img.setImageBitmap(Toolkit.decodeSampledBitmapFromResource(activity.getResources(), bmpId5, 2));
							bg.setImageBitmap(Toolkit.decodeSampledBitmapFromResource(activity.getResources(), R.drawable.acic_level_5_big, 2));
							break;
					}
				}
				try
				{
					// The label comes from the string resource "achievement_<name>_name",
					// formatted with count as its first argument. The level passed through
					// Util.intToRoman is appended after a space, and the whole label is
					// uppercased.
					int sId = activity.getResources().getIdentifier("achievement_"+item.getName().toLowerCase(Locale.ENGLISH)+"_name", "string", activity.getPackageName());
					String achievementText = (activity.getString(sId, String.valueOf(count)) + " " + Util.intToRoman(domain.getLevel())).toUpperCase(Locale.ENGLISH);
					tv.setText(achievementText);
				}
				catch(Exception e)
				{
					// A missing string resource lands here. The label then shows the raw
					// achievement name.
					tv.setText(item.getName());
					Toolkit.Loge("AchievementFragment", "Failed to get text resource for: "+item.getName());
				}
				// The listener is set again each time a tile is populated, so it always opens the
				// achievement this tile currently shows.
				setupButton(item,clickView);
			}
        };
        adapter = new SeparatedListAdapter(mBase);
        adapter.addSection(R.string.tab_achievements, false, false, achievementAdapter);
        alv.setAdapter(adapter);
        // Fills the list straight away with whatever the manager already holds, before any update
        // event arrives.
        updateGUI();
        return alv;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	public void updateGUI()
	{
		// Both branches below pass the same list to setItems; only the loading flag differs.
		achievements = DaVinci.getAchievementManager().getAchievements();
		if (achievements == null || achievements.size() == 0)
		{
			achievementAdapter.setLoading(true);
		}
		else
		{
			achievementAdapter.setLoading(false);
		}
		achievementAdapter.setItems(achievements);
	}
	
	/**
	 * Called for each AchievementsUpdatedEvent and rereads the whole list rather than applying
	 * only the change.
	 */
	@EventListener
	public void onAchievementUnlocked(AchievementsUpdatedEvent event)
	{
		updateGUI();
	}
	
	private void setupButton(final Achievement<?> ach, View v)
	{
		v.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent achievementIntent = new Intent(mBase, NewAchievementActivity.class);
				achievementIntent.putExtra("name", ach.getName());
				mBase.startActivity(achievementIntent);
			}
		});
	}
	
	private String getPercentage(Achievement<?> achievement)
	{
		// Completed steps divided by the current level's steps, times 100, floored and capped at
		// 100. For example, 7 of 9 gives 77.7, shown as 77%, and 12 of 10 gives 120, shown as
		// 100%. A level with 0 steps divides to NaN or Infinity, which cast to 0 and
		// Integer.MAX_VALUE, the latter capped to 100.
		int p = (int) Math.floor((float) achievement.getStepsCompleted() / (float) achievement.getCurrentLevel().getSteps() * 100f);
		if(p > 100)
		{
			 p = 100;
		}
		return p + "%";
	}

	@Override
	public void onEntered()
	{
		FlurryAgent.logEvent("View/AchievementList");
		((BaseFragmentActivity)getActivity()).getPopupHandler().addPopup(new PopupDialogData(11));
	}
}

/*
 * Supplies grid cells that load app drawables by resource name as thumbnails. Positions below
 * mNumColumns are meant to be empty placeholder cells as tall as the action bar. mNumColumns is 0
 * and no shown code changes it, so every position is an image cell. Each image view shares one
 * MATCH_PARENT layout params object, and an OutOfMemoryError while decoding falls back to the
 * default avatar drawable.
 */
package se.galvolin.quizcross.settings.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import se.galvolin.quizcross.R;
import se.galvolin.quizcross.util.Toolkit;
import se.galvolin.quizcross.views.RecyclingImageView;

public class AvatarGridAdapter extends BaseAdapter{

	private ArrayList<String> items = new ArrayList<String>();
	private Context mContext;
	/**
	 * This single instance is reused for every image cell.
	 */
	private AbsListView.LayoutParams mImageViewLayoutParams;
	/**
	 * The number of placeholder cells at the start of the grid; it stays 0 here.
	 */
	private int mNumColumns = 0;
	/**
	 * The action bar height in pixels; it stays 0 if the theme does not resolve actionBarSize.
	 */
	private int mActionBarHeight = 0;
	private int mItemHeight = 0;

	public AvatarGridAdapter(Context c, ArrayList<String> items) {
		mContext = c;
		this.items= items;
		mImageViewLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.MATCH_PARENT);
		// Calculate ActionBar height
		TypedValue tv = new TypedValue();
		// resolveAttribute returns false when the theme lacks the attribute, and the height then
		// keeps its default of 0.
		if (c.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			mActionBarHeight = TypedValue.complexToDimensionPixelSize(
					tv.data, c.getResources().getDisplayMetrics());
		}
	}
	
	@Override
	public int getCount() {
		// With mNumColumns at 0 the count equals items.size().
		return items.size()+mNumColumns;
	}

	@Override
	public Object getItem(int position) {
		return position < mNumColumns ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Placeholder cells share id 0, and other ids are shifted down by the placeholder count.
		// For example, with 3 placeholders, position 5 gets id 2.
		return position < mNumColumns ? 0 : position - mNumColumns;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 is a placeholder cell and type 0 is an image cell, so recycled views are not
		// mixed between the two kinds.
		return (position < mNumColumns) ? 1 : 0;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// First check if this is the top row
		if (position < mNumColumns) {
			if (null == convertView) {
				// The placeholder is a plain View whose height comes only from the layout params
				// set below.
				convertView = new View(mContext);
			}
			// Set empty View with height of ActionBar
			convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mActionBarHeight));
			return convertView;
		}

		// Now handle the main ImageView thumbnails
		ImageView imageView;
		if (convertView == null) { // if it's not recycled, instantiate and initialize
			imageView = new RecyclingImageView(mContext);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setLayoutParams(mImageViewLayoutParams);
		} else { // Otherwise re-use the converted view
			imageView = (ImageView) convertView;
		}

		// Check the height matches our calculated column width
		if (imageView.getLayoutParams().height != mItemHeight) {
			// mItemHeight is 0 while the shared params use MATCH_PARENT (-1), so this condition
			// holds and the params are reapplied on every bind.
			imageView.setLayoutParams(mImageViewLayoutParams);
		}

		int resID;
		
		try{
			// getIdentifier looks up the item string as a drawable name in the app's own package.
			resID = mContext.getResources().getIdentifier(items.get(position), "drawable", mContext.getPackageName());
			imageView.setImageBitmap(Toolkit.decodeSampledBitmapFromResource(mContext.getResources(), resID, 2));
		} catch (OutOfMemoryError e){
			// Only an OutOfMemoryError is caught here; the default avatar then replaces the failed
			// thumbnail.
			imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.default_avatar));
		}
		
		return imageView;
	}
}

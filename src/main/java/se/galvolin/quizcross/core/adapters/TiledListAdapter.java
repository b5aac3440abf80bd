/*
 * Base adapter for one section of a SeparatedListAdapter. It shows a list of items in rows whose
 * tile background depends on where the row sits (top, middle, bottom or single), optionally
 * preceded by a loading row and some placeholder rows. Subclasses supply the per-item layout
 * resource and fill it in populateView. They may also fill placeholders in populateNullView and
 * provide a holder for the custom area through getViewHolder. Once a parent adapter is set, data
 * changes go to it, so the combined list refreshes.
 */
package se.galvolin.quizcross.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.BaseFragmentActivity;

public abstract class TiledListAdapter<T> extends BaseAdapter {

    protected List<T> items;
    protected BaseFragmentActivity activity;

    /**
     * Set by SeparatedListAdapter.addSection. While it is null, changes notify this adapter's own
     * observers.
     */
    private SeparatedListAdapter parentAdapter;
    private boolean showHeader;
    private boolean loading = false;
    private int nullDataOffset = 0;
    private int layoutResId = 0;

    /**
     * Each constant pairs a background drawable (value) with a view type from 1 to 4. Type 0 is
     * kept for the loading row, which is why getViewTypeCount returns 5.
     */
    private enum BackgroundType {
        TOP(R.drawable.listitem_bg_top, R.layout.list_item_top, 1), MIDDLE(R.drawable.listitem_bg, R.layout.list_item, 2), BOTTOM(R.drawable.listitem_bg_bottom, R.layout.list_item_bot, 3), SINGLE(
                R.drawable.listitem_bg_single, R.layout.list_item_single, 4);

        int value;
        int type;

        private BackgroundType(int value, int layoutId, int type) {
            this.value = value;
            this.type = type;
        }

        public int getValue() {
            return value;
        }

        public int getType() {
            return type;
        }

    };

    // nested type to save views in each row
    private class ViewHolder {
        public View background;
        public View customArea;
    };

    public TiledListAdapter(boolean showHeader, List<T> items, BaseFragmentActivity holder, int resId) {
        this.showHeader = showHeader;
        this.items = items;
        this.activity = holder;
        this.layoutResId = resId;
    }

    public void setParentAdaper(SeparatedListAdapter parent) {
        this.parentAdapter = parent;
    }

    @Override
    public int getCount() {
        // Rows are the loading row (if any), then placeholder rows, then items. With no item list,
        // only the offset rows are counted.
        return (this.items==null)?getOffset():this.items.size() + getOffset();
    }

    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * Does not refresh by itself; the change shows on the next notifyDataSetChanged.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public int getOffset() {
        int offset = 0;
        if (loading) {
            offset += 1;
        }
        offset += nullDataOffset;
        return offset;
    }

    /**
     * Forwarding keeps the list that observes the parent in step with this section's data.
     */
    public void notifyDataSetChanged() {
        if (parentAdapter != null) {
            parentAdapter.notifyDataSetChanged();
        } else {
            super.notifyDataSetChanged();
        }
    }

    @Override
    public Object getItem(int position) {
        // Offset rows map to negative indexes and return null. Example: loading with 2
        // placeholders and 3 items gives 6 rows; rows 0 to 2 return null and row 4 returns
        // items.get(1).
        return (position - getOffset() >= 0 && position-getOffset() < this.items.size()) ? this.items.get(position - getOffset()) : null;
    }

    @Override
    public long getItemId(int position) {
        // Negative for the loading row and placeholder rows.
        return (long) (position - getOffset());
    }

    /**
     * Sets how many placeholder rows come before the items. They are rendered through
     * populateNullView.
     */
    public void setNullViews(int length) {
        nullDataOffset = length;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Using the background type as the view type means a recycled view is always one inflated
        // for the same background. That lets getView set the background only once, when the view
        // is inflated.
        if (loading && position == 0) {
            return 0;
        } else {
            BackgroundType bType = getBackgroundType(position);
            return bType.getType();
        }
    }

    @Override
    public int getViewTypeCount() {
        return 5;
    }

    /**
     * A row has a tile above it unless it is row 0 of a section without a header, and one below it
     * unless it is the last row. Example without a header and with 3 rows: row 0 is TOP, row 1
     * MIDDLE, row 2 BOTTOM. A lone row is SINGLE, and with a header row 0 becomes MIDDLE, or
     * BOTTOM if it is the only row.
     */
    private BackgroundType getBackgroundType(int position) {
        boolean hasTop = false;
        boolean hasBot = false;
        if (showHeader || position > 0) {
            hasTop = true;
        }

        // Covers rows among the offset rows, which is the only check that applies when there is no
        // item list.
        if (position < getOffset() - 1) {
            hasBot = true;
        }

        if (this.items!=null && position < this.items.size() + getOffset() - 1) {
            hasBot = true;
        }

        if (!hasTop && !hasBot) {
            return BackgroundType.SINGLE;
        } else if (!hasTop && hasBot) {
            return BackgroundType.TOP;
        } else if (hasTop && !hasBot) {
            return BackgroundType.BOTTOM;
        } else {
            return BackgroundType.MIDDLE;
        }
    }

    private View getLoadingView(View convertView, ViewGroup parent) {
        View loadingView = convertView;
        if (loadingView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            loadingView = inflater.inflate(R.layout.list_item_loading, parent, false);
            loadingView.setClickable(false);
        }
        View back = loadingView.findViewById(R.id.item_background);
        // The loading row is always row 0, so it takes row 0's background.
        BackgroundType bType = getBackgroundType(0);
        back.setBackgroundResource(bType.getValue());
        TextView text = (TextView) loadingView.findViewById(R.id.list_item_loading_text);
        text.setTypeface(activity.getTypeFace());
        return loadingView;
    }

    /**
     * Hook for placeholder rows; does nothing unless overridden.
     */
    protected void populateNullView(View view, View backView, int postion) {

    }

    public boolean isEnabled(int position) {
        return false;
    }

    public abstract void populateView(View view, View backView, int position, T item);

    public boolean shouldShowHeader() {
        return showHeader;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder halder = null;
        // The loading row uses its own layout and skips the item-holder setup.
        if (loading && position == 0) {
            v = getLoadingView(convertView, parent);
        } else {
            if (v == null) {
                BackgroundType bType = getBackgroundType(position);
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.list_item, parent, false);
                v.setClickable(false);
                v.setFocusable(false);
                halder = new ViewHolder();
                halder.background = v.findViewById(R.id.item_background);
                halder.background.setBackgroundResource(bType.getValue());
                RelativeLayout itemArea = (RelativeLayout) v.findViewById(R.id.item_holder);
                // The subclass layout is inflated once per row view and added inside item_holder.
                // The result of getViewHolder is kept on its tag for populateView to reuse.
                halder.customArea = inflater.inflate(layoutResId, parent, false);
                itemArea.addView(halder.customArea);
                halder.customArea.setTag(getViewHolder(halder.customArea));
                v.setTag(halder);
            } else {
                halder = (ViewHolder) v.getTag();
            }

            T item = (T) getItem(position);
            if (item != null) {
                // The index passed leaves out the loading row but still counts placeholder rows.
                // Example: while loading with 2 placeholders, row 3 passes 2 along with the first
                // item.
                populateView(halder.customArea, halder.background, (loading) ? position - 1 : position, (T) getItem(position));
            } else {
                populateNullView(halder.customArea, halder.background, (loading) ? position - 1 : position);
            }
        }

        return v;
    }
    
    public Object getViewHolder(View v){
        return null;
    }

}

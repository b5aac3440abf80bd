package se.galvolin.quizcross.core.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.BaseFragmentActivity;

public class SeparatedListAdapter extends BaseAdapter {

    public final static int TYPE_SECTION_HEADER = 0;

    /**
     * Keyed by title resource id. LinkedHashMap keeps insertion order, and that order must match
     * the order of entries in headers, so each section needs a distinct titleResId.
     */
    public final Map<Integer, TiledListAdapter> sections = new LinkedHashMap<Integer, TiledListAdapter>();
    public final HeaderAdapter headers;

    private BaseFragmentActivity activity;
    private boolean showCopyrightView = false;

    public SeparatedListAdapter(BaseFragmentActivity activity) {
        this.activity = activity;
        headers = new HeaderAdapter(activity);
    }

    public SeparatedListAdapter(BaseFragmentActivity activity, boolean showCopyrightView) {
        this(activity);
        this.showCopyrightView = showCopyrightView;
    }

    /**
     * Registers the header and the section together and makes this adapter the section's parent,
     * so the section's notifyDataSetChanged refreshes the combined list.
     */
    public void addSection(int titleResId, boolean hidden, boolean showButton, TiledListAdapter adapter) {
        headers.addSection(titleResId, hidden, showButton);
        sections.put(titleResId, adapter);
        adapter.setParentAdaper(this);
    }

    public void addSection(int titleResId, boolean hidden, boolean showButton, TiledListAdapter adapter, View.OnClickListener clickListener) {
        headers.addSection(titleResId, hidden, showButton, clickListener);
        sections.put(titleResId, adapter);
        adapter.setParentAdaper(this);
    }

    /**
     * A header row returns its section's title resource id as an Integer. Example with sections of
     * 2 and 3 rows: position 5 skips the first section (size 3) to local position 2, which is
     * inside the second section (size 4), so the result is that section's getItem(1). Positions
     * past the sections, including the footer, return null.
     */
    public Object getItem(int position) {
        Object result = null;
        for (Integer s : sections.keySet()) {
            Adapter sectionAdapter = sections.get(s);
            int size = sectionAdapter.getCount() + 1;
            if (position == 0) {
                return s;
            } else if (position < size) {
                result = sectionAdapter.getItem(position - 1);
                break;
            } else {
                position -= size;
            }
        }
        return result;
    }

    /**
     * Each section counts its rows plus one header, even when the header is hidden. Example:
     * sections of 2 and 3 rows plus the footer give 3 + 4 + 1 = 8.
     */
    public int getCount() {
        int total = 0;
        for (Adapter adapter : sections.values()) {
            total += adapter.getCount() + 1;
        }
        if (showCopyrightView) {
            total += 1;
        }
        return total;
    }

    /**
     * One type for headers, each section's full type count, and one more for the footer.
     * getItemViewType hands out types within this total.
     */
    public int getViewTypeCount() {
        int total = 1;
        for (Adapter adapter : sections.values()) {
            total += adapter.getViewTypeCount();
        }
        if (showCopyrightView) {
            total += 1;
        }
        return total;
    }

    /**
     * HOW IT WORKS:
     * 
     * for each section: if position is for headers, return base type
     * 
     * if position is in our current section, return base + subtype, or -1
     * if the section's adapter returns -1
     * 
     * otherwise, increase the base by the number of view types in this
     * section's adapter and move to next section
     * 
     * the copyright footer gets the next free type, anything else -1
     */
    public int getItemViewType(int position) {
        // Kept because the loop changes position, while the footer check needs the absolute index.
        int originalPosition = position;
        int typeOffset = TYPE_SECTION_HEADER + 1; // start counting from here
        for (Integer section : sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0) { // we are headers

                return TYPE_SECTION_HEADER;
            }

            if (position < size) {
                // otherwise find out if the adapter for the current
                // section returns
                // -1 (multiple types) or some
                // constant
                int type = adapter.getItemViewType(position - 1);
                return ((type == -1) ? -1 : typeOffset + type);
            }

            // otherwise jump into next section
            position -= size;
            // With two TiledListAdapter sections of 5 types each, the first section gets types 1
            // to 5, the second gets 6 to 10 and the footer gets 11. This exactly fits
            // getViewTypeCount's total of 12.
            typeOffset += adapter.getViewTypeCount();
        }
        if (showCopyrightView && originalPosition == getCount() - 1) {
            return typeOffset;
        } else {
            return -1;
        }
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    /**
     * No row is enabled, so the list treats none as clickable or selectable. Clicks are handled by
     * views inside rows, such as the header button.
     */
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Walks the sections as getItem does and also counts sectionnum. That count is the header's
     * index in headers, because both were filled in the same order.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionnum = 0;
        int newPos = position;
        for (Integer section : sections.keySet()) {
            TiledListAdapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;
            if (newPos == 0) {
                // A header is hidden when its section is empty or the section asks for no header.
                // It still takes a row, only collapsed.
                headers.setHeaderHidden(sectionnum, adapter.getCount() == 0 || !adapter.shouldShowHeader());
                return headers.getView(sectionnum, convertView, parent);
            } else if (newPos < size) {
                return adapter.getView(newPos - 1, convertView, parent);
            }

            // otherwise jump into next section
            newPos -= size;
            sectionnum++;
        }
        // The footer is the last row; any other position past the sections gives null.
        if (showCopyrightView && position == getCount() - 1) {
            return getBottomCopyView(convertView, parent);
        } else {
            return null;
        }
    }

    public View getBottomCopyView(View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.element_separated_list_footer, parent, false);
        }
        TextView tv = (TextView) v.findViewById(R.id.copyrightTextView);
        // Version text used when the package lookup fails.
        String app_ver = "1.0";
        try {
            app_ver = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The year is read each time the footer is bound, so it follows the device clock.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        tv.setText(activity.getResources().getString(R.string.app_name) + " " + app_ver + " \u00a9" + year + " Example Games");
        tv.setTypeface(activity.getTypeFace());
        return v;
    }

    public long getItemId(int position) {
        // Ids are positions, so they shift whenever rows are added above.
        return position;
    }
}

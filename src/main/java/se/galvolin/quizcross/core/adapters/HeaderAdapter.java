/*
 * Supplies the header rows for a sectioned list. Each header holds a title resource, a hidden
 * flag, a flag for showing a side button and an optional click listener, and headers are kept in
 * insertion order, so a header's index is its position here. Rows come from one section layout and
 * are reused through a ViewHolder tag. The hidden state can be changed later by index, and the
 * change shows the next time that row's view is built.
 */
package se.galvolin.quizcross.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.BaseFragmentActivity;

public class HeaderAdapter extends BaseAdapter {

    // Nested record type for saving headers
    private class HeaderInfo {

        public int titleResId;
        public boolean showButton;
        public boolean hidden;
        public View.OnClickListener clickListener;

        public HeaderInfo(int titleResId, boolean hidden, boolean showButton, View.OnClickListener clickListener) {
            this.titleResId = titleResId;
            this.hidden = hidden;
            this.showButton = showButton;
            this.clickListener=clickListener;

        }
    }

    // nested type to save views in each row
    private class ViewHolder {
        public TextView headerText;
        public View clearbutton;
        public ImageView clearbuttonimg;
    }

    // member fields
    private BaseFragmentActivity activity;
    /**
     * The index in this list is the header index used by setHeaderHidden and getView. The capacity
     * of 5 only sizes the backing array at the start.
     */
    private ArrayList<HeaderInfo> headers = new ArrayList<HeaderInfo>(5);

    public HeaderAdapter(BaseFragmentActivity holder) {
        this.activity = holder;
    }

    /**
     * Out-of-range indexes are ignored. No refresh happens here, so the change shows only when
     * getView next runs for that row. SeparatedListAdapter calls this just before it asks for the
     * header view.
     */
    public void setHeaderHidden(int headerIndex, boolean isHidden) {
        if (headerIndex < 0 || headerIndex >= headers.size()) {
            return;
        }
        headers.get(headerIndex).hidden = isHidden;

    }

    /**
     * Adds a header with no listener, so getView renders its button disabled.
     */
    public void addSection(int titleResId, boolean hidden, boolean showButton) {
        headers.add(new HeaderInfo(titleResId, hidden, showButton,null));
        notifyDataSetChanged();
    }
    
    public void addSection(int titleResId, boolean hidden, boolean showButton,View.OnClickListener clickListener) {
        headers.add(new HeaderInfo(titleResId, hidden, showButton,clickListener));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return headers.size();
    }

    @Override
    public Object getItem(int position) {
        return headers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every header reports id 0, so ids cannot tell headers apart.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }  

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder halder = null;
        // A row is inflated only when no recycled view is offered. A recycled view carries its
        // ViewHolder in its tag, so the findViewById lookups run once per view.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.list_section, parent, false);
            halder = new ViewHolder();
            halder.headerText = (TextView) v.findViewById(R.id.list_headertext);
            halder.clearbutton=v.findViewById(R.id.list_headerbutton);
            halder.clearbuttonimg=(ImageView) v.findViewById(R.id.list_headerbuttonimg);
            v.setTag(halder);
        } else {
            halder = (ViewHolder) v.getTag();
        }

        HeaderInfo item = headers.get(position);
        // A visible header gets its title text and the activity's typeface. The button is hidden
        // with INVISIBLE rather than GONE, so it keeps its space and the row layout stays the same
        // either way.
        if (!item.hidden) {
            v.setVisibility(View.VISIBLE);
            halder.headerText.setVisibility(View.VISIBLE);
            halder.headerText.setText(activity.getString(item.titleResId));
            halder.headerText.setTypeface(activity.getTypeFace());
            if(item.showButton){
                halder.clearbutton.setVisibility(View.VISIBLE);
                halder.clearbuttonimg.setVisibility(View.VISIBLE);
            }
            else{
                halder.clearbutton.setVisibility(View.INVISIBLE);
                halder.clearbuttonimg.setVisibility(View.INVISIBLE);
            }
        } else {
            // A hidden header collapses the row and all its children with GONE.
            v.setVisibility(View.GONE);
            halder.headerText.setVisibility(View.GONE);
            halder.clearbutton.setVisibility(View.GONE);
            halder.clearbuttonimg.setVisibility(View.GONE);
        }
        
        // The listener state is set on every bind because a recycled view may still carry an
        // earlier header's listener. With no listener, the button is disabled rather than having
        // its listener removed, so clicks do not reach it.
        if(item.clickListener!=null){
            halder.clearbutton.setOnClickListener(item.clickListener);
            halder.clearbutton.setEnabled(true);
        }
        else{
            halder.clearbutton.setEnabled(false);
        }
        
        return v;
    }
}

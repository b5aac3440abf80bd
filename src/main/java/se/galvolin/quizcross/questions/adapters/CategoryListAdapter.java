/*
 * Backs a list of quiz categories, inflating one row per category that shows its name and a check
 * image. The check image is visible only on the row whose position equals the chosen index. The
 * index starts at 0 and changes only through setChoosenCategory. getView reads the index only when
 * a row is drawn, so the list must be redrawn for the mark to move.
 */
package se.galvolin.quizcross.questions.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import se.galvolin.davinci.connector.domains.quizcross.QuizCandidateCategory;
import se.galvolin.quizcross.R;

public class CategoryListAdapter extends BaseAdapter {

	private final Activity context;
	private final List<QuizCandidateCategory> values;
	/**
	 * Position, not id, of the marked row; starting at 0 marks the first category before any
	 * choice is made.
	 */
	private int choosenCategory;

	public CategoryListAdapter(Activity context, List<QuizCandidateCategory> values) {
		this.context = context;
		this.values = values;
		this.choosenCategory = 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// reuse views
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.list_item_question_category, null);

			// configure view holder
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.categoryName = (TextView) rowView.findViewById(R.id.tv_list_item_question_category_text);
			viewHolder.checkBox = (ImageView) rowView.findViewById(R.id.iv_list_item_question_category_checkBox);
			rowView.setTag(viewHolder);
		}

		// fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();
		holder.categoryName.setText(values.get(position).getName());
		// Each bind sets visibility both ways, because a recycled row may still show the mark from
		// the position it held before.
		if(position == choosenCategory) {
			holder.checkBox.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the image's space, so text placement is the same on
			// marked and unmarked rows.
			holder.checkBox.setVisibility(View.INVISIBLE);
		}

		return rowView;
	}

	public int getChoosenCategory() {
		return choosenCategory;
	}

	public void setChoosenCategory(int pos) {
		this.choosenCategory = pos;
	}
	
	public List<QuizCandidateCategory> GetCategoryList() {
		return this.values;
	}

	static class ViewHolder {
		public TextView categoryName;
		public ImageView checkBox;
	}

	@Override
	public int getCount() {
		return values.size();
	}

	@Override
	public Object getItem(int position) {
		return values.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}

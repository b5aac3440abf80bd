/*
 * Card showing a question and an upper-cased header, both AutoResizeTextView children of the
 * inflated element_card layout, found by position rather than by id.
 */
package se.galvolin.quizcross.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Locale;

import se.galvolin.quizcross.R;
import se.galvolin.quizcross.util.Toolkit;

public class QuestionCard extends RelativeLayout {
	
	private final String tag = getClass().getSimpleName();
	private AutoResizeTextView header;
	private AutoResizeTextView autoResizeTextView;
	
	public QuestionCard(Context context, AttributeSet attrs) {
		super(context, attrs);

		setGravity(Gravity.CENTER_VERTICAL);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.element_card, this, true);
		
		// The layout's root is the first child; the header is the second child of its first
		// LinearLayout and the question is the holder's fifth child, so reordering element_card
		// breaks these lookups.
		RelativeLayout holder = (RelativeLayout)getChildAt(0);
		
		try {
			header = (AutoResizeTextView)((LinearLayout)holder.getChildAt(0)).getChildAt(1);
			autoResizeTextView = (AutoResizeTextView) holder.getChildAt(4);
		}
		catch (Exception e) {
			Toolkit.Logd(tag, "Failed to setup children in QuestionCard. Have you rearranged the layout?");
			e.printStackTrace();
		}
		
	}

	public void setQuestion(String text) {
		
		try {
			
         autoResizeTextView.setText(text);	
			
		} catch (NullPointerException e) {
			Toolkit.Logd(tag, "Failed to set question text in QuestionCard");
			e.printStackTrace();
		}		
	}
	
	public void setHeader(String text) {
		
		try {
			
			// Upper-cases with the default locale; a null text also throws NullPointerException,
			// which is logged.
			header.setText(text.toUpperCase(Locale.getDefault()));
			
		} catch (NullPointerException e) {
			Toolkit.Logd(tag, "Failed to set header in QuestionCard");
			e.printStackTrace();
		}
	}
}

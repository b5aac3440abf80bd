/*
 * Feeds a ViewPager one page per submitted entry, building each page fresh in instantiateItem from
 * the entry's first question. Answer 0 is shown as the correct one and answers 1 to 3 as wrong
 * ones, along with the category name and an approval badge. getItemPosition returns POSITION_NONE,
 * so notifyDataSetChanged makes the pager drop and rebuild every page, and list edits show up.
 * setPrimaryItem records the page currently in front for getCurrentView. The context must be a
 * BaseFragmentActivity, because each page is passed to its changeFonts.
 */
package se.galvolin.quizcross.questions.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import se.galvolin.davinci.connector.domains.quizcross.QuizEntryCandidate;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.util.Toolkit;

public class SubmittedQuestionsAdapter extends PagerAdapter {

	private String tag = "SubmittedQuestionsAdapter";
	private Context mContext;
	private LayoutInflater inflater;
	private List<QuizEntryCandidate> questions;
	private View mCurrentView;

	public SubmittedQuestionsAdapter(Context context, List<QuizEntryCandidate> qs) {
		super();
		inflater = LayoutInflater.from(context);
		mContext = context;
		questions = qs;
	}

	/**
	 * Requires the first question of each entry to hold at least four answers; fewer makes get(3)
	 * throw IndexOutOfBoundsException.
	 */
	@Override
	public Object instantiateItem(View v, int position) {
		Toolkit.Logd(tag, "instantiateItem: " + position);
		final View rootView = inflater.inflate(R.layout.item_pager_question, null);
		TextView questionText = (TextView) rootView.findViewById(R.id.tv_submit_questions_question);
		TextView answerCorrect = (TextView) rootView.findViewById(R.id.tv_submit_questions_correct_answer);
		TextView answerWrong1 = (TextView) rootView.findViewById(R.id.tv_submit_questions_wrong_answer_one);
		TextView answerWrong2 = (TextView) rootView.findViewById(R.id.tv_submit_questions_wrong_answer_two);
		TextView answerWrong3 = (TextView) rootView.findViewById(R.id.tv_submit_questions_wrong_answer_three);
		QuizEntryCandidate q = questions.get(position);
		Toolkit.Logd(tag, "Correct answer for question '" + q.getQuestions().get(0).getQuestion().getQuestion() + "' is '" + q.getQuestions().get(0).getQuestion().getAnswers().get(0) + "'");
		questionText.setText(q.getQuestions().get(0).getQuestion().getQuestion());
		answerCorrect.setText(q.getQuestions().get(0).getQuestion().getAnswers().get(0));
		answerWrong1.setText(q.getQuestions().get(0).getQuestion().getAnswers().get(1));
		answerWrong2.setText(q.getQuestions().get(0).getQuestion().getAnswers().get(2));
		answerWrong3.setText(q.getQuestions().get(0).getQuestion().getAnswers().get(3));
		// Each wrong-answer caption's text from the layout is used as a format pattern and filled
		// with its number, so a pattern such as "... %d" on the second card becomes "... 2".
		String text = ((TextView) rootView.findViewById(R.id.tw_submit_questions_wrong_answer_one_card_caption)).getText().toString();
		(((TextView) rootView.findViewById(R.id.tw_submit_questions_wrong_answer_one_card_caption)))
				.setText(String.format(text, 1));
		text = ((TextView) rootView.findViewById(R.id.tw_submit_questions_wrong_answer_two_card_caption)).getText().toString();
		(((TextView) rootView.findViewById(R.id.tw_submit_questions_wrong_answer_two_card_caption)))
				.setText(String.format(text, 2));
		text = ((TextView) rootView.findViewById(R.id.tw_submit_questions_wrong_answer_three_card_caption)).getText().toString();
		(((TextView) rootView.findViewById(R.id.tw_submit_questions_wrong_answer_three_card_caption)))
				.setText(String.format(text, 3));
		(((TextView) rootView.findViewById(R.id.tw_submit_questions_question_card_caption)))
				.setText(q.getQuizCategory().getName());
		((ViewPager) v).addView(rootView, 0);

		((BaseFragmentActivity) mContext).changeFonts((ViewGroup) rootView);

		// Only the APPROVE status shows the badge; every other status removes it from the layout
		// with GONE.
		if (q.getStatus() == QuizEntryCandidate.EventType.APPROVE) {
			rootView.findViewById(R.id.rl_badge_holder).setVisibility(View.VISIBLE);			
		}
		else {
			rootView.findViewById(R.id.rl_badge_holder).setVisibility(View.GONE);
		}

		return rootView;
	}

	@Override
	public int getItemPosition(Object object) {
		// No existing page keeps its place, so after notifyDataSetChanged every page is destroyed
		// and re-created from the current list.
		return POSITION_NONE;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		// The object is the root view that instantiateItem returned, so it can be removed from the
		// pager directly.
		View rootView = ((View) object);
		((ViewPager) container).removeView(rootView);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// Called by the pager as the front page settles; getCurrentView stays null until the first
		// call.
		setCurrentView((View) object);
	}

	@Override
	public int getCount() {
		return questions.size();
	}

	public View getCurrentView() {
		return mCurrentView;
	}

	public void setCurrentView(View mCurrentView) {
		this.mCurrentView = mCurrentView;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Works because instantiateItem returns the page view itself as the key object.
		return view.equals(object);
	}
	
	public QuizEntryCandidate getQuestion(int position) {
		return this.questions.get(position);
	}

}

/*
 * Walks a player through a wizard of stacked LinearLayout screens (question, correct answer, three
 * wrong answers, an optional category pick, then verify). The SubmitQuestionState field tracks the
 * current screen, and slide animations move between screens. At the end the texts go to
 * ApiWrapper, either as a new candidate or as an edit of an existing one. A sliding drawer sits
 * over a ViewPager of the player's earlier candidates, filtered to the current country, and offers
 * edit and delete for ones not approved. Separate category requests fill a debug log, the category
 * chooser list and a featured-category strip; a Timer drives the strip's auto-scroll, its ticks
 * run on the UI thread, and onScrollChanged reverses the direction. On each resume, reposts queued
 * in SharedSettings are resubmitted one at a time, and each success pops the stack and sends the
 * next one.
 */
package se.galvolin.quizcross.questions;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.QuizCategory;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.RequestCallback;
import se.galvolin.davinci.connector.domains.BannerCampaign;
import se.galvolin.davinci.connector.domains.quizcross.Question;
import se.galvolin.davinci.connector.domains.quizcross.QuizCandidateCategory;
import se.galvolin.davinci.connector.domains.quizcross.QuizCategoryList;
import se.galvolin.davinci.connector.domains.quizcross.QuizEntryCandidate;
import se.galvolin.davinci.connector.domains.quizcross.QuizEntryCandidateList;
import se.galvolin.davinci.connector.domains.quizcross.QuizSettings;
import se.galvolin.davinci.connector.requests.quizcross.RequestQuizListCandidateCategories;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.popups.IPopupListener;
import se.galvolin.quizcross.popups.objects.PopupDialogData;
import se.galvolin.quizcross.questions.adapters.CategoryListAdapter;
import se.galvolin.quizcross.questions.adapters.SubmittedQuestionsAdapter;
import se.galvolin.quizcross.settings.shared.SharedSettings;
import se.galvolin.quizcross.util.AnimationsPack;
import se.galvolin.quizcross.util.Toolkit;
import se.galvolin.quizcross.views.AutoScrollView;
import se.galvolin.quizcross.views.CirclePageIndicator;
import se.galvolin.quizcross.views.DisableViewPager;
import se.galvolin.quizcross.views.MultipleOrientationSlidingDrawer;

/**
* Activity that fetches info from the player about a question and then tries to submit it
**/
public class SubmitQuestionActivity extends BaseFragmentActivity implements IPopupListener, AutoScrollView.ScrollViewListener{

	private final static String tag = "SubmitQuestionActivity";

	/**
	 * Shared wrapper for submit, edit, delete and fetch calls. Its listener is set again on every
	 * resume, so results land in the callbacks registered in myOnResume.
	 */
	ApiWrapper api;
	private LinearLayout mainView;
	private LinearLayout writeQuestionView;
	private LinearLayout writeCorrectAnswerView;
	private LinearLayout writeWrongAnswersView;
	private LinearLayout choseCategoryView;
	private LinearLayout verifyView;

	/**
	 * Category of the question being written. A category id of -1 means none is picked yet;
	 * categoryDone refuses to advance on it, and startWritingTheQuestion uses it to decide whether
	 * the badge is shown.
	 */
	QuizCandidateCategory categoryChosen;
	/**
	 * True only when the flow began from a category with a real id. In that case the wrong-answers
	 * step skips the chooser and goes straight to verify, and back from verify returns to wrong
	 * answers. Editing always resets it to false.
	 */
	boolean categoryIsChosen;
	/**
	 * Texts are copied from the edit fields only when a step's next check passes. The verify view
	 * and the submit calls read these copies, not the fields.
	 */
	String question;
	String right;
	String wrong1;
	String wrong2;
	String wrong3;
	/**
	 * Filled in the same order as the views added to the featured strip, so the child index used
	 * in setupCategoryScrollView maps straight to the entry here.
	 */
	List<QuizCandidateCategory> featuredCategories = new ArrayList<QuizCandidateCategory>();

	/**
	 * The list handed to the pager adapter. It is cleared and refilled in place rather than
	 * replaced, and the adapter is notified afterwards.
	 */
	private ArrayList<QuizEntryCandidate> qs;
	private DisableViewPager mPager;
	private SubmittedQuestionsAdapter mAdapter;
	private CirclePageIndicator mIndicator;

	private AutoScrollView verticalScrollview;
	private LinearLayout verticalOuterLayout;
	/**
	 * Wrap point for downward auto-scroll: the measured strip height plus 50 px, set in
	 * getScrollMaxAmount.
	 */
	private int verticalScrollMax;
	/**
	 * Non-null while auto-scroll runs. startAutoScrolling does nothing but log while it is set,
	 * and stopAutoScrolling nulls it so scrolling can start again.
	 */
	private Timer scrollTimer = null;
	private TimerTask scrollerSchedule;
	/**
	 * Last position requested by moveScrollView; onScrollChanged treats a value of 0 or below as
	 * the top.
	 */
	private int scrollPos = 0;
	/**
	 * First delay and period of the scroll timer in milliseconds. One pixel per 30 ms is about 33
	 * px per second.
	 */
	private int scheduleDelay = 30;
	private int schedulePeriod = 30;
	/**
	 * Stays 0 until setupCategoryScrollView sets DIRECTION_DOWN; moveScrollView ignores any value
	 * other than the two constants.
	 */
	private int directionToScroll = 0;
	private static int DIRECTION_DOWN = 1;
	private static int DIRECTION_UP = 2;
	/**
	 * Set once the featured strip is filled. Only after that does myOnResume add its own layout
	 * listener to restart scrolling.
	 */
	private boolean featuredCategoriesSetup = false;
	/**
	 * Posts the delayed scroll starts; onDestroy removes every pending callback from it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Whether the edit/delete holder is up. It changes only when a slide animation ends, so a call
	 * asking for the same state before then still passes the check.
	 */
	private boolean visibleActionsHolder = false;
	/**
	 * Candidate being edited, or null for a new question. It decides between submit and
	 * submit-edit in verifyConfirm and onDialogResult, and clearQuestion resets it.
	 */
	QuizEntryCandidate editCandidate;

	/**
	 * Wizard screens in forward order. The current value picks the back action in onBackPressed
	 * and the screen restored in setupViews.
	 */
	enum SubmitQuestionState{
		MAIN,
		QUESTION,
		CORRECT_ANSWER,
		WRONG_ANSWERS,
		CATEGORY,
		VERIFY
	}

	/**
	 * Null until setupViews runs for the first time.
	 */
	SubmitQuestionState state;

	@Override
	protected void myOnCreate(Bundle icicle){
		super.myOnCreate(icicle);
		setContentView(R.layout.activity_write_question);

		// Starts with the "no category" marker, so categoryDone cannot pass until the chooser list
		// sets a real category.
		categoryChosen = new QuizCandidateCategory();
		categoryChosen.setCategoryId(-1);
		categoryIsChosen = false;

		// The keyboard is hidden on entry; each wizard step toggles or hides it explicitly.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		setupActionBarTitle();
		api = new ApiWrapper();
		// This request only logs each candidate category's name and main category. The chooser
		// list and the featured strip each send their own request.
		DaVinci.getExecutor().scheduleRequest(new RequestQuizListCandidateCategories(), new RequestCallback<QuizCategoryList>() {
			public void received(DomainRequest<QuizCategoryList> request, QuizCategoryList response){
				List<QuizCandidateCategory> list = response.getQuizCategory();
	            for(QuizCandidateCategory category : list){
	                Toolkit.Logd("Category", "name: " + category.getName() + " main: " + category.getMaincategory());
	            }
			}
		});


		// setupViews must come first, because it assigns choseCategoryView, which the
		// setupCategoryList callback reads.
		setupViews();
		setupCategoryList();

		// featured categories
		setupFeaturedCategoriesList();

		// The drawer starts open. Its listeners lock the pager while it is open: closing enables
		// paging and shows the actions for the current page, and opening disables paging and hides
		// them.
		MultipleOrientationSlidingDrawer drawer = (MultipleOrientationSlidingDrawer) findViewById(R.id.sd_drawer);
		drawer.animateOpen();
		drawer.open();
		drawer.setOnDrawerCloseListener(new MultipleOrientationSlidingDrawer.OnDrawerCloseListener() {

			@Override
			public void onDrawerClosed() {
				Toolkit.Logd("SubmitQuestionActivity", "Drawer closed");
				mPager.setPagingEnabled(true);
				showSubmitedQuestionsAction();
			}
		});
		drawer.setOnDrawerOpenListener(new MultipleOrientationSlidingDrawer.OnDrawerOpenListener() {

			@Override
			public void onDrawerOpened() {
				Toolkit.Logd("SubmitQuestionActivity", "Drawer opened");
				mPager.setPagingEnabled(false);
				makeActionButtonsOfSubmittedQuestionsVisible(false);
				makeSubmittedQuestionsAcceptedVisible(false);
			}
		});

		// Creates qs, mAdapter and mPager, which the drawer listeners and the fetch callbacks in
		// myOnResume use.
		setupSubmittedQuestions();
	}


	/**
	 * Changes the title in the actionbar from default to the one chosen here
	 */
	private void setupActionBarTitle(){
		ActionBar ab = getSupportActionBar();
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		ab.setDisplayHomeAsUpEnabled(true);

		// The built-in title is hidden and replaced by an inflated TextView so the title can use
		// the app typeface.
		TextView customView = (TextView) LayoutInflater.from(this).inflate(R.layout.ab_textview, null);
		customView.setText(getString(R.string.submit_questions_title));
		customView.setTypeface(getTypeFace());
		ab.setDisplayShowTitleEnabled(false);
		ab.setCustomView(customView);
		ab.setDisplayShowCustomEnabled(true);
	}

	@Override
	protected void myOnResume() {
		super.myOnResume();

		// On later resumes the strip already exists, so a one-shot layout listener measures it
		// again and starts scrolling after 200 ms, instead of the 700 ms used on first setup.
		if(featuredCategoriesSetup) {
			// Attache a observer to listen for when the layout (from xml) is laid out
			ViewTreeObserver vto = verticalOuterLayout.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {	
				@Override
				public void onGlobalLayout() {
					// remove itself
					verticalOuterLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					// get the height of the layout within the scroll view
					getScrollMaxAmount();  

					// delay the animations for a while to prevent stuttering animations
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							startAutoScrolling();
						}
					}, 200);
				}
			});
		}

		// Submit and edit successes, a failed resubmit and the last successful resubmit all
		// request a fresh candidate list. That result comes back in onFetchSucceeded, which
		// refills the pager.
		api.setNewsProviderListener(new ApiWrapper.ApiWrapperListener(){
			public void onSubmitSucceeded() {
				api.requestCandidateList();
			}
			public void onSubmitFailed() {
			}
			public void onFetchSucceeded() {
				// Both placeholders are hidden first; only the no-questions placeholder is shown
				// again, on the empty branches.
				findViewById(R.id.rl_view_submitted_questions_downloading).setVisibility(View.GONE);
				findViewById(R.id.rl_view_submitted_questions_no_questions_submitted).setVisibility(View.GONE);

				QuizEntryCandidateList candidateList = api.getCandidateList();
				// A null list leaves the pager untouched. A null or empty candidates list, or no
				// candidate for the player's country, shows the empty placeholder and hides the
				// actions.
				if(candidateList != null){
					if(candidateList.getCandidates() != null){
						// qs is cleared only once the candidates list is known to be non-null, so
						// a null list keeps the old pages.
						qs.clear();
						if(candidateList.getCandidates().size() > 0){
							findViewById(R.id.pagerForQuestions).setVisibility(View.VISIBLE);
							Toolkit.Logd(tag, "Country: " + SharedSettings.getLanguage(SubmitQuestionActivity.this).getCountryCode());
							for(int i = 0 ; i < candidateList.getCandidates().size() ; i++){
								QuizEntryCandidate q = candidateList.getCandidates().get(i);
								Toolkit.Logd(tag, "Candidate # " + i + " with " + q.getId() + " and language " + q.getLanguage());
								// Keeps only candidates whose country equals the country code of
								// the player's language setting; for example, 5 candidates with 2
								// matching leave 2 pages. getCountry is called without a null
								// check, so every candidate is expected to carry a country.
								if(q.getCountry().equals(SharedSettings.getLanguage(SubmitQuestionActivity.this).getCountryCode())){
									qs.add(q);
								}
							}

							if(qs.size() > 0){
								updateCandidateList();
								showSubmitedQuestionsAction();
							}else{
								Toolkit.Logd(tag, "got no questions(1)...");
								makeActionButtonsOfSubmittedQuestionsVisible(false);
								makeSubmittedQuestionsAcceptedVisible(false);
								findViewById(R.id.rl_view_submitted_questions_no_questions_submitted).setVisibility(View.VISIBLE);
							}
						}else{
							Toolkit.Logd(tag, "got no questions(1)...");
							makeActionButtonsOfSubmittedQuestionsVisible(false);
							makeSubmittedQuestionsAcceptedVisible(false);
							findViewById(R.id.rl_view_submitted_questions_no_questions_submitted).setVisibility(View.VISIBLE);
						}
					}else{
						Toolkit.Logd(tag, "got no questions(2)...");
						makeActionButtonsOfSubmittedQuestionsVisible(false);
						makeSubmittedQuestionsAcceptedVisible(false);
						findViewById(R.id.rl_view_submitted_questions_no_questions_submitted).setVisibility(View.VISIBLE);
					}
				}	
			}
			public void onFetchFailed() {
			}
			public void onEditSucceeded() {
				api.requestCandidateList();
			}
			public void onEditFailed() {
			}

			@Override
			public void onReSubmitSucceeded() {
				// Reposts form a per-user stack in SharedSettings. After a success the top entry
				// is popped and the new top (index count - 1) is sent, so the chain runs through
				// this callback until the count is 0. For example, 3 queued posts give three
				// submits and then one list refresh.
				if(DaVinci.getUser() != null){
					//pop the post that was just submitted
					SharedSettings.popQuestionPost(SubmitQuestionActivity.this, DaVinci.getUser().getUserId());
					//try submitting the last one in the stack
					int numPosts = SharedSettings.getNumQuestionPosts(SubmitQuestionActivity.this, DaVinci.getUser().getUserId());
					if(numPosts != 0){
						// A null entry ends the chain without a list refresh.
						QuestionRepostData data = SharedSettings.peekQuestionPost(SubmitQuestionActivity.this, DaVinci.getUser().getUserId(), numPosts - 1);
						if(data != null){
							api.submitQuestionCandidate(SubmitQuestionActivity.this, data);			
						}
					}else{
						Toolkit.Logd("QuestionRepost", "Nothing more to post");
						api.requestCandidateList();
					}
				}
			}
			@Override
			public void onReSubmitFailed() {
				// Nothing is popped here, so the same entry is the top again and is retried on the
				// next resume.
				Toolkit.Logd("QuestionRepost", "Repost failed");
				api.requestCandidateList();				
			}});

		//get the candidate list to show the question the player submitted
		api.requestCandidateList();

		// changeFonts is given the parent of the root layout, so the whole content tree is passed.
		changeFonts((ViewGroup)((RelativeLayout) findViewById(R.id.rl_root_layout)).getParent());

		//check if there are any unsuccessful submits and try them again
		if(DaVinci.getUser() != null){
			// Starts the repost chain with the top of the stack (index numPosts - 1);
			// onReSubmitSucceeded carries it on. Without a logged-in user no repost is tried.
			int numPosts = SharedSettings.getNumQuestionPosts(this, DaVinci.getUser().getUserId());
			if(numPosts != 0){
				QuestionRepostData data = SharedSettings.peekQuestionPost(this, DaVinci.getUser().getUserId(), numPosts - 1);
				if(data != null){
					api.submitQuestionCandidate(this, data);			
				}
			}else{
				Toolkit.Logd("QuestionRepost", "Nothing to post");
			}
		}
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	/**
	 * Setup the viewpager that holds all the submitted questions.
	 */
	private void setupSubmittedQuestions(){
		qs = new ArrayList<QuizEntryCandidate>();
		mAdapter = new SubmittedQuestionsAdapter(SubmitQuestionActivity.this, qs);
		mPager = (DisableViewPager)findViewById(R.id.pagerForQuestions);
		// Paging starts disabled because the drawer starts open; onDrawerClosed turns it on.
		mPager.setPagingEnabled(false);
		mPager.setAdapter(mAdapter);

		mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
		// Page changes are watched through the indicator's listener. Each selection works out
		// again which actions the new page shows.
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
			}

			public void onPageScrollStateChanged(int position) {

			}

			public void onPageSelected(int position){
				Toolkit.Logd("SubmitQuestionActivity", "onPageSelected: " + position);
				showSubmitedQuestionsAction();
			}
		});
		// Radius 5 dp and stroke 1 dp are converted to pixels for the current screen density.
		mIndicator.setRadius(Toolkit.dpToPixels(5f, getResources()));
		mIndicator.setFillColor(Color
				.parseColor("#FFFFFF"));
		mIndicator.setStrokeWidth(Toolkit.dpToPixels(1f, getResources()));

		((Button)findViewById(R.id.btn_view_questions_edit)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Pager child views serve as the "has pages" check. Edit is offered only for a
				// candidate that is not approved and has a real id (not -1), and it opens the
				// wizard prefilled under the candidate's own category.
				if(mPager.getChildCount() > 0){
					int item = mPager.getCurrentItem();
					QuizEntryCandidate candidate = ((SubmittedQuestionsAdapter)mPager.getAdapter()).getQuestion(item);
					if(candidate != null){
						if(candidate.getStatus() != QuizEntryCandidate.EventType.APPROVE){
							if(candidate.getId() != -1){
								startWritingTheQuestion(candidate.getQuizCategory(),candidate);
							}
						}
					}
				}
			}
		});

		((Button)findViewById(R.id.btn_view_questions_delete)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {						
				if(mPager.getChildCount() > 0){
					int item = mPager.getCurrentItem();
					QuizEntryCandidate candidate = ((SubmittedQuestionsAdapter)mPager.getAdapter()).getQuestion(item);
					if(candidate != null){
						if(candidate.getStatus() != QuizEntryCandidate.EventType.APPROVE){
							// Deletion first asks for confirmation in popup 35; the removal itself
							// happens in deleteQuestion when onDialogResult gets result 0.
							PopupDialogData dialogData = new PopupDialogData(35, SubmitQuestionActivity.this);
							getPopupHandler().addPopup(dialogData);
						}
					}
				}
			}
		});

		// First candidate list request; myOnResume sends another one.
		api.requestCandidateList();
	}

	/**
	 * Reads the current page again after the delete popup is confirmed, repeats the approval and
	 * id checks, and passes the page index, not the candidate id, to the api.
	 */
	private void deleteQuestion(){
		if(mPager.getChildCount() > 0){
			int item = mPager.getCurrentItem();
			QuizEntryCandidate candidate = ((SubmittedQuestionsAdapter)mPager.getAdapter()).getQuestion(item);
			if(candidate != null){
				if(candidate.getStatus() != QuizEntryCandidate.EventType.APPROVE){
					if(candidate.getId() != -1)
						api.deleteQuestionCandidate(item);
				}
			}
		}
	}

	private void showSubmitedQuestionsAction(){
		// Does nothing while the drawer is open, so the buttons stay hidden beneath it. Otherwise
		// approved candidates hide edit/delete and all other statuses show them.
		if(!((MultipleOrientationSlidingDrawer) findViewById(R.id.sd_drawer)).isOpened()) {
			if(mPager.getChildCount() > 0){
				int item = mPager.getCurrentItem();
				QuizEntryCandidate candidate = ((SubmittedQuestionsAdapter)mPager.getAdapter()).getQuestion(item);
				mPager.setEnabled(true);
				if(candidate != null){
					Toolkit.Logd(tag, "candidate.getStatus(): " + candidate.getStatus().toString());
					if(candidate.getStatus() == QuizEntryCandidate.EventType.APPROVE) {
						makeSubmittedQuestionsAcceptedVisible(true);
						makeActionButtonsOfSubmittedQuestionsVisible(false);
					}else{
						makeSubmittedQuestionsAcceptedVisible(false);
						makeActionButtonsOfSubmittedQuestionsVisible(true);
					}
				}
			}
		}
	}

	private void makeActionButtonsOfSubmittedQuestionsVisible(boolean visible) {
		// Animates only when the requested state differs from visibleActionsHolder. Showing makes
		// the holder visible before the slide up; hiding makes it invisible only when the slide
		// down ends, so it stays drawn while it moves.
		final RelativeLayout buttonsHolder = (RelativeLayout) findViewById(R.id.rl_view_submitted_questions_buttons_holder);
		if(visibleActionsHolder != visible)
		{
			if(visible) {
				buttonsHolder.setVisibility(View.VISIBLE);
				Toolkit.Logd(tag, "start animation to move up the action buttons");
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_view_up);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation) {
						visibleActionsHolder = true;
					}

					@Override
					public void onAnimationStart(Animation animation) {}
				});
				buttonsHolder.startAnimation(anim);
			} else {
				// Cancels a slide-up that may still be running before starting the slide down.
				buttonsHolder.clearAnimation();
				Toolkit.Logd(tag, "start animation to move down the action buttons");
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_view_down);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation) {
						visibleActionsHolder = false;
						buttonsHolder.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationStart(Animation animation) {}
				});
				buttonsHolder.startAnimation(anim);
			}
		}
	}

	private void makeSubmittedQuestionsAcceptedVisible(boolean visible){
	}

	private void updateCandidateList(){
		Toolkit.Logd(tag, "updating list");
		Toolkit.Logd(tag, "set adapter");
		// Each candidate is expected to hold at least one question, since get(0) is read here
		// without a check.
		for(QuizEntryCandidate candidate : qs){
			Toolkit.Logd(tag, (candidate.getQuestions()).get(0).getQuestion().getQuestion());
		}
		// The child count is taken before notifying, so a shrink can be detected. When the count
		// drops but stays above zero, the pager jumps to the index equal to the new count; for
		// example, 3 children becoming 2 selects item 2.
		int children = mPager.getChildCount();
		mIndicator.notifyDataSetChanged();
		mAdapter.notifyDataSetChanged();
		mPager.refreshDrawableState();
		if(mPager.getChildCount() < children && mPager.getChildCount()>0){
			//removed item
			mPager.setCurrentItem(mPager.getChildCount());
		}
		changeFonts((ViewGroup)((RelativeLayout) findViewById(R.id.rl_root_layout)).getParent());
	}

	/**
	 * Fetches the candidate categories and adds the ones listed in the
	 * "featuredCategories" banner campaign to the featured categories list
	 */
	private void setupFeaturedCategoriesList() {
		DaVinci.getExecutor().scheduleRequest( new RequestQuizListCandidateCategories(), new RequestCallback<QuizCategoryList>(){
			public void received(DomainRequest<QuizCategoryList> request, QuizCategoryList response){
				Toolkit.Logd("FeaturedQuestions", "got response!");
				if(response != null){
					Toolkit.Logd("FeaturedQuestions", "response not null");
					if(response.getQuizCategory() != null){
						Toolkit.Logd("FeaturedQuestions", "categories not null");
						// found featuredCategories campaign
						boolean featuredCategoriesFound = false;
						// list for featured categories found in the banner campaign item
						final List<Integer> featuredCategoriesInteger = new ArrayList<Integer>();

						// Featured ids come from every banner campaign named featuredCategories,
						// whose foreign key is a comma-separated id list such as "3,7,12".
						// Integer.parseInt throws on any piece that is not a plain number,
						// including one with spaces.
						QuizSettings settings = (QuizSettings) DaVinci.getServerSettings();
						for(BannerCampaign campaign : settings.getBannerCampaigns()){
							if(campaign.getName().equals("featuredCategories")) {
								Toolkit.Logd("FeaturedQuestions", "found featuredCategories");
								List<String> list = new ArrayList<String>(Arrays.asList(campaign.getForeignKey().split(",")));
								for(String str : list){
									featuredCategoriesInteger.add(Integer.parseInt(str));
								}
								featuredCategoriesFound = true;
							}
						}

						// make sure we found the data needed to act on
						if(featuredCategoriesFound) {
							LinearLayout holder = (LinearLayout) findViewById(R.id.ll_outer_category_holder);

							// Loops in response order, not id order, so the strip follows the
							// server's category order. The break stops a category being added
							// twice when its id is listed twice.
							for(QuizCandidateCategory category : response.getQuizCategory()) {
								for(Integer id : featuredCategoriesInteger){
									if(id == category.getCategoryId()) {
										View item = View.inflate(SubmitQuestionActivity.this, R.layout.list_item_category, null);
										Toolkit.Logd("FeaturedQuestions", "Added: " + category.getName());
										// Appended in step with holder.addView, which the click
										// handlers in setupCategoryScrollView rely on.
										featuredCategories.add(category);
										QuizCategory quizCat = QuizCategory.getById(category.getMaincategory());
										ImageView img = (ImageView)item.findViewById(R.id.img_category_image);
										img.setImageResource(getCategoryLargeGraphicsId(quizCat));
										TextView txt = (TextView)item.findViewById(R.id.tv_category_text);
										txt.setText(category.getName());
										LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
										item.setLayoutParams(params);
										item.requestLayout();
										holder.addView(item);
										break;
									}
								}
							}

							// Reached only when the campaign was found. Otherwise the loading
							// indicator stays, and myOnResume never restarts scrolling.
							featuredCategoriesSetup = true;
							setupCategoryScrollView();
							changeFonts(holder);
						}
					}

				}
			}
		});
	}

	/**
	 * Setup the vertical scrollview with the featured categories list
	 */
	private void setupCategoryScrollView() {
		// Shows the strip in place of the loading indicator, starts it moving downward and
		// registers this activity to receive its scroll changes.
		verticalScrollview = (AutoScrollView)findViewById(R.id.sv_category_holder);
		verticalOuterLayout = (LinearLayout)findViewById(R.id.ll_outer_category_holder);

		// make the scroll view and its outer layout visible
		findViewById(R.id.pb_loading_categories).setVisibility(View.GONE);
		verticalOuterLayout.setVisibility(View.VISIBLE);

		// set the direction of the scrolling
		directionToScroll = DIRECTION_DOWN;
		// set class as the scroll listener
		verticalScrollview.setScrollViewListener(this);	

		// Attache a observer to listen for when the layout (from xml) is laid out
		ViewTreeObserver vto = verticalOuterLayout.getViewTreeObserver();

		// Measuring has to wait for layout, since the measured height is 0 before then. The
		// listener removes itself so it runs once, and scrolling starts 700 ms later.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {	
			@Override
			public void onGlobalLayout() {
				Log.d(tag, "at onGlobalLayout");
				// remove itself
				verticalOuterLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// get the height of the layout within the scroll view
				getScrollMaxAmount();  

				// delay the animations for a while to prevent stuttering animations
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startAutoScrolling();
					}
				}, 700);
			}
		});

		// Each child gets a click that opens the wizard with the featuredCategories entry at the
		// same index. The index is copied to a final local for the inner class.
		for(int i=0; i<verticalOuterLayout.getChildCount(); i++){
			final int index = i; 		
			View view = verticalOuterLayout.getChildAt(i);
			view.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					startWritingTheQuestion(featuredCategories.get(index), null);
				}
			});
		}
	}

	/**
	 * Finds the screen views on first start, otherwise shows the view of the current state
	 */
	private void setupViews() {
		// On the first call the view fields are looked up and the state is set to MAIN. With a
		// state already set, the screen for that state is made visible instead, and the keyboard
		// is shown for the text-entry steps.
		if(state == null){
			// new activity
			mainView = (LinearLayout) findViewById(R.id.ll_submit_question_test_main);
			writeQuestionView = (LinearLayout) findViewById(R.id.ll_submit_question_write_question_view);
			writeCorrectAnswerView = (LinearLayout) findViewById(R.id.ll_submit_question_write_right_answer_view);
			writeWrongAnswersView = (LinearLayout) findViewById(R.id.ll_submit_question_write_wrong_answers_view);
			choseCategoryView = (LinearLayout) findViewById(R.id.ll_submit_question_category_view);
			verifyView = (LinearLayout) findViewById(R.id.ll_submit_question_verify_view);

			state = SubmitQuestionState.MAIN;
		}else{
			// activity restart, we need to go to right state
			switch(state){
			case MAIN:
				break;
			case QUESTION:
				mainView.setVisibility(View.GONE);
				writeQuestionView.setVisibility(View.VISIBLE);
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				break;
			case CORRECT_ANSWER:
				mainView.setVisibility(View.GONE);
				writeCorrectAnswerView.setVisibility(View.VISIBLE);
				InputMethodManager imm2 = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm2.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				break;
			case WRONG_ANSWERS:
				mainView.setVisibility(View.GONE);
				writeWrongAnswersView.setVisibility(View.VISIBLE);
				InputMethodManager imm3 = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm3.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				break;
			case CATEGORY:
				mainView.setVisibility(View.GONE);
				choseCategoryView.setVisibility(View.VISIBLE);
				break;
			case VERIFY:
				mainView.setVisibility(View.GONE);
				verifyView.setVisibility(View.VISIBLE);
				break;
			default:
				break;	
			}
		}

		// Add text to the main view
		TextView newQuestionCaption = (TextView)findViewById(R.id.tw_submit_questions_new_question_card_caption);

		// The same format string gives each wrong-answer caption its number 1, 2 or 3.
		TextView wrongAnswerOneCaption = (TextView)writeWrongAnswersView.findViewById(R.id.tw_submit_questions_wrong_answer_one_card_caption);
		wrongAnswerOneCaption.setText(String.format(getResources().getString(R.string.submit_questions_card_caption_answer_wrong), 1));
		TextView wrongAnswerTwoCaption = (TextView)writeWrongAnswersView.findViewById(R.id.tw_submit_questions_wrong_answer_two_card_caption);
		wrongAnswerTwoCaption.setText(String.format(getResources().getString(R.string.submit_questions_card_caption_answer_wrong), 2));
		TextView wrongAnswerThreeCaption = (TextView)writeWrongAnswersView.findViewById(R.id.tw_submit_questions_wrong_answer_three_card_caption);
		wrongAnswerThreeCaption.setText(String.format(getResources().getString(R.string.submit_questions_card_caption_answer_wrong), 3));

		// set the web link text and open the link when clicked
		String webLinkText = (String) ((TextView)mainView.findViewById(R.id.tv_submit_questions_web_link)).getText();
		((TextView)mainView.findViewById(R.id.tv_submit_questions_web_link)).setText(String.format(webLinkText, "www.trivia.example/writequestions"));
		((TextView)mainView.findViewById(R.id.tv_submit_questions_web_link)).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.trivia.example/writequestions"));
				startActivity(myIntent);				
			}
		});

		// Setup edit texts and buttons
		setupEditTexts();
		setupButtons();        
	}

	private void setupCategoryList() {
		DaVinci.getExecutor().scheduleRequest( new RequestQuizListCandidateCategories(), new RequestCallback<QuizCategoryList>(){
			public void received(DomainRequest<QuizCategoryList> request, QuizCategoryList response){
				if(response != null){
					if(response.getQuizCategory() != null){
						// Filled asynchronously. A row click marks the row chosen in the adapter
						// and stores its category, which lets categoryDone advance.
						final ListView listview = (ListView) choseCategoryView.findViewById(R.id.lv_submit_question_category_list);
						listview.setAdapter(new CategoryListAdapter(SubmitQuestionActivity.this, response.getQuizCategory()));

						listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
							{
								// When choosing a category, the selection is shown and the category is saved
								((CategoryListAdapter) listview.getAdapter()).setChoosenCategory(position);
								categoryChosen = (QuizCandidateCategory)parent.getItemAtPosition(position);
								((CategoryListAdapter) listview.getAdapter()).notifyDataSetChanged();				
							}

						});
					}
				}
			}
		});
	}

	/**
	 * Starts the question submit process by switching the view to the "write question" view
	 * and setting the screen of the category that was chosen
	 * If we run this as part of updating a question, we have a QuizEntryCandidate with the question data
	 * @param catChosen The category chosen by the player in the selection screen
	 * @param editCandidate Is a QuizEntryCandidate object if we are editing a question
	 */
	private void startWritingTheQuestion(QuizCandidateCategory catChosen, QuizEntryCandidate editCandidate){
		Toolkit.Logd(tag, "startWritingTheQuestion");

		// update necessary views and variables
		writeQuestionView.setVisibility(View.VISIBLE);
		writeCorrectAnswerView.setVisibility(View.GONE);
		writeWrongAnswersView.setVisibility(View.GONE);

		// Overwritten even with the -1 marker, so a fresh question drops any earlier pick.
		// updateCategoryView then highlights the matching row, or row 0 if none matches.
		categoryChosen = catChosen;
		updateCategoryView();

		// update the category badge and name if a category was chosen
		if(catChosen.getCategoryId()==-1){
			categoryIsChosen = false;
		}else{
			categoryIsChosen = true;
			// sets the category badge by saving the main category this category has
			// and also sets the category name text
			QuizCategory quizCat = QuizCategory.getById(categoryChosen.getMaincategory());
			ImageView img = (ImageView)writeQuestionView.findViewById(R.id.img_category);
			img.setImageResource(getCategorySmallGraphicsId(quizCat));
			TextView txt = (TextView)writeQuestionView.findViewById(R.id.tv_category_name);
			txt.setText(catChosen.getName());
		}

		// depending on if we have a QuizEntryCandidate object with question data, we either setup 
		// the question to be updated and shown to the player or we start the process of making a new one
		if(editCandidate == null){
			//new question
			this.editCandidate = null;
			slideOutViewLeft(mainView);
			slideInViewRight(writeQuestionView);
			state = SubmitQuestionState.QUESTION;
			if(categoryIsChosen){
				writeQuestionView.findViewById(R.id.rl_badge_holder).setVisibility(View.VISIBLE);
			}else{
				writeQuestionView.findViewById(R.id.rl_badge_holder).setVisibility(View.GONE);
			}
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		}else{
			//editing question
			this.editCandidate = editCandidate;
			categoryIsChosen = false;
			writeQuestionView.findViewById(R.id.rl_badge_holder).setVisibility(View.GONE);
			setupQuestion(editCandidate);
			slideOutViewLeft(mainView);
			slideInViewRight(writeQuestionView);
			state = SubmitQuestionState.QUESTION;
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		}

		// Auto focus write question text field
		final EditText editText = (EditText)writeQuestionView.findViewById(R.id.et_submit_questions_question);
		editText.requestFocus();

	}

	/**
	 * Pressed back on Write your question screen
	 */
	private void goBackFromWriteQuestion(){
		// Clears every field and editCandidate, so leaving the first step abandons an edit as
		// well.
		Toolkit.Logd(tag, "goBackFromWriteQuestion - " + state);
		slideInViewLeft(mainView);
		slideOutViewRight(writeQuestionView);
		state = SubmitQuestionState.MAIN;
		clearQuestion();
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
	}

	/**
	 * Pressed next on write question screen
	 */
	private void goToWriteRightAnswer(){
		Toolkit.Logd(tag, "goToWriteRightAnswer - " + state);
		// Advances only when the question has at least 6 characters; for example, "Why?" (4) stays
		// put. The text is copied only when the step advances.
		if(((EditText)writeQuestionView.findViewById(R.id.et_submit_questions_question)).getText().length() >= 6){
			slideOutViewLeft(writeQuestionView);
			slideInViewRight(writeCorrectAnswerView);
			state = SubmitQuestionState.CORRECT_ANSWER;
			question = ((EditText)writeQuestionView.findViewById(R.id.et_submit_questions_question)).getText().toString();
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		}
	}

	/**
	 * Pressed back on write right answer screen
	 */
	private void goBackFromWriteRightAnswer(){
		Toolkit.Logd(tag, "goBackFromWriteRightAnswer - " + state);
		slideInViewLeft(writeQuestionView);
		slideOutViewRight(writeCorrectAnswerView);
		state = SubmitQuestionState.QUESTION;
		if(categoryIsChosen){
			writeQuestionView.findViewById(R.id.rl_badge_holder).setVisibility(View.VISIBLE);
		}else{
			writeQuestionView.findViewById(R.id.rl_badge_holder).setVisibility(View.GONE);
		}
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}

	/**
	 * Pressed cancel on write right answer screen
	 */
	private void cancelWriteRightAnswer(){
		// Unlike back, cancel skips straight to the main screen and discards all input.
		Toolkit.Logd(tag, "cancelWriteRightAnswer - " + state);
		slideInViewLeft(mainView);
		slideOutViewRight(writeCorrectAnswerView);
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
		clearQuestion();
		state = SubmitQuestionState.MAIN;
	}

	/**
	 * Pressed next on write right answer screen
	 */
	private void goToWriteWrongAnswers(){
		Toolkit.Logd(tag, "goToWriteWrongAnswers - " + state);
		// Any non-empty correct answer is accepted.
		if(((EditText)writeCorrectAnswerView.findViewById(R.id.et_submit_questions_right_answer)).getText().length() > 0){
			slideOutViewLeft(writeCorrectAnswerView);
			slideInViewRight(writeWrongAnswersView);
			state = SubmitQuestionState.WRONG_ANSWERS;
			right = ((EditText)writeCorrectAnswerView.findViewById(R.id.et_submit_questions_right_answer)).getText().toString();	
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		}
	}

	/**
	 * Pressed back on write wrong answers screen
	 */

	private void goBackFromWriteWrongAnswers(){
		Toolkit.Logd(tag, "goBackFromWriteWrongAnswers - " + state);
		slideInViewLeft(writeCorrectAnswerView);
		slideOutViewRight(writeWrongAnswersView);
		state = SubmitQuestionState.CORRECT_ANSWER;
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}

	/**
	 * Pressed cancel on write wrong answers screen
	 */
	private void cancelWriteWrongAnswers(){
		Toolkit.Logd(tag, "cancelWriteWrongAnswers - " + state);
		slideInViewLeft(mainView);
		slideOutViewRight(writeWrongAnswersView);
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
		clearQuestion();
		state = SubmitQuestionState.MAIN;
	}

	/**
	 * Pressed next on the write wrong answers screen
	 * Goes to the verify screen if a category is already chosen, otherwise to the choose category screen
	 */
	private void goToChooseCategory(){
		Toolkit.Logd(tag, "goToChooseCategory - " + state);
		// All three wrong answers must be non-empty. categoryIsChosen then decides whether verify
		// comes next directly or the chooser comes first.
		if(((EditText)writeWrongAnswersView.findViewById(R.id.et_submit_questions_wrong_answer_one)).getText().length() > 0 &&
				((EditText)writeWrongAnswersView.findViewById(R.id.et_submit_questions_wrong_answer_two)).getText().length() > 0 &&
				((EditText)writeWrongAnswersView.findViewById(R.id.et_submit_questions_wrong_answer_three)).getText().length() > 0){
			wrong1 = ((EditText)writeWrongAnswersView.findViewById(R.id.et_submit_questions_wrong_answer_one)).getText().toString();	
			wrong2 =  ((EditText)writeWrongAnswersView.findViewById(R.id.et_submit_questions_wrong_answer_two)).getText().toString();
			wrong3 =  ((EditText)writeWrongAnswersView.findViewById(R.id.et_submit_questions_wrong_answer_three)).getText().toString();
			if(categoryIsChosen){
				slideOutViewLeft(writeWrongAnswersView);
				slideInViewRight(verifyView);
				state = SubmitQuestionState.VERIFY;
				updateVerifyView();
			}else{
				slideOutViewLeft(writeWrongAnswersView);
				slideInViewRight(choseCategoryView);
				state = SubmitQuestionState.CATEGORY;
			}
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
		}

		((Button)findViewById(R.id.btn_submit_question_category_done)).getBackground().setColorFilter(getResources().getColor(R.color.greenbutton), PorterDuff.Mode.MULTIPLY);
		((Button)findViewById(R.id.btn_submit_question_category_done)).setTextColor(getResources().getColor(R.color.white));
		((Button)findViewById(R.id.btn_submit_question_category_done)).invalidate();
	}

	/**
	 * Pressed back in choose category screen
	 */
	private void goBackFromChooseCategory(){
		Toolkit.Logd(tag, "goBackFromChooseCategory - " + state);
		slideInViewLeft(writeWrongAnswersView);
		slideOutViewRight(choseCategoryView);
		state = SubmitQuestionState.WRONG_ANSWERS;
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}

	/**
	 * Pressed done in choose category screen
	 */
	private void categoryDone(){
		Toolkit.Logd(tag, "categoryDone - " + state);
		// The -1 marker blocks the step until a row in the chooser list is clicked.
		if(categoryChosen.getCategoryId() != -1){
			slideOutViewLeft(choseCategoryView);
			slideInViewRight(verifyView);
			updateVerifyView();
			state = SubmitQuestionState.VERIFY;
		}

	}

	/**
	 * Pressed back on verify screen
	 */
	private void goBackFromVerifyingQuestion(){
		Toolkit.Logd(tag, "goBackFromVerifyingQuestion - " + state);
		// Mirrors the forward routing in goToChooseCategory, so back returns to whichever screen
		// came before verify.
		if(categoryIsChosen){
			slideInViewLeft(writeWrongAnswersView);
			slideOutViewRight(verifyView);
			state = SubmitQuestionState.WRONG_ANSWERS;
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		}else{
			slideInViewLeft(choseCategoryView);
			slideOutViewRight(verifyView);
			state = SubmitQuestionState.CATEGORY;
		}
	}

	/**
	 * Pressed to commit to the question submit
	 */
	private void verifyConfirm(){
		Toolkit.Logd(tag, "verifyConfirm - " + state);
		// Submits only for a logged-in user who has accepted the question agreement. Otherwise
		// popup 24 is shown, and onDialogResult submits the captured texts once it is accepted. A
		// new question also sends the player's language setting; an edit sends the candidate
		// instead.
		if(DaVinci.getUser() != null && SharedSettings.getQuestionAgreementAccepted(this, DaVinci.getUser().getUserId())){
			if(editCandidate == null){
				api.submitQuestionCandidate(this, categoryChosen.getCategoryId(), SharedSettings.getLanguage(this), right, wrong1, wrong2, wrong3, question);	
			}else{
				api.submitEditQuestionCandidate(categoryChosen.getCategoryId(), right, wrong1, wrong2, wrong3, question, editCandidate);			
			}
			slideOutViewLeft(verifyView);
			slideInViewRight(mainView);
			state = SubmitQuestionState.MAIN;
			clearQuestion();
		}else{
			// the terms popup has to be accepted first
			PopupDialogData dialogData = new PopupDialogData(24, this);
			getPopupHandler().addPopup(dialogData);
		}
	}

	/**
	 * Remove the question and answer texts
	 */
	void clearQuestion(){
		((EditText)writeQuestionView.findViewById(R.id.et_submit_questions_question)).setText("");
		((EditText)writeCorrectAnswerView.findViewById(R.id.et_submit_questions_right_answer)).setText("");
		((EditText)writeWrongAnswersView.findViewById(R.id.et_submit_questions_wrong_answer_one)).setText("");
		((EditText)writeWrongAnswersView.findViewById(R.id.et_submit_questions_wrong_answer_two)).setText("");
		((EditText)writeWrongAnswersView.findViewById(R.id.et_submit_questions_wrong_answer_three)).setText("");

		// The captured strings and categoryChosen are left as they are; they are overwritten on
		// the next pass through the steps.
		editCandidate = null;

	}

	/**
	 * Update the verify view with the input data from the player
	 * By first setting the colors of the buttons on the view
	 * Then replacing texts
	 */
	void updateVerifyView(){

		((Button)findViewById(R.id.btn_submit_question_verify_confirm)).getBackground().setColorFilter(getResources().getColor(R.color.greenbutton), PorterDuff.Mode.MULTIPLY);
		((Button)findViewById(R.id.btn_submit_question_verify_confirm)).setTextColor(getResources().getColor(R.color.white));
		((Button)findViewById(R.id.btn_submit_question_verify_confirm)).invalidate();
		((TextView)verifyView.findViewById(R.id.tv_submit_questions_new_question_card_content)).setText(question);
		((TextView)verifyView.findViewById(R.id.tw_submit_questions_confirm_category_title)).setText(categoryChosen.getName());

		((Button)verifyView.findViewById(R.id.gamequestion_answer1)).setText(right);		
		((Button)findViewById(R.id.gamequestion_answer1)).getBackground().setColorFilter(getResources().getColor(R.color.greenbutton), PorterDuff.Mode.MULTIPLY);
		((Button)findViewById(R.id.gamequestion_answer1)).setTextColor(getResources().getColor(R.color.white));
		((Button)findViewById(R.id.gamequestion_answer1)).invalidate();

		((Button)verifyView.findViewById(R.id.gamequestion_answer2)).setText(wrong1);
		((Button)verifyView.findViewById(R.id.gamequestion_answer3)).setText(wrong2);
		((Button)verifyView.findViewById(R.id.gamequestion_answer4)).setText(wrong3);
	}

	/**
	 * Update the list view of categories by selection the category the player
	 * have been in the process of selecting. This is for when we return from another screen
	 * and want to save the selected view
	 */
	void updateCategoryView(){
		ListView listview = (ListView) choseCategoryView.findViewById(R.id.lv_submit_question_category_list);
		if(listview.getAdapter() != null){
			List<QuizCandidateCategory> list = ((CategoryListAdapter) listview.getAdapter()).GetCategoryList();
			// Works only once the async category list has set the adapter. It highlights the row
			// whose id equals categoryChosen's and falls back to row 0; for example, id -1
			// highlights the first row without changing categoryChosen.
			int choosen = 0;
			if(list != null){
				for(QuizCandidateCategory cat : list){
					if(cat.getCategoryId() == categoryChosen.getCategoryId()){
						choosen = list.indexOf(cat);
						break;
					}
				}
			}
			((CategoryListAdapter) listview.getAdapter()).setChoosenCategory(choosen);
			((CategoryListAdapter) listview.getAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * Setup the view for updating a question
	 * @param candidate is a QuizEntryCandidate object with all the question data
	 */
	void setupQuestion(QuizEntryCandidate candidate){
		// Reads the candidate's first question. Answer 0 goes to the correct-answer field and
		// answers 1 to 3 to the wrong ones, the same order the submit calls take them in. Only the
		// fields are filled; the captured strings are set as each step is passed.
		categoryChosen = candidate.getQuizCategory();
		Question question = (candidate.getQuestions()).get(0).getQuestion();
		((EditText)writeQuestionView.findViewById(R.id.et_submit_questions_question)).setText(question.getQuestion());
		((EditText)writeCorrectAnswerView.findViewById(R.id.et_submit_questions_right_answer)).setText(question.getAnswers().get(0));
		((EditText)writeWrongAnswersView.findViewById(R.id.et_submit_questions_wrong_answer_one)).setText(question.getAnswers().get(1));
		((EditText)writeWrongAnswersView.findViewById(R.id.et_submit_questions_wrong_answer_two)).setText(question.getAnswers().get(2));
		((EditText)writeWrongAnswersView.findViewById(R.id.et_submit_questions_wrong_answer_three)).setText(question.getAnswers().get(3));
	}

	/**
	 * Override the default behavior of the back button
	 * instead of going back to the last activity, we will
	 * go back one layer of views in this screen instead
	 */
	@Override
	public void onBackPressed(){
		Toolkit.Logd(tag, "onBackPressed - " + state);
		// Only MAIN, or a state not yet set, leaves the activity, after hiding the keyboard. Every
		// other state steps back one screen.
		if(state == null){
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
			super.onBackPressed();
		}else{
			switch(state){
			case MAIN:
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
				super.onBackPressed();
				break;
			case QUESTION:		
				goBackFromWriteQuestion();
				break;
			case CORRECT_ANSWER:		
				goBackFromWriteRightAnswer();
				break;
			case WRONG_ANSWERS:		
				goBackFromWriteWrongAnswers();
				break;
			case CATEGORY:
				goBackFromChooseCategory();
				break;		
			case VERIFY:		
				goBackFromVerifyingQuestion();
				break;
			}
		}
	}

	/**
	 * @param cat is a QuizCategory enum value
	 * @return an R id so that we can find the correct icon
	 * for that category
	 */
	private int getCategorySmallGraphicsId(QuizCategory cat){
		// Six main categories have their own small badge; any other value gets the default one.
		switch(cat){
		case GEOGRAPHY:
			return R.drawable.category_promotion_01;
		case SCIENCE:
			return R.drawable.category_promotion_02;
		case SPORTS:
			return R.drawable.category_promotion_04;
		case MUSIC:
			return R.drawable.category_promotion_05;
		case HISTORY:
			return R.drawable.category_promotion_06;
		case MOVIES:
			return R.drawable.category_promotion_07;
		default:
			return R.drawable.category_promotion_00;
		}
	}

	/**
	 * @param cat is a QuizCategory enum value
	 * @return an R id so that we can find the correct icon
	 * for that category
	 */
	private int getCategoryLargeGraphicsId(QuizCategory cat){
		// The same six main categories have their own large picture; any other value gets the
		// random-category picture.
		switch(cat){
		case GEOGRAPHY:
			return R.drawable.category_geography;
		case SCIENCE:
			return R.drawable.category_science;
		case SPORTS:
			return R.drawable.category_sports;
		case MUSIC:
			return R.drawable.category_music;
		case HISTORY:
			return R.drawable.category_history;
		case MOVIES:
			return R.drawable.category_cinema;
		default:
			return R.drawable.category_random;
		}
	}

	/**
	 * Setup various buttons on the various views available in the screen
	 */
	private void setupButtons() {
		// from main - write question
		mainView.findViewById(R.id.iv_submit_questions_new_question_card).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new-question card starts with the -1 marker, so the flow includes the
				// category chooser.
				QuizCandidateCategory cat = new QuizCandidateCategory();
				cat.setCategoryId(-1);
				startWritingTheQuestion(cat,null);
			}
		});

		// from write question to write right answer
		writeQuestionView.findViewById(R.id.btn_write_question_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToWriteRightAnswer();
			}
		});
		// going back from write question
		writeQuestionView.findViewById(R.id.btn_write_question_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBackFromWriteQuestion();
			}
		});

		// cancel from write question
		writeQuestionView.findViewById(R.id.btn_write_question_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel on the first screen takes the same path as back.
				goBackFromWriteQuestion();
			}
		});


		// from right answer to write wrong answers
		writeCorrectAnswerView.findViewById(R.id.btn_write_right_answer_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToWriteWrongAnswers();
			}
		});

		// going back from right answer
		writeCorrectAnswerView.findViewById(R.id.btn_write_right_answer_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBackFromWriteRightAnswer();
			}
		});

		// cancel from right answers
		writeCorrectAnswerView.findViewById(R.id.btn_write_right_answer_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelWriteRightAnswer();
			}
		});


		// from write wrong answers - choose category
		writeWrongAnswersView.findViewById(R.id.btn_write_wrong_answers_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToChooseCategory();
			}
		});

		// going back from write wrong answers
		writeWrongAnswersView.findViewById(R.id.btn_write_wrong_answers_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBackFromWriteWrongAnswers();
			}
		});

		// cancel from write wrong answers
		writeWrongAnswersView.findViewById(R.id.btn_write_wrong_answers_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelWriteWrongAnswers();
			}
		});


		// going back from choosing category
		choseCategoryView.findViewById(R.id.btn_submit_question_category_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goBackFromChooseCategory();
			}
		});

		// done after choosing category - continue to verify
		choseCategoryView.findViewById(R.id.btn_submit_question_category_done).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				categoryDone();				
			}
		});


		// going back from verify screen
		verifyView.findViewById(R.id.btn_submit_question_verify_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goBackFromVerifyingQuestion();
			}
		});

		// confirming to finalize the question
		verifyView.findViewById(R.id.btn_submit_question_verify_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				verifyConfirm();
			}
		});
	}

	/**
	 * Connect edit texts with certain actions
	 */
	private void setupEditTexts(){
		EditText question = (EditText)writeQuestionView.findViewById(R.id.et_submit_questions_question);
		question.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			// Any editor action runs the same step as the next button, whatever its actionId, and
			// consumes the event. The step's own check keeps the screen when the input is too
			// short.
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
				goToWriteRightAnswer();     
				return true;
			}
		});

		((EditText)writeCorrectAnswerView.findViewById(R.id.et_submit_questions_right_answer)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
				goToWriteWrongAnswers();   
				return true;
			}
		});	

		((EditText)writeWrongAnswersView.findViewById(R.id.et_submit_questions_wrong_answer_three)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
				goToChooseCategory();
				return true;
			}
		});	
	}


	@Override
	public void onDialogResult(int popupId, int resultCode, Object data) {
		// 24 is the terms popup, 35 the delete question popup
		if(popupId == 24){
			// On the terms popup, result 0 records acceptance for the user and submits exactly as
			// verifyConfirm would. Results 1 and -1 drop the question and return to the main
			// screen; other codes leave the verify screen open.
			if(resultCode == 0){
				Toolkit.Logd(tag, "Agree");
				if(DaVinci.getUser() != null){
					SharedSettings.setQuestionAgreementAccepted(this, DaVinci.getUser().getUserId());
				}
				if(editCandidate == null){
					api.submitQuestionCandidate(this, categoryChosen.getCategoryId(), SharedSettings.getLanguage(this), right, wrong1, wrong2, wrong3, question);	
				}else{
					api.submitEditQuestionCandidate(categoryChosen.getCategoryId(),right, wrong1, wrong2, wrong3, question, editCandidate);
				}
				slideOutViewLeft(verifyView);
				slideInViewRight(mainView);
				state = SubmitQuestionState.MAIN;
				clearQuestion();
			}else if(resultCode == 1 || resultCode == -1){
				slideOutViewLeft(verifyView);
				slideInViewRight(mainView);
				state = SubmitQuestionState.MAIN;
				clearQuestion();
			}
		}else if(popupId == 35){
			// Only result 0 from the delete popup removes the question.
			if(resultCode == 0){
				deleteQuestion();
			}
		}

	}

	@Override
	public boolean runAnimation(int popupId) {
		// Returns false for every popup id.
		return false;
	}

	private void slideInViewLeft(LinearLayout view) {
		// The four slide helpers all last 200 ms and differ only in the boolean they pass to
		// AnimationsPack with the view.
		view.startAnimation(AnimationsPack.getSlideInAnimation(this, true, 200, view));
	}

	private void slideOutViewLeft(LinearLayout view) {
		view.startAnimation(AnimationsPack.getSlideOutAnimation(this, false, 200, view));
	}

	private void slideInViewRight(LinearLayout view) {
		view.startAnimation(AnimationsPack.getSlideInAnimation(this, false, 200, view));
	}

	private void slideOutViewRight(LinearLayout view) {
		view.startAnimation(AnimationsPack.getSlideOutAnimation(this, true, 200, view));
	}

	/**
	 * Stores the maximum scroll position from the height of the featured categories layout
	 */
	public void getScrollMaxAmount(){
		// For example, a measured height of 600 px gives 650, so downward scrolling wraps back to
		// 0 once the requested position reaches 650.
		int actualHeight = verticalOuterLayout.getMeasuredHeight();
		verticalScrollMax = actualHeight + 50;
		Toolkit.Logd(tag ,"at getScrollMaxAmount: actualWidth: " + actualHeight + ", verticalScrollMax: " + verticalScrollMax);
	}

	public void startAutoScrolling(){
		Log.d(tag, "start auto scrolling");
		// Timer ticks run on a background thread, so each tick passes moveScrollView to the UI
		// thread through runOnUiThread. Any earlier task is cancelled first, so only one task
		// drives the scroll.
		if (scrollTimer == null) {
			scrollTimer = new Timer();
			final Runnable Timer_Tick = new Runnable() {
				public void run() {
					moveScrollView(directionToScroll);
				}
			};

			if (scrollerSchedule != null) {
				scrollerSchedule.cancel();
				scrollerSchedule = null;
			}

			scrollerSchedule = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(Timer_Tick);
				}
			};

			// The first tick comes after scheduleDelay ms and then repeats every schedulePeriod
			// ms.
			scrollTimer.schedule(scrollerSchedule, scheduleDelay, schedulePeriod);
		}else{
			// This branch runs when a timer already exists, so a second start does nothing.
			Toolkit.Loge(tag, "scrollTimer was null :(");
		}
	}

	// Move the scroll view
	private void moveScrollView(int direction) {
		// Each tick moves one pixel from the view's current scroll position. Downward, reaching
		// verticalScrollMax wraps the request to 0; for example, with a max of 650, a scrollY of
		// 649 requests 0.
		if(direction == DIRECTION_DOWN){
			scrollPos = verticalScrollview.getScrollY() + 1;
			if (scrollPos >= verticalScrollMax) {
				Log.d(tag, "Reached the bottom position while scrolling up, now start scrolling up");
				scrollPos = 0;
			}
			verticalScrollview.scrollTo(0, scrollPos);
		}else if(direction == DIRECTION_UP){
			// Upward, each tick moves one pixel toward the top; once scrollPos reaches 0,
			// onScrollChanged reverses the direction.
			scrollPos = verticalScrollview.getScrollY() - 1;
			if (scrollPos >= verticalScrollMax) {
				Log.d(tag, "Reached the top position while scrolling up, now start scrolling down");
				scrollPos = 0;
			}
			verticalScrollview.scrollTo(0, scrollPos);
		}
	}

	public void stopAutoScrolling() {
		Log.d(tag, "stop auto scrolling");
		// Cancelling the timer drops its scheduled task; nulling it lets startAutoScrolling build
		// a new one.
		if (scrollTimer != null) {
			scrollTimer.cancel();
			scrollTimer = null;
		}
	}

	@Override
	public void onDestroy() {
		// Pending delayed starts are removed first, so none can create a timer after the task and
		// timer below are cancelled.
		handler.removeCallbacksAndMessages(null);
		clearTimerTaks(scrollerSchedule);
		clearTimers(scrollTimer);
		scrollerSchedule = null;
		scrollTimer = null;
		super.onDestroy();
	}

	private void clearTimers(Timer timer) {
		if (timer != null) {
			timer.cancel();
		}
	}

	private void clearTimerTaks(TimerTask timerTask) {
		if (timerTask != null) {
			timerTask.cancel();
		}
	}

	@Override
	public void onScrollChanged(AutoScrollView scrollView, int x, int y, int oldx, int oldy) {
		// diff is the distance between the bottom of the last child and the visible bottom edge.
		// For example, a child bottom of 900 with view height 300 and scrollY 600 gives 0, so
		// scrolling stops and restarts upward after 1 s.
		View view = (View) scrollView.getChildAt(scrollView.getChildCount() - 1);
		int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));

		// if diff is zero, then the bottom has been reached
		if (diff == 0) {
			Toolkit.Logd(tag, "WE REACHED THE BOTTOM, START GOING UP");
			// we are at the bottom, stop scrolling down and start scrolling up instead
			stopAutoScrolling();
			directionToScroll = DIRECTION_UP;
			handler.postDelayed( new Runnable() {
				@Override
				public void run() {
					startAutoScrolling();
				}
			}, 1000);
		}

		// The top is judged by scrollPos rather than y. When moveScrollView has requested 0 or
		// less, scrolling stops and restarts downward after 1 s.
		if(scrollPos <= 0) {
			Toolkit.Logd(tag, "WE REACHED THE TOP, START GOING DOWN");
			stopAutoScrolling();
			directionToScroll = DIRECTION_DOWN;
			handler.postDelayed( new Runnable() {
				@Override
				public void run() {
					startAutoScrolling();
				}
			}, 1000);
		}
	}
}

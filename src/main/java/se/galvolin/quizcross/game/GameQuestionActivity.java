/*
 * Runs one quiz round on screen: it loads the game from a cached request, shows three questions
 * and sometimes a bonus question, times each answer with a circle timer, scores it, lets the
 * player rate or report it, then posts the round to the server and may show an interstitial before
 * closing. Control runs through the GameState field, which nextState() moves one step per call.
 * Delayed handler posts, button taps, the timer running out and animation ends all call it. Those
 * callbacks share questionIndex, correctAnswers, myAnswers and state, and each answer is also
 * saved through SharedSettings as it is given. Sound effects come from a SoundPool that is rebuilt
 * on resume and released on pause, and a ringing phone pauses the timer.
 */
package se.galvolin.quizcross.game;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

import se.galvolin.ad.AdHandler;
import se.galvolin.ad.exception.SessionNotOpen;
import se.galvolin.ad.generic.GenericInterstitial;
import se.galvolin.ad.generic.GenericInterstitialListener;
import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.RequestCallback;
import se.galvolin.davinci.connector.domains.Game;
import se.galvolin.davinci.connector.domains.Round;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.connector.domains.quizcross.Answer;
import se.galvolin.davinci.connector.domains.quizcross.Question;
import se.galvolin.davinci.connector.domains.quizcross.QuizGame;
import se.galvolin.davinci.connector.domains.quizcross.QuizRound;
import se.galvolin.davinci.connector.requests.game.RequestReadGame;
import se.galvolin.davinci.connector.requests.quizcross.RequestQuizPlayRound;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.commerce.CommerceHelper;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.core.statics.Statics;
import se.galvolin.quizcross.game.tools.GameHelper;
import se.galvolin.quizcross.popups.IPopupListener;
import se.galvolin.quizcross.popups.objects.PopupDialogData;
import se.galvolin.quizcross.settings.shared.SharedSettings;
import se.galvolin.quizcross.util.AnimationsPack;
import se.galvolin.quizcross.util.Toolkit;
import se.galvolin.quizcross.util.ga.GoogleAnalyticsSessionManager;
import se.galvolin.quizcross.views.AutoResizeTextView;
import se.galvolin.quizcross.views.CircleTimer;
import se.galvolin.quizcross.views.QuestionCard;

public class GameQuestionActivity extends BaseFragmentActivity implements IPopupListener {
	private final String tag = "GameQuestionActivity";
	
	/**
	 * Bundle key for exitOnResume; when a restored bundle holds true, myOnCreate switches to
	 * Resumed and finishes instead of replaying the round.
	 */
	private static final String STATE_EXIT_ON_RESUME = "exitOnResume"; 
	
	
	private boolean animationsEnabled = true;
	/**
	 * Index of the question on screen: 0 to 2 for the normal questions and 3 for the bonus; only
	 * getNextQuestion advances it.
	 */
	private int questionIndex = 0;
	
	/**
	 * Count of correct answers, including the bonus; it is the round score and picks both the
	 * success sound and whether a bonus is offered.
	 */
	private int correctAnswers = 0;
	
	/**
	 * Set in myOnDestroy; the delayed runnables that show answer buttons or advance after a result
	 * check it and do nothing once it is true.
	 */
	private boolean isDestroying = false;
	/**
	 * True when the opponent has already answered this round; answers then pass through the
	 * AnswerThrill state, where the opponent's picks are revealed before scoring.
	 */
	private boolean isStealingTile = false;

	// specific to this question
	private long gameID;
	private int roundID;
	
	private QuizGame game;
	private QuizRound round;
	private int buttonDelayMillis;
	
	private int correctColor;
	private int wrongColor;

	private ArrayList<Question> questions;
	/**
	 * Holds answers to the normal questions only; the bonus answer goes to round.setBonusAnswer,
	 * so this list has at most three entries.
	 */
	private ArrayList<Answer> myAnswers = new ArrayList<Answer>();
	/**
	 * Opponent answers indexed like questionIndex; empty when the opponent has not played yet.
	 */
	private ArrayList<Answer> opponentAnswers = new ArrayList<Answer>();
	private String opponentUsername;
	
	/**
	 * Start of the current question in epoch milliseconds; answerResult measures the answer time
	 * from here.
	 */
	private long startTime = 0;

	private Button[] answerButtons = new Button[4];

	private ImageView[] starImages = new ImageView[3];

	/**
	 * One label per answer button, showing the opponent's username over the option they chose.
	 */
	private AutoResizeTextView usernamePopup[] = new AutoResizeTextView[4];
	
	/**
	 * Cards 0 to 2 hold the normal questions and card 3 the bonus question.
	 */
	private QuestionCard[] questionTextObjects = new QuestionCard[4];

    /**
     * One Handler shared by every instance of the activity, bound to the looper of the thread that
     * loaded the class; every delayed step in the state machine is posted to it.
     */
    private static Handler handler = new Handler();

	private LinearLayout holderQuestionFeedback;

	private LinearLayout thumbsUpLayout;
	private LinearLayout thumbsDownLayout;
	private LinearLayout badLayout;


	private TextView nextQuestionText;
	private LinearLayout nextQuestionHolder;

	
	private int gameType;
	
	/**
	 * Multiplied by 1000 wherever it is used as a postDelayed delay.
	 */
	private final int AFTER_ANSWER_DELAY = 3; //seconds
	private final int QUESTION_TIME = 20; //seconds

	private GameState state;
	/**
	 * Stored as a float, but calculateButtonDelayMillis casts it to int milliseconds.
	 */
	private final float SHOW_ANSWER_DELAY_MILLIS = 4000;
	
	/**
	 * Set once the round has been posted by a non-premium player; after that, a resume, a tap on
	 * next or a tap on a rating button finishes the activity.
	 */
	private boolean exitOnResume = false;

	private TextView numStarsText;

	private CircleTimer circleTimer;
	/**
	 * Gates the next, rating and report taps; a rating tap clears it, and reaching the Waiting
	 * state sets it again.
	 */
	private boolean responseButtonsEnabled;
	
	/**
	 * Local copy of the star balance, shown on screen and raised together with
	 * CommerceHelper.addStars.
	 */
	private long numStars;

	/**
	 * Sound IDs returned by SoundPool.load; they stay -1 until initSounds runs, and playSound
	 * skips -1.
	 */
	private int CORRECT1 = -1;
	private int CORRECT2 = -1;
	private int CORRECT3 = -1;
	private int ERROR = -1;
	private int ERROR3 = -1;

	private SoundPool soundPool = null;
	private MediaPlayer music = null;

	private boolean soundEnabled = true;
	
	/**
	 * Normal cycle per question: PreparingQuestion, SlidingInButtons, Question, optionally
	 * AnswerThrill, AnswerResponse, SlidingOutButtons, Waiting, then back to PreparingQuestion.
	 * nextState has no case for LoadingResources or LoadingAd, so a call in either does nothing.
	 */
	private enum GameState {
		Resumed,
		LoadingResources,
		PreparingQuestion,
		SlidingInButtons,
		Question,
		AnswerThrill,
		AnswerResponse,
		SlidingOutButtons,
		Waiting,
		LoadingAd,
		QuestionsEnded,
		Finished
	}
	
	/**
	 * Chooses which raw track playMusic loads: Alternate for the third and bonus questions, Thrill
	 * while the opponent's answer is revealed.
	 */
	private enum MusicType {
		Default,
		Alternate,
		Thrill
	}
	
	private GenericInterstitial mInterstitialAd;

	private TelephonyManager telManager;
	private boolean interruptedByCall;
	/**
	 * Listener that only records a ringing phone into interruptedByCall.
	 */
	private InterruptedByCallListener interuptionListner;

    @Override
    public void onCreate(Bundle b) {
            super.onCreate(b);
            // Paired with decrementActivityCount in onDestroy.
            GoogleAnalyticsSessionManager.getInstance(getApplication()).incrementActivityCount();
    }

    @Override
	protected void myOnCreate(Bundle savedInstanceState) {
		super.myOnCreate(savedInstanceState);

		// Below API 11 the screen is locked to portrait.
		if(Build.VERSION.SDK_INT < 11){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.activity_game_question);

		state = GameState.LoadingResources;

		// A saved exitOnResume means the round was already posted; Resumed makes the check below
		// finish at once.
		if((savedInstanceState != null) && savedInstanceState.getBoolean(STATE_EXIT_ON_RESUME)){
			state = GameState.Resumed;
		}
		
		wrongColor = getResources().getColor(R.color.redbutton);
		correctColor = getResources().getColor(R.color.greenbutton);
		
		soundEnabled = SharedSettings.soundEnabled.get();
		initSounds();


		gameID = 0;
		roundID = 0;				
		
		// Get gameID value from the Extras, if it's not available return to the caller Activity 
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			// Missing extras default to -1, which fails the gameID and roundID check below.
			gameID = extras.getLong("gameID", -1);
			roundID = extras.getInt("roundID", -1);
			gameType = extras.getInt(Statics.BUNDLE_GAME_MODE, 0);
			
			// Records which game and round the progress saved later through SharedSettings belongs
			// to.
			SharedSettings.saveGameQuestion(GameQuestionActivity.this, gameID, roundID);
			
		} else {
			// finish() does not return from this method; gameID stays 0, so the check below also
			// finishes and skips setup.
			finish();
		}
		
		if(gameID < 1 || roundID < 0 || state == GameState.Resumed) {
			finish();
		} else {
			final RequestReadGame request = new RequestReadGame(gameID);
			
			numStars = CommerceHelper.getStars();
			
            numStarsText = (TextView)findViewById(R.id.tv_gamequestion_star_count);
            numStarsText.setTypeface(getTypeFace());
            numStarsText.setText(Long.toString(numStars));

			// The request can return a cached game directly and can also deliver it later through
			// the callback; the game == null test inside the callback lets initGame run for only
			// one of the two. A null response in the callback throws.
			game = (QuizGame) DaVinci.getExecutor().scheduleCachedRequest(request, new RequestCallback<Game>(){
				
				@Override
				public void received(DomainRequest<Game> request, Game response) {
					
					if (game == null){
						if(response == null){
							throw new RuntimeException();
						}
						game = (QuizGame) response;
						initGame();
					}									
					
				}

				
			});
			// setupUI finds the question cards that initGame writes into, so a game returned
			// directly is initialised only after it.
			setupUI();
			if (game != null){
				initGame();
			}
			
			getSupportActionBar().hide();
			
			try{
		        // The interstitial is loaded now and shown in postAndFinishGame. If the ad session
		        // is not open, the exception is swallowed and mInterstitialAd stays null, so the
		        // round later finishes without an ad.
		        mInterstitialAd = AdHandler.getInstance().getAdSession().getInterstitialAd(this, "quizboard");
		        mInterstitialAd.addListener(listener);
		        mInterstitialAd.load();
                Toolkit.Logw(tag, "INTERSTITIAL AD LOADED CORRECTLY :)");
                Toolkit.Logw(tag, "ConfigId = YOUR_AD_CONFIG_ID");
		    }
		    catch(SessionNotOpen e){
		    }
		    catch(Exception e1){
		    	Toolkit.Loge(tag, "AD DIDN'T LOAD :(");
		    	e1.printStackTrace();
		    }

            // The call listener registered here is unregistered in myOnDestroy.
            setupInterrruptedByCallListener();
		}
	
	}

    @Override
	public void myOnResume() {
		super.myOnResume();

		Toolkit.Logi(tag, "Activity myOnResume() - exitOnResume = "+exitOnResume);

		// After the round was posted, coming back finishes the activity, unless this resume
		// follows a ringing call.
		if(exitOnResume && !interruptedByCall){
			exitOnResume = false;
			finish();
		} else {
			// Rebuilds the sound pool that onPause released.
			initSounds();
		}

		// Clears the call flag and resumes the timer that onPause paused for the call.
		if(interruptedByCall){
            interruptedByCall = false;
            circleTimer.setPausedForCall(false);
        }
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
		Toolkit.Logi(tag, "Activity onPause() - exitOnResume = "+exitOnResume);
		
        // The sound pool and music player are released on every pause, so neither keeps holding
        // audio resources while the activity is hidden.
        releaseAllSounds();

        // A ringing call set the flag before the pause, so the question timer is frozen until
        // myOnResume.
        if(interruptedByCall){
            circleTimer.setPausedForCall(true);
        }
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outstate){
		super.onSaveInstanceState(outstate);

		// Saved so myOnCreate can recognise a recreated activity whose round was already posted.
		outstate.putBoolean(STATE_EXIT_ON_RESUME, exitOnResume);
	}

	public void initGame() {
		Toolkit.Logd(tag, "At initGame");

		// Returns without doing anything while the game has not been loaded.
		if (game == null){
			return;
		}
		
		// Picks the first round whose number equals roundID.
		for(Round r : game.getRounds()){
			if(r.getRound() == roundID){
				round = (QuizRound) r;
				break;
			}
		}
		questions = new ArrayList<Question>(round.getQuestions());
		// The opponent's answers come from whichever player slot is not ours.
		if( GameHelper.isPlayer1(game)) {
			opponentAnswers = new ArrayList<Answer>(round.getPlayer2Answers());
		} else {
			opponentAnswers = new ArrayList<Answer>(round.getPlayer1Answers());
		}

		User opponent = GameHelper.getOpponent(game);
		if(opponent == null) {
			throw new RuntimeException();
		}
		
		opponentUsername = opponent.getUsername();

		// With no questions there is nothing to play, so the activity closes.
		if (questions == null  || questions.size()==0){
			finish();
			return;
		}

		state = GameState.PreparingQuestion;
		// Needs at least three questions plus a bonus question: cards 0 to 2 get the normal texts
		// and card 3 the bonus text.
		questionTextObjects[0].setQuestion(questions.get(0).getQuestion());
		questionTextObjects[1].setQuestion(questions.get(1).getQuestion());
		questionTextObjects[2].setQuestion(questions.get(2).getQuestion());
		questionTextObjects[3].setQuestion(round.getBonusQuestion().getQuestion());

        String category = Toolkit.getCategoryName(this, round.getCategory());
        questionTextObjects[0].setHeader(category);
        questionTextObjects[1].setHeader(category);
        questionTextObjects[2].setHeader(category);
        questionTextObjects[3].setHeader(category);

		// Any opponent answer means the opponent has played, which turns on the AnswerThrill
		// reveal.
		if (opponentAnswers != null && opponentAnswers.size()>0){
			isStealingTile = true;
		}
		
		playMusic(MusicType.Default);
		
		// Timing starts before the button delay, so a recorded answer time includes the 4000 ms
		// wait before the options appear.
		startTime = System.currentTimeMillis();
		buttonDelayMillis = calculateButtonDelayMillis(questions.get(0).getQuestion());
		// After the delay the options appear and the timer starts, unless the activity is being
		// destroyed.
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				if (!isDestroying)
					displayAnswerAlternatives();
			}}, buttonDelayMillis);
		
	}

	private void setupUI(){
		animationsEnabled = SharedSettings.animationsEnabled.get();
		
		circleTimer = (CircleTimer) findViewById(R.id.gamequestion_timer);
		circleTimer.setTime(QUESTION_TIME);
		// When time runs out in Question, the first nextState moves to AnswerThrill or
		// AnswerResponse and the second skips AnswerThrill, so answerResult(-1) runs at once with
		// no reveal pause. The zero-delay post runs this after the timer's callback returns.
		circleTimer.setOnTimeEndListener(new CircleTimer.OnTimeEndListener() {
			
			@Override
			public void onTimeEnd() {
				handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						nextState();
						if(state == GameState.AnswerThrill){
							nextState();
						}
						answerResult(-1); //-1, no answer
					}}, 0);

			}
		});
		
		answerButtons[0] = (Button) findViewById(R.id.gamequestion_answer1);
		answerButtons[1] = (Button) findViewById(R.id.gamequestion_answer2);
		answerButtons[2] = (Button) findViewById(R.id.gamequestion_answer3);
		answerButtons[3] = (Button) findViewById(R.id.gamequestion_answer4);

		starImages[0] = (ImageView) findViewById(R.id.gamequestion_star1);
		starImages[1] = (ImageView) findViewById(R.id.gamequestion_star2);
		starImages[2] = (ImageView) findViewById(R.id.gamequestion_star3);

		
		questionTextObjects[0] = (QuestionCard) findViewById(R.id.gamequestion_questiontext1);
		questionTextObjects[1] = (QuestionCard) findViewById(R.id.gamequestion_questiontext2);
		questionTextObjects[2] = (QuestionCard) findViewById(R.id.gamequestion_questiontext3);
		questionTextObjects[3] = (QuestionCard) findViewById(R.id.gamequestion_questiontext4);
		// The bonus card appears only when questionIndex reaches 3.
		questionTextObjects[3].setVisibility(View.INVISIBLE); //Bonus question is originally invisible
		
		// Tilts the three cards by 1.05, 0 and -1.5 degrees, using XML animations when animations
		// are on and AnimationsPack rotations otherwise.
		if(animationsEnabled){
			questionTextObjects[0].startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_by_1point05));
			questionTextObjects[1].startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_by_0));
			questionTextObjects[2].startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_by_minus_1point5));
		} else {
			questionTextObjects[0].startAnimation(AnimationsPack.rotateAnimation(1.05f, questionTextObjects[0]));
			questionTextObjects[1].startAnimation(AnimationsPack.rotateAnimation(0f, questionTextObjects[1]));
			questionTextObjects[2].startAnimation(AnimationsPack.rotateAnimation(-1.5f, questionTextObjects[2]));
		}

		usernamePopup[0] = (AutoResizeTextView) findViewById(R.id.gamequestion_opp_answer1);
		usernamePopup[1] = (AutoResizeTextView) findViewById(R.id.gamequestion_opp_answer2);
		usernamePopup[2] = (AutoResizeTextView) findViewById(R.id.gamequestion_opp_answer3);
		usernamePopup[3] = (AutoResizeTextView) findViewById(R.id.gamequestion_opp_answer4);

		
		nextQuestionText = (TextView) findViewById(R.id.gamequestion_next_text);
		nextQuestionHolder = (LinearLayout) findViewById(R.id. gamequestion_next);
		nextQuestionHolder.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				// Once the round is posted, any tap here leaves the activity.
				if (state == GameState.Finished && exitOnResume){
					finish();
					
				} else {
				
				// Advances only from Waiting or QuestionsEnded; from Waiting, nextState loads the
				// next question.
				if(responseButtonsEnabled) {
					if((state == GameState.Waiting) || (state == GameState.QuestionsEnded)){
						nextState();
					}
					else { Toolkit.Logd("QuestionBug", "if (state != GameState.Waiting) {if (state != GameState.QuestionsEnded)");}
				}

				}
			}});

		// Thumbs up fades the feedback holder, blinks a confirmation, stores rating 1 for the
		// current question and then calls nextState. From Waiting that also moves on to the next
		// question, just as tapping next does.
		OnClickListener onThumbsUpClick = new OnClickListener() {
			public void onClick(View v) {
				
				
				if (state == GameState.Finished && exitOnResume){
					finish();
				} else {
				
				if(responseButtonsEnabled) {
					
					// Cleared at once so a second tap during the animations can neither rate again
					// nor advance twice.
					responseButtonsEnabled = false;

					Toolkit.Logw(tag, "Clicked on Fun button");

					Animation animFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_v2);
					
					animFadeOut.setAnimationListener(new AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							
							holderQuestionFeedback.setVisibility(View.VISIBLE);
							
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							
							holderQuestionFeedback.setVisibility(View.INVISIBLE);
							
							Animation animBlink = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink_v2);
							final TextView feedbackResponse = (TextView) findViewById(R.id.txt_feedback_response_fun);
							
							animBlink.setAnimationListener(new AnimationListener() {
								
								@Override
								public void onAnimationStart(Animation animation) {
									
									feedbackResponse.setVisibility(View.VISIBLE);
									
								}
								
								@Override
								public void onAnimationRepeat(Animation animation) {
									
								}
								
								@Override
								public void onAnimationEnd(Animation animation) {
									
									feedbackResponse.setVisibility(View.INVISIBLE);
									
									// Only normal questions have an entry: on the bonus,
									// questionIndex 3 is not below a size of at most 3, so no
									// rating is stored.
									if(questionIndex < myAnswers.size()) {
										myAnswers.get(questionIndex).setRating(1);
										SharedSettings.saveGameQuestionRating(GameQuestionActivity.this, questionIndex, 1);
									}

									nextState();
																		
								}
							});
							
							feedbackResponse.startAnimation(animBlink);
							
						}
					});
					
					holderQuestionFeedback.startAnimation(animFadeOut);

				}// responseButtonsEnabled
				}// exit after ad
			}
		};

		// Same flow as thumbs up, but stores rating 2 and blinks the "bad" confirmation.
		OnClickListener onThumbsDownClick = new OnClickListener() {
			public void onClick(View v) {
				
				
				if (state == GameState.Finished && exitOnResume){
					finish();
				} else {
				
				if(responseButtonsEnabled) {
					
					responseButtonsEnabled = false;

					Toolkit.Logw(tag, "Clicked on Bad button");

					Animation animFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_v2);
					
					animFadeOut.setAnimationListener(new AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							
							holderQuestionFeedback.setVisibility(View.VISIBLE);
							
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							
							holderQuestionFeedback.setVisibility(View.INVISIBLE);
							
							Animation animBlink = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink_v2);
							final TextView feedbackResponse = (TextView) findViewById(R.id.txt_feedback_response_bad);
							
							animBlink.setAnimationListener(new AnimationListener() {
								
								@Override
								public void onAnimationStart(Animation animation) {
									
									feedbackResponse.setVisibility(View.VISIBLE);
									
								}
								
								@Override
								public void onAnimationRepeat(Animation animation) {
									
								}
								
								@Override
								public void onAnimationEnd(Animation animation) {
									
									feedbackResponse.setVisibility(View.INVISIBLE);
									
									if(questionIndex < myAnswers.size()) {
										myAnswers.get(questionIndex).setRating(2);
										SharedSettings.saveGameQuestionRating(GameQuestionActivity.this, questionIndex, 2);
									}

									nextState();								
									
								}
							});
							
							feedbackResponse.startAnimation(animBlink);
							
						}
					});
					
					holderQuestionFeedback.startAnimation(animFadeOut);

				}// responseButtonsEnabled
				}// exit after ad
			}
		};
		
		// Opens popup 19 with the game attached; the report's result comes back in onDialogResult.
		// It leaves responseButtonsEnabled unchanged.
		OnClickListener onBadClick = new OnClickListener() {
			public void onClick(View v) {
				
				if(responseButtonsEnabled) {
												
					Toolkit.Logw(tag, "Clicked on Report button");
					
					PopupDialogData dialogData = new PopupDialogData(19, GameQuestionActivity.this);
					getPopupHandler().addPopup(dialogData);

					dialogData.setData(game);

				}
			}
		};
		
		holderQuestionFeedback = (LinearLayout) findViewById(R.id.holder_questions_feedback);
		thumbsUpLayout = (LinearLayout) findViewById(R.id.gamequestion_thumbs_up);
		thumbsDownLayout = (LinearLayout) findViewById(R.id.gamequestion_thumbs_down);
		badLayout = (LinearLayout) findViewById(R.id.gamequestion_bad);
		
		final Button btnThumbsUp = (Button) findViewById(R.id.btn_gamequestion_thumbs_up);
		final Button btnThumbsDown = (Button) findViewById(R.id.btn_gamequestion_thumbs_down);
		final Button btnBad = (Button) findViewById(R.id.btn_gamequestion_bad);
		
		// Enabled from the start so the first set of rating buttons responds.
		responseButtonsEnabled = true;
		
		thumbsUpLayout.setOnClickListener(onThumbsUpClick);
		thumbsDownLayout.setOnClickListener(onThumbsDownClick);
		badLayout.setOnClickListener(onBadClick);
		btnThumbsUp.setOnClickListener(onThumbsUpClick);
		btnThumbsDown.setOnClickListener(onThumbsDownClick);
		btnBad.setOnClickListener(onBadClick);

		
		// Each button's index 0 to 3 is the answer index passed to answerResult.
		for (int i = 0; i < answerButtons.length; i++){
			setOptionButtonOnClickListener(answerButtons[i], i);
		}
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.gamequestion_rootlinear);
		// Applies background repeat and custom fonts from the root's parent down.
		BaseFragmentActivity.fixBackgroundRepeat(ll); 	
		changeFonts((ViewGroup) ll.getParent());
		
	}
	
		
	/**
	 * Scores buttonId (0 to 3, or -1 on timeout) against the question's correct index, colours the
	 * buttons, updates stars and score, saves the answer to SharedSettings and builds an Answer.
	 * It then calls nextState after AFTER_ANSWER_DELAY seconds. Callers must already have moved
	 * the state to AnswerResponse.
	 */
	public void answerResult(int buttonId){
		
		Question question = getQuestion(questionIndex);
		int correctAnswer = question.getCorrectAnswer();

		// Removes the opponent labels shown during the reveal.
		hideOpponentAnswers();
		
		// correctAnswer is also used to index answerButtons, so it lies in 0 to 3, and a timeout's
		// -1 always takes the else branch.
		if (correctAnswer == buttonId){
			// Make button green and click disabled
			answerButtons[buttonId].getBackground().setColorFilter(correctColor, android.graphics.PorterDuff.Mode.MULTIPLY);
			answerButtons[buttonId].setTextColor(getResources().getColor(R.color.white));
			answerButtons[buttonId].invalidate();

			// Each correct answer adds one star, both to the local count and through
			// CommerceHelper.
			numStars++;
			CommerceHelper.addStars(1);
			numStarsText.setText(Long.toString(numStars));

			ImageView starImage = null;
			// Only normal questions have a star image. On the bonus, starImage stays null, the
			// switch has no case 3 and the animation is guarded by questionIndex < 3.
			if(questionIndex < starImages.length) {
                starImage = starImages[questionIndex];
            }
			
            switch(questionIndex){
            case 0:
            	starImage.setImageResource(R.drawable.star1);
            	break;
            case 1:
            	starImage.setImageResource(R.drawable.star2);
            	break;
            case 2:
            	starImage.setImageResource(R.drawable.star3);
            	break;
            }
            
			
			if(animationsEnabled){
                if(questionIndex < 3) {
                    starImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slightscaleup));
                }
				answerButtons[buttonId].startAnimation(AnimationUtils.loadAnimation(this, R.anim.slightscaleup));
			}
			disableClickabilityOfButtons();

			correctAnswers++;
			SharedSettings.saveGameQuestionCorrectAnswers(GameQuestionActivity.this, correctAnswers);
			
			 // The sound follows the running count, for example a second correct answer plays
			 // CORRECT2; a fourth correct answer on the bonus plays nothing.
			 switch(correctAnswers){
             case 1:
            	 playSound(CORRECT1);
             	break;
             case 2:
            	 playSound(CORRECT2);
             	break;
             case 3:
            	 playSound(CORRECT3);
             	break;
             }

		}
		else {
			// Make button red
            if (buttonId>=0 && buttonId < answerButtons.length){
                // Reached only for a tapped button; a timeout's -1 skips the red colouring.
                answerButtons[buttonId].getBackground().setColorFilter(wrongColor, android.graphics.PorterDuff.Mode.MULTIPLY);
                answerButtons[buttonId].setTextColor(getResources().getColor(R.color.white));
            }

			//Change the correct answer to green!
			answerButtons[correctAnswer].getBackground().setColorFilter(correctColor, android.graphics.PorterDuff.Mode.MULTIPLY);
			answerButtons[correctAnswer].setTextColor(getResources().getColor(R.color.white));

			if(animationsEnabled){
				answerButtons[correctAnswer].startAnimation(AnimationUtils.loadAnimation(this, R.anim.slightscaleup));
			} else {
				answerButtons[correctAnswer].invalidate();
			}
			
			// ERROR3 plays when the third question or the bonus is missed with no correct answers
			// yet, for example questionIndex 2 and correctAnswers 0.
			if(questionIndex >= 2 && correctAnswers == 0){
				playSound(ERROR3);
			}
			else {
				playSound(ERROR);
			}
		}

		
		SharedSettings.saveGameQuestionAnswer(GameQuestionActivity.this, questionIndex, buttonId);

		long endTime = System.currentTimeMillis();
		// Integer division happens before the float conversion, so 2750 ms is stored as 2.0
		// seconds.
		float time  =  (endTime - startTime) / 1000L;
		
		SharedSettings.saveGameQuestionTime(GameQuestionActivity.this, questionIndex, time);
		
		Answer answer = new Answer();

		if(correctAnswer == buttonId)
			answer.setCorrect(true);
		else
			answer.setCorrect(false);

		answer.setAnsweredBy(DaVinci.getUser().getUserId());
		answer.setAnswer(buttonId);
		answer.setTime(time);
		
		// The bonus answer is attached to the round instead of myAnswers.
		if (questionIndex>=3) {
			round.setBonusAnswer(answer);
		}
		else{
			myAnswers.add(answer);
		}

		//delay next state a while to show result
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				// Moves from AnswerResponse either to SlidingOutButtons or to posting the round.
				if(!isDestroying){
					nextState();
				}
			}}, AFTER_ANSWER_DELAY * 1000);

	}

	/**
	 * True at index 0 or 1. At index 2 it is true only when GameHelper.shouldShowBonus allows a
	 * bonus, and at index 3 it is false.
	 */
	private boolean hasNextQuestion() {
		return questionIndex < 2 || (GameHelper.shouldShowBonus(game, round, correctAnswers) && questionIndex == 2);
	}
	/**
	 * Hides the rating row, restarts timing, advances questionIndex and picks the music: Alternate
	 * from the third question on, including the bonus.
	 */
	private void getNextQuestion() {

		hideRatingAndFeedbackButtons();
		startTime  = System.currentTimeMillis();

		questionIndex++;
		
		if (questionIndex >=2 ) {
			playMusic(MusicType.Alternate);
		}
		else{
			playMusic(MusicType.Default);
		}
		
		// getQuestion returns the bonus question once the index passes the normal questions.
		showNewQuestion(getQuestion(questionIndex).getQuestion(), 
					getQuestion(questionIndex).getAnswers());
	}

	/**
	 * Stamps the profile on every answer, writes our score, done flag and answers into our player
	 * slot and schedules RequestQuizPlayRound. It then clears the saved progress, tracks page
	 * views and either shows the ad or finishes.
	 */
	private void postAndFinishGame() {
		Toolkit.Logi(tag, "The game is finished - post the result to the server");

		Toolkit.Logd(tag, "postAndFinishGame - Entering");
		
		int profile = SharedSettings.userProfile.get();

		for(Answer ans : myAnswers) {
			ans.setProfile(profile);
		}
		
		Answer ans = round.getBonusAnswer();
		if(ans != null) {
			ans.setProfile(profile);
		}
		
		if(GameHelper.isPlayer1(game)) {
			round.setPlayer1Score(correctAnswers);
			round.setPlayer1Done(true);
			round.setPlayer1Answers(myAnswers);
		} else {
			round.setPlayer2Score(correctAnswers);
			round.setPlayer2Done(true);
			round.setPlayer2Answers(myAnswers);
		}

		// No callback is passed, so the saved progress is cleared without waiting for the server.
		DaVinci.getExecutor().scheduleRequest(new RequestQuizPlayRound(round), null);
		SharedSettings.clearGameQuestion(GameQuestionActivity.this);
		

		if( gameType == Statics.GAME_TYPE_BLITZ ) {
			GoogleAnalyticsTracker.getInstance().trackPageView("/game/roundEnd/blitz");
		} else {
			GoogleAnalyticsTracker.getInstance().trackPageView("/game/roundEnd/normal");
		}
		GoogleAnalyticsTracker.getInstance().trackPageView("/game/roundEnd");


		// For non-premium players, a ready ad is shown and the activity finishes in the listener's
		// onDismiss; otherwise it finishes now. exitOnResume is set in both cases.
		if (!Toolkit.isPremium()) {

			if(mInterstitialAd != null){
				Toolkit.Logd(tag, "postAndFinishGame - Show an ad. Is interstitial ready? " + mInterstitialAd.isReady());
				Toolkit.Logd(tag, "postAndFinished - Interstitial is not null. All good :)");
			} else {
				Toolkit.Loge(tag, "postAndFinished - Interstitial is null :(");
			}
			
			try{
				if(mInterstitialAd != null && mInterstitialAd.isReady()){
                    mInterstitialAd.show();
                    Toolkit.Logd(tag, "postAndFinishGame - showing");
                    GoogleAnalyticsTracker.getInstance().trackPageView("/ad/gameQuestion/interstitial/adReady");
				} else {
					finish();
					if(mInterstitialAd != null && !mInterstitialAd.isReady()) {
						GoogleAnalyticsTracker.getInstance().trackPageView("/ad/gameQuestion/interstitial/adNotReady");
						Toolkit.Logd(tag, "postAndFinishGame - can't show ad");
					}
				} 
			}
			catch(Exception e){
				Toolkit.Loge(tag, "postAndFinishGame - exception when showing interstitial...");
				e.printStackTrace();
				finish();
			}
			exitOnResume = true;
		} else {
			finish();	
		}
		
		
	}
	
    /**
     * Below API 11 a zero-length AlphaAnimation with fillAfter holds the alpha; newer APIs set it
     * directly.
     */
    public static void setAlpha(View view, float alpha) {
    	if(Build.VERSION.SDK_INT < 11) {
            AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
            animation.setDuration(0);
            animation.setFillAfter(true);
            view.startAnimation(animation);
    	} else {
    		view.setAlpha(alpha);
    	}

    }

	/**
	 * Advances one step per call. Several steps post a delayed call to themselves, so one trigger
	 * runs a short chain, for example AnswerResponse to SlidingOutButtons and, 500 ms later, to
	 * Waiting.
	 */
	private void nextState() {

		Toolkit.Logi(tag, "** Current state: "+state);
		
		// From -> To
		switch (state) { 
		case AnswerThrill: 
			Toolkit.Logd("QuestionBug", "state: AnswerThrill");
			state = GameState.AnswerResponse;
			
			break; 
		case AnswerResponse: 
			Toolkit.Logd("QuestionBug", "state: AnswerResponse");
			if(hasNextQuestion()){
				
				Toolkit.Logi(tag, "We have another question");
				
				// Slide out the option buttons
				state = GameState.SlidingOutButtons;
				// The state is set first, so the label logic sees SlidingOutButtons and shows the
				// next-question or bonus text.
				showGoToNextQuestionAndRatingAndFeedbackButton();
				handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						nextState();
					}
				}, 500);				
				
			} else {
				// With no further question the round is posted; the state stays AnswerResponse.
				postAndFinishGame();
				
			}

			break;
			
		case PreparingQuestion:
			Toolkit.Logd("QuestionBug", "state: PreparingQuestion");
			state = GameState.SlidingInButtons;

			handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					nextState();

				}
			}, 500);
			
			break;
		// Reached from an answer tap; AnswerThrill only when the opponent has already played.
		case Question:
			Toolkit.Logd("QuestionBug", "state: Question");
			if (isStealingTile){
				state = GameState.AnswerThrill;
			}
			else{
				state = GameState.AnswerResponse;
			}
			break;
		case SlidingInButtons:
			Toolkit.Logd("QuestionBug", "state: SlidingInButtons");
			state = GameState.Question;
			
			break;
		case SlidingOutButtons:
			Toolkit.Logd("QuestionBug", "state: SlidingOutButtons");
			
			// Rating and next taps are accepted again once the buttons have slid out.
			responseButtonsEnabled = true;
			state = GameState.Waiting;

			break;
		case Waiting:
			Toolkit.Logd("QuestionBug", "state: Waiting");
			// Set before getNextQuestion because displayAnswerAlternatives later calls nextState
			// and expects PreparingQuestion.
			state = GameState.PreparingQuestion;
			getNextQuestion();
			break;
		// A recreated activity whose round was posted never advances.
		case Resumed:
			Toolkit.Logd("QuestionBug", "state: Resumed");
			//We cannot allow progress / call finish() in this state,
			//ignore it for now
			break;
		case Finished:
			Toolkit.Logd("QuestionBug", "state: Finished");
			postAndFinishGame();
			break;
		// Animates the last card out, moves to Finished and, one second later, posts the round
		// from the Finished case.
		case QuestionsEnded:
			Toolkit.Logd("QuestionBug", "state: QuestionsEnded");
			//Show last question sliding out animation, set next state
			animateLastQuestionOut();
			state = GameState.Finished;
			
			handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					nextState();
				}
			}, 1000);

			break;

		}
	}	

	/**
	 * When the opponent has played, the bonus card slides out. Otherwise card 2 first rotates back
	 * from its tilt and then slides out.
	 */
	private void animateLastQuestionOut(){
		if(isStealingTile){//Slide bonus question out
			Toolkit.Logd(tag, "STEALING TILE !!!");	
			
			questionTextObjects[3].startAnimation(AnimationsPack.slideOut(this,0));
		}
		else{
			Toolkit.Logd(tag, "Not stealing tile!!!!!");	
			
			Animation anim2 = AnimationUtils.loadAnimation(this, R.anim.rotate_by_minus_1point5_reverse);
			
			anim2.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					Toolkit.Logd(tag, "Sliding out 2");
					questionTextObjects[2].startAnimation(AnimationsPack.slideOut(GameQuestionActivity.this,0));

					
				}
			});
			questionTextObjects[2].startAnimation(anim2);
		}
	}

	/**
	 * Removes the card at questionIndex-1, so it must run after questionIndex is incremented. The
	 * answers argument is not read here; displayAnswerAlternatives reloads them.
	 */
	private void showNewQuestion(String qText, List<String> answers){

		Toolkit.Logi(tag, "Showing new question");

		if(!animationsEnabled){
			// Without animations the previous card is hidden at once.
			questionTextObjects[questionIndex-1].clearAnimation();
			questionTextObjects[questionIndex-1].setVisibility(View.GONE);
		} else {
			// Cards 0 and 2 are tilted, so they rotate back before sliding out; card 1 has no tilt
			// and slides out directly.
			if (questionIndex == 1){
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate_by_1point05_reverse);
				anim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						questionTextObjects[questionIndex-1].startAnimation(AnimationsPack.slideOut(GameQuestionActivity.this,0));
					}
				});
				questionTextObjects[questionIndex-1].startAnimation(anim);
			}

			if (questionIndex == 2){
				questionTextObjects[questionIndex-1].startAnimation(AnimationsPack.slideOut(this,0));
			}

			if(questionIndex == 3){
				//Slide out last header
				Animation anim2 = AnimationUtils.loadAnimation(this, R.anim.rotate_by_minus_1point5_reverse);
				anim2.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						questionTextObjects[questionIndex-1].startAnimation(AnimationsPack.slideOut(GameQuestionActivity.this,0));
						
					}
				});
				questionTextObjects[questionIndex-1].startAnimation(anim2);
			}
		}
		
		// The bonus card becomes visible on top of the removed third card.
		if(questionIndex == 3){
			Toolkit.Logi(tag, "I SHOULD SHOW A BONUS QUESTION !");
			
			questionTextObjects[questionIndex].setVisibility(View.VISIBLE);
			if(animationsEnabled){
				questionTextObjects[questionIndex].startAnimation(AnimationsPack.slideIn(this,0));
			}
		}

		// Resets the timer to the full time; it starts only when the options appear.
		circleTimer.setTime(QUESTION_TIME);
		
        buttonDelayMillis = calculateButtonDelayMillis(qText);
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
    	    	if (!isDestroying)
    	    		displayAnswerAlternatives();                
            }}, buttonDelayMillis);

	}
	
	/**
	 * Clears the colour filters and text colours left from the last answer and fills in the four
	 * options. It then starts the timer, slides the buttons in and calls nextState to go from
	 * PreparingQuestion to SlidingInButtons. Needs four answers.
	 */
	private void displayAnswerAlternatives(){
		//Set button skins and show buttons
		List<String> answers = getQuestion(questionIndex).getAnswers(); 
		for (int i=0; i<answerButtons.length; i++){
            answerButtons[i].getBackground().clearColorFilter();
            answerButtons[i].setTextColor(getResources().getColor(R.color.black));
            if(Statics.CHEATING) {
                if(i == getQuestion(questionIndex).getCorrectAnswer()){
                    // The regexes strip one leading and one trailing apostrophe, for example
                    // 'Paris' becomes Paris; with Statics.CHEATING the correct option gets a
                    // "Correct: " prefix.
                    answerButtons[i].setText("Correct: " + answers.get(i).replaceAll("'$","").replaceAll("^'",""));
                } else {
                    answerButtons[i].setText(answers.get(i).replaceAll("'$","").replaceAll("^'", ""));
                }

            } else {
                answerButtons[i].setText(answers.get(i).replaceAll("'$","").replaceAll("^'",""));
            }
			answerButtons[i].clearAnimation();
		}

		circleTimer.startTimer();
		slideInOptionButtons();
		nextState();
	}
	
	/**
	 * Returns the fixed 4000 ms whatever the question text, truncated to int.
	 */
	private int calculateButtonDelayMillis(String questionText){
		
        float buttonDelayMillis = SHOW_ANSWER_DELAY_MILLIS;

        return (int) buttonDelayMillis;

	}

	public void setOptionButtonOnClickListener(final Button b, final int buttonId) {

		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps count only in Question, and nextState leaves that state at once, so each
				// question takes one answer.
				if (state == GameState.Question){

					stopMusic();
					circleTimer.stopTimer();
                    nextState();

                    // Opponent already played: show their username over the option they chose,
                    // pulse our choice, play the thrill music, then score after AFTER_ANSWER_DELAY
                    // seconds.
                    if(state == GameState.AnswerThrill){
						Toolkit.Logv(tag, "@setNewOnClickListener, I am at state " + String.valueOf(state));

						{

							// take the answer from server and indicate it for the user
							if (opponentAnswers.size() > questionIndex) {
								Answer opAnswer = opponentAnswers.get(questionIndex);
								// An opponent timeout is stored as answer -1, so no label is shown
								// for it.
								if (opAnswer != null && opAnswer.getAnswer() >= 0) {
									usernamePopup[opAnswer.getAnswer()].setVisibility(View.VISIBLE);
									usernamePopup[opAnswer.getAnswer()].setText(opponentUsername);
								}
							}
						}

						if (animationsEnabled) {
							answerButtons[buttonId].startAnimation(AnimationUtils.loadAnimation(GameQuestionActivity.this, R.anim.slightscaleup_repeated_4_times));
						}

						playMusic(MusicType.Thrill);

						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// AnswerThrill must become AnswerResponse before scoring, because
								// answerResult's delayed nextState expects AnswerResponse.
								GameQuestionActivity.this.nextState();
								GameQuestionActivity.this.answerResult(buttonId);
							}
						}, AFTER_ANSWER_DELAY * 1000);

					}

					else{
						// No reveal when the opponent has not played; the result shows at once.
						answerResult(buttonId);
					}
					// Update btn states
					for(int i = 0; i < answerButtons.length; i++)
                        answerButtons[i].setClickable(false);
				}
			}
		});

	}

	private void slideInOptionButtons() {
		for (int i = 0; i < answerButtons.length; i++) {
			if (animationsEnabled) {
				// Slide-ins are staggered by 100 ms per button: 0, 100, 200 and 300 ms.
				answerButtons[i].startAnimation(AnimationsPack.slideIn(this,i * 100));
			}
			answerButtons[i].setVisibility(View.VISIBLE);
			answerButtons[i].setClickable(true);
		}
	}

	private void slideOutOptionButtons() {
		if (animationsEnabled) {
			// With animations the buttons slide out in the same stagger; without them they are
			// hidden directly.
			for (int i = 0; i < answerButtons.length; i++) {
                answerButtons[i].startAnimation(AnimationsPack.slideOut(this, i * 100));
                answerButtons[i].setClickable(false);
			}
		} else {
			for (int i = 0; i < answerButtons.length; i++) {
				answerButtons[i].setVisibility(View.INVISIBLE);
				answerButtons[i].setClickable(false);
			}
		}
	}

	public void showGoToNextQuestionAndRatingAndFeedbackButton(){
		
		Toolkit.Logi(tag, "at showGoToNextQuestionAndRatingAndFeedbackButton.");
		
		showRatingAndFeedbackButtons();

		// Chooses the label. At the last normal question with a bonus allowed, it offers the
		// bonus, for example size 3 and index 2. In QuestionsEnded it asks for a tap to continue,
		// and otherwise it offers the next question.
		if(questionIndex >= questions.size() - 1 && 
				GameHelper.shouldShowBonus(game, round, correctAnswers) && 
				state != GameState.QuestionsEnded){

			nextQuestionText.setText(R.string.quiz_view_label_next_bonus_question);
		}
		else if(state == GameState.QuestionsEnded){
			nextQuestionText.setText(R.string.touch_screen_to_continue);
		}
		else{
			nextQuestionText.setText(R.string.quiz_view_next_question);
		}


		// Buttons already hidden are not slid out again.
		if(answerButtons[0].getVisibility() != View.INVISIBLE){
			slideOutOptionButtons();
		}
		stopMusic();
	}

	private void showRatingAndFeedbackButtons(){
		Toolkit.Logd("QuestionBug", "showRatingAndFeedbackButtons");

		nextQuestionHolder.setVisibility(View.VISIBLE);
		thumbsUpLayout.setVisibility(View.VISIBLE);
		thumbsDownLayout.setVisibility(View.VISIBLE);
		badLayout.setVisibility(View.VISIBLE);
		
	}
	private void hideRatingAndFeedbackButtons(){
		
		Toolkit.Logd("QuestionBug", "hideRatingAndFeedbackButtons");

		nextQuestionHolder.setVisibility(View.INVISIBLE);
		thumbsUpLayout.setVisibility(View.INVISIBLE);
		thumbsDownLayout.setVisibility(View.INVISIBLE);
		badLayout.setVisibility(View.INVISIBLE);
	}

	private void disableClickabilityOfButtons() {
		for (int i = 0; i < answerButtons.length; i++) {
            answerButtons[i].setClickable(false);
		}
	}
	
	/**
	 * super is not called, so the back button does nothing on this screen.
	 */
	@Override
	public void onBackPressed(){
		//Disabling back button from device 

	}
	
    /**
     * Gets the visible question
     * @return - the question, either normal or bonus. Or null on error
     */
    public Question getQuestion(int i){
        // Any index at or past the number of normal questions returns the bonus question: with
        // three questions, 0 to 2 are normal and 3 is the bonus. Negative indexes return null.
        if(i>=0){
            if(i<round.getQuestions().size())        	
            	return round.getQuestions().get(i);
            else
            	return round.getBonusQuestion();
        } 
          
    	return null;   	
    }

    
    public void hideOpponentAnswers() {
    	
    	for (int i = 0; i< usernamePopup.length; i++) {
    		usernamePopup[i].setVisibility(View.INVISIBLE);
    	}
    	
    }
    
    @Override
	public void onDialogResult(int popupId, int resultCode, Object result) {
    	
    	Toolkit.Logd("GameQuestionActivity", "onDialogResult, popupId: " + popupId + ", result code: " + resultCode);
		
		// Switch
		switch (popupId) {
					
			// Report result: the next holder is hidden either way. Result code -1 only stores -1
			// as feedback and does not advance.
			case 19: {
				final int theResultCode = resultCode;
				Toolkit.Logw(tag,"REPORTED QUESTION WITH RESULT CODE: " + resultCode);
				
				nextQuestionHolder.setVisibility(View.INVISIBLE);
				
				// Any other code disables responses, fades the feedback holder, blinks the "bad"
				// confirmation, stores the code as the question's feedback and calls nextState.
				if(resultCode != -1){
					 responseButtonsEnabled = false;

					 Animation animFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_v2);
					
					 animFadeOut.setAnimationListener(new AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {}
						
						@Override
						public void onAnimationRepeat(Animation animation) {}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							
							Animation animBlink = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink_v2);
							final TextView feedbackResponse = (TextView) findViewById(R.id.txt_feedback_response_bad);
							
							animBlink.setAnimationListener(new AnimationListener() {
								
								@Override
								public void onAnimationStart(Animation animation) {
									
									feedbackResponse.setVisibility(View.VISIBLE);
									
								}
								
								@Override
								public void onAnimationRepeat(Animation animation) {
									
								}
								
								@Override
								public void onAnimationEnd(Animation animation) {
									
									feedbackResponse.setVisibility(View.INVISIBLE);
									
									// As with ratings, the bonus question has no entry in
									// myAnswers, so its feedback is not stored.
									if(myAnswers.size() > questionIndex) {
										myAnswers.get(questionIndex).setFeedback(theResultCode);
									}

									nextState();								
									
								}
							});
							
							feedbackResponse.startAnimation(animBlink);
							
							
							
						}
					});
					
					holderQuestionFeedback.startAnimation(animFadeOut);

				} else {
					if(myAnswers.size() > questionIndex) {
						myAnswers.get(questionIndex).setFeedback(theResultCode);
					}
				}

				break;
			}
			default:
			
		}
	}

	@Override
	public boolean runAnimation(int popupId) {		
		// Popups opened from here never get a custom animation.
		return false;
	}	

	@Override
	public void onDestroy() {
        // super runs first; then the interstitial is destroyed and any error from that is logged.
        super.onDestroy();  // Make sure super gets called before you add anything custom

        try{
        	if(mInterstitialAd != null) {
        		mInterstitialAd.destroy();
			}
        }
        catch(Exception e){
            Toolkit.Loge("Ads", e.getMessage() == null ? "GameQuestionActivity::onDestroy" : e.getMessage());
        }

        GoogleAnalyticsSessionManager.getInstance(getApplication()).decrementActivityCount();
        // Detaches drawable callbacks and empties the view tree before a garbage collection is
        // requested.
        unbindDrawables(findViewById(R.id.gamequestion_rootlinear));
        System.gc();
	}

    private void unbindDrawables(View view) {
        // Depth-first: clears each background's callback, recurses into children, then removes
        // them from their parent group.
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    @Override
	protected void myOnDestroy() {
		super.myOnDestroy();
		// Stopping the timer keeps its end callback from posting more state changes after
		// teardown.
		if(circleTimer != null) {
            circleTimer.stopTimer();
		}		

		isDestroying = true;
        unregisterInterruptedByCallListener();
	}

	public void playMusic(MusicType musicType){
        if(soundEnabled) {
            // Releases the previous player before creating another, so at most one track plays;
            // nothing happens when sound is off.
            if (music!=null){
                music.release();
                music=null;
            }
            if (musicType == MusicType.Default){
                music = MediaPlayer.create(this, R.raw.quizmusic);
            }
            else if (musicType == MusicType.Alternate){
                music = MediaPlayer.create(this, R.raw.quizmusic2);
            }
            else{
                music = MediaPlayer.create(this, R.raw.quiz_answer_thrill);
            }

            // MediaPlayer.create returns null when the track cannot be prepared, so playback is
            // skipped then; tracks do not loop.
            if (music !=null){
                music.setLooping(false);
                music.start();
            }
        }
	}

	public void stopMusic(){
		if (music !=null){
			// Stops without releasing; the next playMusic or releaseAllSounds frees the player.
			music.stop();
		}
	}

    private void playSound(int sound){
        if(soundEnabled && sound != -1 && soundPool != null) {
            AudioManager mgr = (AudioManager) getSystemService(AUDIO_SERVICE);
            float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
            float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Volume is the music stream's current level divided by its maximum, for example 6 /
            // 15 = 0.4, applied to both channels.
            float volume = streamVolumeCurrent / streamVolumeMax;

            soundPool.play(sound, volume, volume, 1, 0, 1f);
        }
    }

    private void initSounds() {
        if(soundEnabled) {
            // Runs in myOnCreate and on every resume, so any earlier pool is released before a new
            // one is built.
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }
            // Up to 10 simultaneous streams on the music stream; the IDs are reassigned on each
            // rebuild.
            soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
            CORRECT1 = soundPool.load(this, R.raw.correct, 1);
            CORRECT2 = soundPool.load(this, R.raw.correct2, 1);
            CORRECT3 = soundPool.load(this, R.raw.correct3, 1);
            ERROR = soundPool.load(this, R.raw.error, 1);
            ERROR3 = soundPool.load(this, R.raw.error3, 1);
        }
    }

    private void releaseAllSounds() {

        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        if (music != null) {
            music.release();
            music = null;
        }
    }

    private void setupInterrruptedByCallListener() {
        telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        interuptionListner = new InterruptedByCallListener();
        // Listens for call state changes; unregisterInterruptedByCallListener switches this off
        // with LISTEN_NONE.
        telManager.listen(interuptionListner, PhoneStateListener.LISTEN_CALL_STATE);

        Toolkit.Logi(tag, "Registered PhoneStateListener");
    }

    private void unregisterInterruptedByCallListener() {
        if(telManager != null) {
            telManager.listen(interuptionListner, PhoneStateListener.LISTEN_NONE);

            Toolkit.Logi(tag, "Unregistered PhoneStateListener");
        }
    }

    private class InterruptedByCallListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            // Only ringing sets the flag; myOnResume clears it and resumes the timer.
            if(TelephonyManager.CALL_STATE_RINGING == state) {
                interruptedByCall = true;
            }
        }
    }

	/**
	 * Dismissing the interstitial ends the activity; this is how the ad path leaves after
	 * postAndFinishGame shows the ad.
	 */
	private GenericInterstitialListener listener = new GenericInterstitialListener() {

		@Override
		public void onDismiss() {
			Toolkit.Logi(tag, "onInterstitialDismissed() called.");
			try{
				finish();
				}
			catch(Exception e){
				Toolkit.Loge(tag, "onInterstitialDismissed() called finish() but failed! " + e.getMessage());
				e.printStackTrace();
			}
		}

		@Override
		public void onLoaded() {
		}

		@Override
		public void onShow() {
		}

		@Override
		public void onFail() {
		}
	};}

/*
 * Shows a new-game screen with two flip cards, one for casual games and one for blitz games.
 * Tapping a card flips it to show three options: invite through Twitter, pick a friend, or ask for
 * a random opponent. The option layouts take taps only while their card's back is showing, and
 * each option runs its action when its bounce animation ends. The randomEnabled flag is shared by
 * both cards and blocks new random requests until a REQUESTS game list shows no game whose
 * opponent has user id -1; setRandomInvite shows that flag through the active and loading views.
 * The root layout also turns horizontal or vertical to match the screen orientation.
 */
package se.galvolin.quizcross.game.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.List;

import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.cache.events.GameListRefreshEvent;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.GameListType;
import se.galvolin.davinci.connector.RequestCallback;
import se.galvolin.davinci.connector.domains.Game;
import se.galvolin.davinci.connector.domains.GameList;
import se.galvolin.davinci.connector.domains.RegisterEvent;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.connector.domains.Wallet;
import se.galvolin.davinci.connector.domains.quizcross.QuizGame;
import se.galvolin.davinci.connector.requests.RequestRegisterEvent;
import se.galvolin.davinci.connector.requests.game.RequestRandomGame;
import se.galvolin.davinci.event.EventListener;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.commerce.CommerceHelper;
import se.galvolin.quizcross.core.BaseFragment;
import se.galvolin.quizcross.core.BaseFragmentActivity;
import se.galvolin.quizcross.core.MainActivity;
import se.galvolin.quizcross.core.statics.Statics;
import se.galvolin.quizcross.friends.FriendsListActivityTabs;
import se.galvolin.quizcross.game.tools.GameHelper;
import se.galvolin.quizcross.popups.objects.PopupDialogData;
import se.galvolin.quizcross.settings.shared.SharedSettings;
import se.galvolin.quizcross.social.twitter.TwitterHelper;
import se.galvolin.quizcross.util.AnimationsPack;
import se.galvolin.quizcross.util.Toolkit;

public class GameModeFragment extends BaseFragment {

	/**
	 * Inflated root of the screen; setLayoutOrientation casts it to LinearLayout, so the layout's
	 * top element must be one.
	 */
	private View rootView;

	/**
	 * True when a random-opponent request may be sent from either card. A random tap sets it to
	 * false, and updateRandomInvite or setRandomInvite can set it back.
	 */
	private boolean randomEnabled;

	/**
	 * Each card is a container holding a front cover and a back side; the flip animation runs on
	 * the container and switches which side is visible.
	 */
	private RelativeLayout casualGame, blitzGame, casualFront, casualBack, blitzFront, blitzBack;
	/**
	 * Per-card pairs on the back side: the loading view shows while a random game is pending, and
	 * the active view shows while a new random request is allowed.
	 */
	private LinearLayout loadingCasualRandom, loadingBlitzRandom, activeCasualRandom, activeBlitzRandom;

	/**
	 * Icons that play the bounce animation; the surrounding holder layouts below are the views
	 * that actually receive the taps.
	 */
	private ImageView casualTwitter, casualFriend, casualRandom, blitzTwitter, blitzFriend, blitzRandom;
	private LinearLayout casualFriendLayout, casualRandomLayout, casualTwitterLayout;
	private LinearLayout blitzFriendLayout, blitzRandomLayout, blitzTwitterLayout;

	/**
	 * Guards the card taps so a new flip cannot start while one is still running. It is cleared on
	 * tap and set again in onAnimationEnd of the flip.
	 */
	private boolean animationFinished = true;

	/**
	 * Log tag used by onActivityResult.
	 */
	private String tag = "GameModeFragment";

	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching, because the fragment framework adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.fragment_game_mode, container, false);

		casualGame = (RelativeLayout) rootView.findViewById(R.id.casualGame);
		blitzGame = (RelativeLayout) rootView.findViewById(R.id.blitzGame);
		casualFront = (RelativeLayout) rootView.findViewById(R.id.casualFrontCover);
		casualBack = (RelativeLayout) rootView.findViewById(R.id.casualBackSide);
		blitzFront = (RelativeLayout) rootView.findViewById(R.id.blitzFrontCover);
		blitzBack = (RelativeLayout) rootView.findViewById(R.id.blitzBackSide);

		// Looked up inside the back sides rather than rootView, so these ids only need to be
		// unique within their card.
		loadingCasualRandom = (LinearLayout) casualBack.findViewById(R.id.ll_loading_casual_random);
		loadingBlitzRandom = (LinearLayout) blitzBack.findViewById(R.id.ll_loading_blitz_random);
		activeCasualRandom = (LinearLayout) casualBack.findViewById(R.id.ll_active_casual_random);
		activeBlitzRandom = (LinearLayout) blitzBack.findViewById(R.id.ll_active_blitz_random);

		// The decorative logo and cloud animations run only when the user setting allows
		// animations; the flip and bounce animations run either way.
		if (SharedSettings.animationsEnabled.get()) {
			setAnimationsOfElements();
		}

		// These two calls assign the six holder layouts, so they must come before the setClickable
		// calls below or those would hit null fields.
		setupCasualClickListeners();
		setupBlitzClickListeners();

		// Both cards start front side up, so none of their options may react to taps until a flip
		// reveals them.
		casualFriendLayout.setClickable(false);
		casualRandomLayout.setClickable(false);
		casualTwitterLayout.setClickable(false);
		blitzFriendLayout.setClickable(false);
		blitzRandomLayout.setClickable(false);
		blitzTwitterLayout.setClickable(false);

		casualGame.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A second tap during a flip is ignored. Tapping one card also flips the other
				// card back to its front if its back is showing, so tapping casual while blitz is
				// open runs both flips at once.
				if (animationFinished) {
					animationFinished = false;
					flipCasual();
					if (blitzFront.getVisibility() == View.GONE) {
						flipBlitz();
					}
				}

			}
		});

		blitzGame.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (animationFinished) {
					animationFinished = false;
					flipBlitz();
					if (casualFront.getVisibility() == View.GONE) {
						flipCasual();
					}
				}
			}
		});
		// make sure random is activated
		randomEnabled = true;
		// Sets the random buttons from the cached REQUESTS list. Because randomEnabled is true
		// just before this, the views change here only if the cache already holds a pending random
		// game; a null cache leaves the inflated state.
		updateRandomInvite(DaVinci.getRefreshCacheHandler().getCachedGameList(GameListType.REQUESTS));
		BaseFragmentActivity.fixBackgroundRepeat(rootView);
		((BaseFragmentActivity)getActivity()).changeFonts((ViewGroup) rootView);
		// Applies the current orientation once at creation; onConfigurationChanged repeats it for
		// later rotations.
		setLayoutOrientation();
		return rootView;
	}

	private void flipBlitz() {

		// Flips around the card's centre, so halving width and height needs the view already laid
		// out; by the time a user taps it, it has real dimensions.
		AnimationsPack.FlipAnimator blitzAnimation = new AnimationsPack.FlipAnimator(blitzFront, blitzBack,
				blitzBack.getWidth() / 2, blitzBack.getHeight() / 2, 700);

		// A GONE front means the back is showing. The flip reverses to the front, and the options
		// are disabled at once, before the animation plays, so they cannot be tapped mid-flip.
		if (blitzFront.getVisibility() == View.GONE) {
			blitzFriendLayout.setClickable(false);
			blitzRandomLayout.setClickable(false);
			blitzTwitterLayout.setClickable(false);
			// back is showing, flip to front
			blitzAnimation.reverse();
		}
		else {
			// The front is showing, so the flip goes forward to the back and the options become
			// tappable right away.
			blitzFriendLayout.setClickable(true);
			blitzRandomLayout.setClickable(true);
			blitzTwitterLayout.setClickable(true);
		}

		blitzAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				animationFinished = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// Do nothing
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Re-opens taps on both cards. When two flips run together, whichever ends first
				// clears the guard.
				animationFinished = true;
			}
		});

		blitzGame.startAnimation(blitzAnimation);

	}

	private void flipCasual() {

		AnimationsPack.FlipAnimator casualAnimation = new AnimationsPack.FlipAnimator(casualFront, casualBack,
				casualBack.getWidth() / 2, casualBack.getHeight() / 2, 700);

		// Same rule as in flipBlitz: a GONE front means reverse to the front and disable the
		// options; otherwise flip to the back and enable them.
		if (casualFront.getVisibility() == View.GONE) {
			casualFriendLayout.setClickable(false);
			casualRandomLayout.setClickable(false);
			casualTwitterLayout.setClickable(false);
			// back is showing, flip to front
			casualAnimation.reverse();
		}
		else {
			casualFriendLayout.setClickable(true);
			casualRandomLayout.setClickable(true);
			casualTwitterLayout.setClickable(true);
		}

		casualAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				animationFinished = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// Do nothing
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animationFinished = true;
			}
		});
		casualGame.startAnimation(casualAnimation);
	}

	private void setAnimationsOfElements() {
		// setings animations for casualGame
		// logo
		ImageView casualLogo = (ImageView) rootView.findViewById(R.id.img_casual_logo);
		casualLogo.startAnimation(AnimationsPack.scaleUpAndDown(getActivity()));
		// clouds
		ImageView cloud1 = (ImageView) rootView.findViewById(R.id.img_cloud_1);
		cloud1.startAnimation(AnimationsPack.moveRightAndLeft(getActivity()));
		ImageView cloud2 = (ImageView) rootView.findViewById(R.id.img_cloud_2);
		cloud2.startAnimation(AnimationsPack.moveLeftAndRight(getActivity()));
		ImageView cloud3 = (ImageView) rootView.findViewById(R.id.img_cloud_3);
		cloud3.startAnimation(AnimationsPack.moveAround(getActivity()));
		// end for casual game.

		// setting animations for blitzGame
		final ImageView blitzLogo = (ImageView) rootView.findViewById(R.id.img_blitz_logo);
		// The thunder logo gets an AnimationDrawable. It is started from post() because starting a
		// frame animation before the view is attached to a window may show only the first frame.
		blitzLogo.setImageDrawable(getResources().getDrawable(R.drawable.thunder_animation));
		blitzLogo.post(new Runnable() {
			@Override
			public void run() {
				AnimationDrawable thunder = (AnimationDrawable) blitzLogo.getDrawable();
				thunder.start();
			}
		});

	}

	private void setupCasualClickListeners() {

		casualTwitter = (ImageView) rootView.findViewById(R.id.img_casual_twitter);
		casualFriend = (ImageView) rootView.findViewById(R.id.img_casual_friends);
		casualRandom = (ImageView) rootView.findViewById(R.id.img_casual_random);

		casualFriendLayout = (LinearLayout) rootView.findViewById(R.id.ll_casual_friends_holder);
		casualRandomLayout = (LinearLayout) rootView.findViewById(R.id.ll_casual_random_holder);
		casualTwitterLayout = (LinearLayout) rootView.findViewById(R.id.ll_casual_twitter_holder);

		// the animation to use
		final Animation bounceAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce);

		casualTwitterLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bounceAnim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
						// With the Twitter app installed, posts a tweet made from the user's
						// username and the web address. Otherwise opens the app's store page so
						// the user can install it.
						if (TwitterHelper.isTwitterInstalled(getActivity().getPackageManager())) {
							String tweet = getString(R.string.new_game_twitter_tweet_text, DaVinci.getUser()
									.getUsername())
									+ " " + Statics.WEB_URL;
							TwitterHelper.postTwitter(getActivity(), tweet);
						}
						else {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse("market://details?id=com.twitter.android"));
							getActivity().startActivity(i);
						}
					}

					// not in use:
					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationStart(Animation animation) {

					}
				});
				casualTwitter.startAnimation(bounceAnim);
			}
		});

		casualFriendLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bounceAnim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
						Intent friendIntent = new Intent(getActivity(), FriendsListActivityTabs.class);
						// Passes the casual game type so the friends screen knows which kind of
						// game to start.
						friendIntent.putExtra(Statics.BUNDLE_GAME_MODE, Statics.GAME_TYPE_CASUAL);
						startActivity(friendIntent);
					}

					// not in use:
					@Override
					public void onAnimationRepeat(Animation animation) {
						// not in use
					}

					@Override
					public void onAnimationStart(Animation animation) {
						// not in use
					}
				});
				casualFriend.startAnimation(bounceAnim);
			}
		});

		casualRandomLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The listener is left alone when the flag blocks the animation, so a running
				// bounce keeps its own action and nothing new is scheduled.
				if (!randomEnabled) {
					return;
				}
				bounceAnim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
						// Tracks the page view, then asks for a random game at the user's ranking.
						// When a Game comes back, the cache refresh is triggered so the game lists
						// can update.
						GoogleAnalyticsTracker.getInstance().trackPageView("game/start/randomOpponent");
						DaVinci.getExecutor().scheduleRequest(
								new RequestRandomGame(DaVinci.getUser().getRanking(), Statics.GAME_TYPE_CASUAL),
								new RequestCallback<Game>() {
						
							@Override
							public void received(DomainRequest<Game> request, Game response) {
								DaVinci.getRefreshCacheHandler().trigger(false);
							}
						});
					}

					// not in use:
					@Override
					public void onAnimationRepeat(Animation animation) {
						// not in use
					}

					@Override
					public void onAnimationStart(Animation animation) {
						// not in use
					}

				});
				// Cleared before the bounce starts, so a second tap on either card's random option
				// during the bounce returns at the guard above and no second request is sent. The
				// views stay in their active state until setRandomInvite runs.
				randomEnabled = false;
				casualRandom.startAnimation(bounceAnim);

			}
		});

	}

	private void setupBlitzClickListeners() {

		blitzTwitter = (ImageView) rootView.findViewById(R.id.img_blitz_twitter);
		blitzFriend = (ImageView) rootView.findViewById(R.id.img_blitz_friends);
		blitzRandom = (ImageView) rootView.findViewById(R.id.img_blitz_random);

		blitzFriendLayout = (LinearLayout) rootView.findViewById(R.id.ll_blitz_friends_holder);
		blitzRandomLayout = (LinearLayout) rootView.findViewById(R.id.ll_blitz_random_holder);
		blitzTwitterLayout = (LinearLayout) rootView.findViewById(R.id.ll_blitz_twitter_holder);

		// the animation to use for imageViews in this class
		final Animation bounceAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce);

		// add gametype blitz to listeners;

		blitzTwitterLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bounceAnim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
						if (TwitterHelper.isTwitterInstalled(getActivity().getPackageManager())) {
							String tweet = getString(R.string.new_game_twitter_tweet_text, DaVinci.getUser()
									.getUsername())
									+ " " + Statics.WEB_URL;
							TwitterHelper.postTwitter(getActivity(), tweet);
						}
						else {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse("market://details?id=com.twitter.android"));
							getActivity().startActivity(i);
						}
					}

					// not in use:
					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationStart(Animation animation) {

					}
				});
				blitzTwitter.startAnimation(bounceAnim);
			}
		});

		blitzFriendLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bounceAnim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
						Intent friendIntent = new Intent(getActivity(), FriendsListActivityTabs.class);
						// Blitz counterpart of the casual friend option; only the game type passed
						// on differs.
						friendIntent.putExtra(Statics.BUNDLE_GAME_MODE, Statics.GAME_TYPE_BLITZ);
						startActivity(friendIntent);
					}

					// not in use:
					@Override
					public void onAnimationRepeat(Animation animation) {
						// not in use
					}

					@Override
					public void onAnimationStart(Animation animation) {
						// not in use
					}
				});
				blitzFriend.startAnimation(bounceAnim);
			}
		});

		blitzRandomLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Shares randomEnabled with the casual card, so a pending random game of either
				// type blocks both random options.
				if (!randomEnabled) {
					return;
				}
				bounceAnim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
						// Same as the casual random request, but with its own tracking path and
						// the blitz game type.
						GoogleAnalyticsTracker.getInstance().trackPageView("game/start/randomOpponent/blitz");
						DaVinci.getExecutor().scheduleRequest(
								new RequestRandomGame(DaVinci.getUser().getRanking(), Statics.GAME_TYPE_BLITZ),
								new RequestCallback<Game>() {

							@Override
							public void received(DomainRequest<Game> request, Game response) {
								DaVinci.getRefreshCacheHandler().trigger(false);
							}
						});

					}

					// not in use:
					@Override
					public void onAnimationRepeat(Animation animation) {
						// not in use
					}

					@Override
					public void onAnimationStart(Animation animation) {
						// not in use
					}

				});
				randomEnabled = false;
				blitzRandom.startAnimation(bounceAnim);

			}
		});

	}

	/**
	 * Handles a RequestRandomGame event: both random options switch to loading and the host's main
	 * pager jumps to page 0. The cast requires the host activity to be a MainActivity.
	 */
	@EventListener
	public void onCreateRandomGame(RequestRandomGame event) {
		setRandomInvite(false);
		((MainActivity) getActivity()).getMainViewPager().setCurrentItem(0);
	}

	@EventListener
	public void onGameListRefreshEvent(GameListRefreshEvent event) {
		// Only REQUESTS lists decide whether a random invite is pending; refreshes of other list
		// types are ignored.
		if (event.getGameList().getType() == GameListType.REQUESTS) {
			updateRandomInvite(event.getGameList());
		}
	}

	@SuppressWarnings("unchecked")
	private void updateRandomInvite(GameList list) {
		// A missing list, for example an empty cache at startup, leaves the current state as it
		// is.
		if (list == null)
			return;

		// check if we are waiting for a random invite
		boolean random = true;
		// The raw double cast treats every game as a QuizGame; any other element type would throw
		// ClassCastException here. An opponent with user id -1 marks a pending random game, and
		// games without an opponent are skipped.
		for (QuizGame gameListObject : (List<QuizGame>) (List) list.getGames()) {
			User opponent = GameHelper.getOpponent(gameListObject);
			if (opponent != null && opponent.getUserId() == -1) {
				random = false;
				break;
			}
		}
		// Views change only on a real state change. Example: randomEnabled is false after a tap
		// and the list holds opponents with ids 7 and 12, so random is true, they differ, and both
		// random options become active again.
		if (randomEnabled != random) {
			Toolkit.Logd("RandomInvite", "Random changed to state: " + random);
			setRandomInvite(random);
		}

	}

	/**
	 * Keeps the flag and both cards' views in step: active views shown and loading views gone when
	 * random is allowed, the reverse when it is not.
	 */
	private void setRandomInvite(boolean random) {
		randomEnabled = random;
		if (random) {
			activeCasualRandom.setVisibility(View.VISIBLE);
			activeBlitzRandom.setVisibility(View.VISIBLE);
			loadingCasualRandom.setVisibility(View.GONE);
			loadingBlitzRandom.setVisibility(View.GONE);
		} else {
			activeCasualRandom.setVisibility(View.GONE);
			activeBlitzRandom.setVisibility(View.GONE);
			loadingCasualRandom.setVisibility(View.VISIBLE);
			loadingBlitzRandom.setVisibility(View.VISIBLE);
		}
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Toolkit.Logd(tag, "GameModeFragment, onActivityResult, requestCode: " + requestCode + ", resultCode:"
				+ resultCode);
		// For request code 1000, registers a "twitter.invite" event with the server. On an "ok"
		// status the user gets the star award configured for that event.
		if (requestCode == 1000) {
			Toolkit.Logd(tag, "resultCode: " + resultCode);
			DaVinci.getExecutor().scheduleRequest(new RequestRegisterEvent("twitter.invite"), new RequestCallback<RegisterEvent>() {

				@Override
				public void received(DomainRequest<RegisterEvent> request, RegisterEvent response) {
					Toolkit.Logd(tag, "RegisterEvent response: " + response.getStatus());
					if (response.getStatus().equals("ok")) {
						CommerceHelper.addStars(CommerceHelper.getAwardAmount(Wallet.Currency.STARS, "twitter.invite"));
					}
				}
			});
			
		}
		else {
			Toolkit.Logd(tag, "called super");
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onEntered() {
		// Logs the screen view each time the page is entered, and queues popup 1 with the host's
		// popup handler.
		FlurryAgent.logEvent("View/NewGame");
		((BaseFragmentActivity) getActivity()).getPopupHandler().addPopup(new PopupDialogData(1));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// This callback runs only when the host handles configuration changes itself; without it,
		// the orientation set at creation would stay in place after a rotation.
		setLayoutOrientation();
	}
	
	/**
	 * Cards sit side by side in landscape and stacked in portrait; any orientation other than
	 * landscape counts as portrait.
	 */
	private void setLayoutOrientation() {
		//get orientation to set it correctly
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			//change orientation of root element to horizontal
			((LinearLayout)rootView).setOrientation(LinearLayout.HORIZONTAL);
			} else {
				//change orientation of root element to vertical
				((LinearLayout)rootView).setOrientation(LinearLayout.VERTICAL);
			}
	}

}

/*
 * Shows a splash screen, reads the server settings, syncs in-app purchase state and then sends the
 * user to MainActivity or LoginActivity. The flow runs as a chain of asynchronous callbacks:
 * myOnResume schedules the settings read, its callback calls setupIapAndCommerce, and every IAP
 * outcome (and the premium case) ends in tryLogin. tryLogin either forwards an already logged-in
 * user or falls to tryAutologin, which tries stored credentials, then an account found by device
 * id, and otherwise opens the login screen. Login requests share loginCallback, which reads the
 * password from the tempPassword field, so that field must be set before each RequestLogin is
 * scheduled.
 */
package se.galvolin.quizcross.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.crashlytics.android.Crashlytics;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.security.MessageDigest;
import java.util.ArrayList;

import se.galvolin.ad.AdHandler;
import se.galvolin.davinci.Application;
import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.RequestCallback;
import se.galvolin.davinci.connector.ServerException;
import se.galvolin.davinci.connector.domains.Settings;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.connector.requests.RequestReadSettings;
import se.galvolin.davinci.connector.requests.user.RequestLogin;
import se.galvolin.davinci.connector.requests.user.RequestReadUserByDeviceId;
import se.galvolin.quizcross.MagQuiz;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.commerce.CommerceHelper;
import se.galvolin.quizcross.commerce.IAP;
import se.galvolin.quizcross.commerce.interfaces.IapConnectListener;
import se.galvolin.quizcross.login.LoginActivity;
import se.galvolin.quizcross.settings.shared.SharedSettings;
import se.galvolin.quizcross.social.facebook.tools.FacebookHelper;
import se.galvolin.quizcross.util.Toolkit;
import se.galvolin.quizcross.util.ga.GoogleAnalyticsSessionManager;
import se.galvolin.quizcross.util.iap.IabHelper;
import se.galvolin.quizcross.util.iap.IabResult;
import se.galvolin.quizcross.util.iap.Inventory;
import se.galvolin.quizcross.util.iap.Purchase;
import se.galvolin.quizcross.util.iap.SkuDetails;

/**
 * This activity shows the splash screen, reads the server settings and then makes the decision if the user should go
 * to Main Menu or the login screen.
 * 
 */
public class DispatchActivity extends BaseFragmentActivity
{
    /**
     * Log tag passed to every Toolkit log call in this activity.
     */
    private static String tag = "DispatchActivity";
    /**
     * Read from the intent extra "causedByReboot"; when true, tryAutologin skips the device-id
     * account lookup and opens the login screen directly.
     */
    private boolean causedByReboot = false;
    /**
     * Kept as a field so a later pass through tryAutologin can cancel a dialog that is still
     * showing before a new lookup is scheduled.
     */
    private AlertDialog deviceIdLoginDialog;
    /**
     * Set just before each RequestLogin is scheduled and copied into the returned User by
     * loginCallback, which runs after the request completes.
     */
    private String tempPassword;

	public DispatchActivity() 
	{
		super(false);
	}


    @Override
    public void onCreate(Bundle icicle) 
    {
		// The reboot flag is cleared here and again in myOnResume, so it is false whenever this
		// activity is created or resumed.
		MagQuiz.setReboot(false);
    	
		super.onCreate(icicle);
		Crashlytics.start(this);
     
        // getExtras() is null when the activity is started without extras; a Bundle without the
        // key makes getBoolean return false, so causedByReboot stays false in both cases.
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            causedByReboot = getIntent().getExtras().getBoolean("causedByReboot");
        }

        setContentView(R.layout.activity_splash);
        
        ImageView splashImage = (ImageView)findViewById(R.id.img_splash);
		// The splash bitmap is decoded through Toolkit with the display's width and height (p.x,
		// p.y) as the target size, rather than set straight from the resource.
		Point p = Toolkit.getDisplaySize(getWindowManager().getDefaultDisplay());
		splashImage.setImageBitmap(Toolkit.decodeSampledBitmapFromResource(getResources(), R.drawable.splash, p.x, p.y));

        
        ActionBar ab = getSupportActionBar();
        // The action bar is hidden, so it does not take space on the splash screen.
        ab.hide();
        
        getDeviceKeyHash();

		// Start a new GA session
		GoogleAnalyticsSessionManager.getInstance(getApplication()).incrementActivityCount();
		// The activity count raised just above is lowered again in onDestroy; each creation also
		// logs the two page views "/" and "/android".
		GoogleAnalyticsTracker.getInstance().trackPageView("/");
		GoogleAnalyticsTracker.getInstance().trackPageView("/android");
    }

    @Override
    public void myOnResume() 
    {
		// Runs on every resume, so the settings read and the dispatch below can happen more than
		// once if the activity is resumed again before it finishes.
		MagQuiz.setReboot(false);
    	
		super.myOnResume();

        // When library loading failed, a dialog that cannot be cancelled is shown and the return
        // below ends this method, so no settings read, purchase sync or login happens.
        if(MagQuiz.getProblemOccuredWhileLoadingLibraries())
        {
            final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    
            alertDialog.setCancelable(false);
    
            try
            {
                // Reading the string resource is wrapped because resources may be unusable here;
                // the fallback is a fixed English message.
                alertDialog.setMessage(getResources().getString(R.string.reinstall));
            }
            catch(Exception e)
            {
                alertDialog.setMessage("There is an error in your installation, please reinstall quizcross.");
            }
            
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
            {
                public void onClick(final DialogInterface dialog, final int which)
                {
                    // Launch Android Market
                    final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + getPackageName()));
                    startActivity(marketIntent);
                    finish();
                }
            });
            
            alertDialog.show();
            return;
        }
		
        /**
         * We are already logged in and continue with the current logged in user, which is stored inside {@link DaVinci}
         */
        if(DaVinci.isLoggedIn())
        {
        	// Both branches schedule the same settings request with the same callback steps; the
        	// logged-in state only changes the log line here and is checked again in tryLogin once
        	// purchase setup is done.
        	Toolkit.Logd(tag, "User has been already logged in");
        	
    		// Read the server settings
    		DaVinci.getExecutor().scheduleRequest(new RequestReadSettings("android-5a1914ca"), new RequestCallback<Settings>()
    		{
    			public void received(DomainRequest<Settings> request, Settings response)
    			{
    				// The settings are stored in DaVinci first; the ad handler is then configured
    				// from the ad part of the same response.
    				DaVinci.setServerSettings(response);
    				
    				// A failing ad setup is caught and logged (with the class name when the
    				// exception has no message), so the time difference and the IAP setup still
    				// run.
    				try
    				{
                		AdHandler.getInstance().initConfig(response.getAdConfig());
    				}
    				catch(Exception e)
    				{
    			    	// Failed to initialize the ad handler
    			    	Toolkit.Loge("Ads", e.getMessage() == null 
    			    			? this.getClass().toString() 
    			    			: e.getMessage());
    				}
    				
    				saveServerTimeDifference();
    				// This call is the only path onward from a successful settings read; it ends
    				// in tryLogin in every case.
    				setupIapAndCommerce();
    			}
    
    			public boolean onServerException(ServerException exception)
    			{
    			    // A FORCE_UPGRADE message leaves the activity open with no further step taken,
    			    // while any other server message finishes it; true is returned in both cases.
    			    switch(exception.getServerMessage())
    			    {
    				case FORCE_UPGRADE:
    				    break;
    
    				default:
    				    finish();
    				    break;
    			    }
    			    return true;
    			}
    		});
        }
        
        /**
         * The user is not logged in yet, so we read the settings of the application and make the decision based on that
         */
        else
        {
        	Toolkit.Logd(tag, "User WAS NOT already logged in");
    		// Read the server settings
    		DaVinci.getExecutor().scheduleRequest(new RequestReadSettings("android-5a1914ca"), new RequestCallback<Settings>()
    		{
    			public void received(DomainRequest<Settings> request, Settings response)
    			{
    				// Same sequence as the logged-in branch: store the settings, configure ads,
    				// save the time difference, then set up purchases.
    				DaVinci.setServerSettings(response);
    				
    				try
    				{
                		AdHandler.getInstance().initConfig(response.getAdConfig());
    				}
    				catch(Exception e)
    				{
    			    	// Failed to initialize the ad handler
    			    	Toolkit.Loge("Ads", e.getMessage() == null 
    			    			? this.getClass().toString() 
    			    			: e.getMessage());
    				}
    				
    				saveServerTimeDifference();
    				setupIapAndCommerce();
    			}
    
    			public boolean onServerException(ServerException exception)
    			{
    			    switch(exception.getServerMessage())
    			    {
    				case FORCE_UPGRADE:
    				    break;
    
    				default:
    				    finish();
    				    break;
    			    }
    			    return true;
    			}
    		});

        }
    }

	/**
	 * Premium users go straight to tryLogin. Otherwise a listener is registered before iapConnect
	 * is called, so the connect result reaches it; each of its three callbacks ends in tryLogin,
	 * directly or after the inventory query.
	 */
	private void setupIapAndCommerce()
    {
        // Only start the in app purchasing if we don't own the premium version
        if(!Toolkit.isPremium())
        {
	    	IAP.getInstance(this).setIapConnectListener(new IapConnectListener()
	    	{
				@Override
				public void iapConnectSucceeded()
				{
				    try
				    {
				    	Toolkit.Logd(tag, "IAP Connect success. Now, let's get the prices of the stuff and an inventory of the stuff we own");
				
					    // Get pricing for all SKUs our app handle
					    ArrayList<String> skus = new ArrayList<String>();
					    // These four SKU strings are also the keys used below for the price
					    // lookups and the ownership checks.
					    skus.add("adfree_and_stats");
					    skus.add("quizcross_stats");
					    skus.add("quizcross_opponent_stats");
					    skus.add("quizcross_profile_pictures_halloween");
					    
			    	    // The first argument asks for SKU details as well as purchases, which the
			    	    // getSkuDetails calls below read.
			    	    IAP.getInstance(DispatchActivity.this).getIabHelper().queryInventoryAsync(true, skus, new IabHelper.QueryInventoryFinishedListener()
					    {
							@Override
							public void onQueryInventoryFinished(IabResult result, Inventory inv)
							{
								// A null inventory skips all price and ownership syncing, but
								// tryLogin at the end still runs, so the login is not blocked.
								if(inv != null)
								{
									// Call was successful
									Toolkit.Logd(tag, "Finished querying the inventory");
									
									Toolkit.Logd(tag, "---- Products at the server ----");
									
									SkuDetails product = inv.getSkuDetails("adfree_and_stats");
									Toolkit.Logd(tag, "---- Product: "+product.getTitle()+" - "+product.getSku()+" -  " +
										""+product.getPrice());
									// Each store price is saved in SharedSettings under the SKU
									// string reported by the store.
									SharedSettings.setMarketPlacePrice(DispatchActivity.this, product.getSku(), product.getPrice());
									
									product = inv.getSkuDetails("quizcross_stats");
									Toolkit.Logd(tag, "---- Product: "+product.getTitle()+" - "+product.getSku()+" -  " +
										""+product.getPrice());
									SharedSettings.setMarketPlacePrice(DispatchActivity.this, product.getSku(), product.getPrice());

									product = inv.getSkuDetails("quizcross_opponent_stats");
									Toolkit.Logd(tag, "---- Product: "+product.getTitle()+" - "+product.getSku()+" -  " +
										""+product.getPrice());
									SharedSettings.setMarketPlacePrice(DispatchActivity.this, product.getSku(), product.getPrice());

									product = inv.getSkuDetails("quizcross_profile_pictures_halloween");
									Toolkit.Logd(tag, "---- Product: "+product.getTitle()+" - "+product.getSku()+" -  " +
										""+product.getPrice());
									SharedSettings.setMarketPlacePrice(DispatchActivity.this, product.getSku(), product.getPrice());
									
									Toolkit.Logd(tag, "**** Products I own ****");
									
									// Check to see if we own this item in Play
									Purchase owned = inv.getPurchase("adfree_and_stats");
									// The local flag is read only for the log message; a store
									// purchase sets the flag to true, and a missing purchase
									// leaves the flag unchanged, so this sync never clears a local
									// purchase.
									boolean ownPremium = SharedSettings.getFeatureBought(DispatchActivity.this, "adfree_and_stats");
									if(owned != null)
									{
										Toolkit.Logi(tag, "**** Purchase: The server says I own PREMIUM ("+owned.getSku()+") and locally I say "+ownPremium);
										
										SharedSettings.setFeatureBought(DispatchActivity.this, "adfree_and_stats", true);
										// Only the premium product also records its SKU in
										// premiumSku.
										SharedSettings.premiumSku.set("adfree_and_stats");
									}
									else
									{
										Toolkit.Loge(tag, "**** Purchase: The server says I don't own PREMIUM and locally I say "+ownPremium);
									}

									owned = inv.getPurchase("quizcross_stats");
									boolean ownStats = SharedSettings.getFeatureBought(DispatchActivity.this, "quizcross_stats");
									if(owned != null)
									{
										Toolkit.Logi(tag, "**** Purchase: The server says I own STATS ("+owned.getSku()+") and locally I say "+ownStats);
										SharedSettings.setFeatureBought(DispatchActivity.this, "quizcross_stats", true);
									}
									else
									{
										Toolkit.Loge(tag, "**** Purchase: The server says I don't own STATS and locally I say "+ownStats);
									}

									owned = inv.getPurchase("quizcross_opponent_stats");
									boolean ownOpponentStats = SharedSettings.getFeatureBought(DispatchActivity.this, "quizcross_opponent_stats");
									if(owned != null)
									{
										Toolkit.Logi(tag, "**** Purchase: The server says I own OPPONENT STATS ("+owned.getSku()+") and locally I say "+ownOpponentStats);
										SharedSettings.setFeatureBought(DispatchActivity.this, "quizcross_opponent_stats", true);
									}
									else
									{
										Toolkit.Loge(tag, "**** Purchase: The server says I don't own OPPONENT STATS and locally I say "+ownOpponentStats);
									}

									owned = inv.getPurchase("quizcross_profile_pictures_halloween");
									boolean ownAvatars1 = SharedSettings.getFeatureBought(DispatchActivity.this, "quizcross_profile_pictures_halloween");
									if(owned != null)
									{
										Toolkit.Logi(tag, "**** Purchase: The server says I own AVATAR 1 ("+owned.getSku()+") and locally I say "+ownAvatars1);
										SharedSettings.setFeatureBought(DispatchActivity.this, "quizcross_profile_pictures_halloween", true);
									}
									else
									{
										Toolkit.Loge(tag, "**** Purchase: The server says I don't own AVATAR 1 and locally I say "+ownAvatars1);
									}
								}
								
								// Called whether or not the inventory was returned.
								tryLogin();
							}
						});
				    }
				    catch(IllegalStateException e)
				    {
				    	// Only an IllegalStateException from starting the query is caught here;
				    	// login still goes ahead without a purchase sync.
				    	Toolkit.Loge(tag, "iapConnect() IllegalStateException: "+e.getStackTrace());
					    tryLogin();
				    }								
				}
		
				/**
				 * Called when the IAP connect fails
				 * 
				 */
				@Override
				public void iapConnectFailed()
				{
				    // A failed connect skips the inventory sync and goes on to login.
				    Toolkit.Logd(tag, "IAP Connect failed");
				    tryLogin();
				}
		
				/**
				 * Called when the IAP subsystem is already connected
				 * 
				 */
				@Override
				public void iapAlreadyConnected()
				{
				    // When IAP is already connected, no inventory query is made on this pass.
				    tryLogin();
				}
	    	});
        	
        	// Connecting starts only after the listener above is set; the commerce details are
        	// read right after, independently of the connect result.
        	IAP.getInstance(this).iapConnect();
        	
        	// Read commerce settings
        	CommerceHelper.readCommerceDetails();
        }
        else
        {
        	// Premium users skip IAP setup and the commerce read entirely.
        	tryLogin();
        }
    }

	// Save the difference between our time and the server's to SharedSettings
	private void saveServerTimeDifference()
	{
		// The difference is in milliseconds and split into minutes and seconds for the log only,
		// e.g. 125500 gives m = 2 and s = 5; Java division truncates toward zero, so -125500 gives
		// -2 and -5. The full millisecond value is what gets stored.
		long dif = Toolkit.getServerTimeDifference();
		int m = (int)((dif / 1000) / 60);
		int s = (int)((dif / 1000) % 60);
		Toolkit.Logd(tag, "I got the server time dif to be " + dif + ", in seconds : " + (int) dif / 1000 + ", in mm:ss : " + m + ":" + s);
		SharedSettings.setServerTimeDif(this, dif);
	}
	
	/**
	 * Looks up this package's signing signatures and feeds each one into a fresh SHA
	 * MessageDigest; any exception, such as a missing package or algorithm, is printed and ignored
	 * so the splash setup continues.
	 */
	private void getDeviceKeyHash()
	{
    	try
    	{
			PackageInfo info = getPackageManager().getPackageInfo(this.getPackageName(), 
					PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures)
			{
			    MessageDigest md = MessageDigest.getInstance("SHA");
			    md.update(signature.toByteArray());
			}
		}                                                                                                                                  
    	catch (Exception e)
    	{
			e.printStackTrace();
		}
	}

	/**
	 * Runs at the end of the purchase setup; a logged-in user goes to MainActivity and this
	 * activity finishes, otherwise the autologin chain decides the destination.
	 */
	private void tryLogin()
	{
        /**
         * We are already logged in and continue with the current logged in user, which is stored inside {@link DaVinci}
         */
        if(DaVinci.isLoggedIn())
        {
        	Toolkit.Logd(tag, "FORWARDING USER TO MainActivity. User has been already logged in");
        	
    	    Intent i = new Intent(DispatchActivity.this, MainActivity.class);
    	    startActivity(i);
    	    finish();
        }
        
        /**
         * The user is not logged in yet, so we try the autologin
         */
        else
        {
        	Toolkit.Logd(tag, "FORWARDING USER TO MainActivity. User WAS NOT already logged in");
    		tryAutologin();
        }
	}

    /**
     * This function will try the autologin of the user, by using stored private data. If everything works well, we will go to MainActivity, where we will continue loading,
     * otherwise we will send the user to the LoginActivity, where he can do the normal type of login.
     * 
     */
    private void tryAutologin()
    {
        /**
         * We have entered username and password in previous session.
         * We will try to do an automatic login with those
         */
        if(DaVinci.isLoggedInLocally()) 
        {
        	// Stored credentials are used; the password goes into tempPassword before the request
        	// so loginCallback can attach it to the returned user.
        	tempPassword = DaVinci.getPassword().get();
            DaVinci.getExecutor().scheduleRequest(new RequestLogin(DaVinci.getUsername().get(), tempPassword, Toolkit.getDeviceId(this), false), loginCallback);
        }
        /**
         * We have not entered username and password in previous session.
         */
        else
        {
            // After a reboot the device-id lookup is skipped and the normal login screen is shown.
            if(!causedByReboot)
            {
                if(deviceIdLoginDialog != null)
                {
                	// A dialog from an earlier lookup is cancelled so two account dialogs are not
                	// stacked.
                	deviceIdLoginDialog.cancel();
                }
                
               final String deviceId = Toolkit.getDeviceId(this);
               
               // Looks up an account tied to this device id and asks the user whether to use it;
               // the answer leads either to a login with that account or to the login screen.
               DaVinci.getExecutor().scheduleRequest(new RequestReadUserByDeviceId(deviceId), new RequestCallback<User>()
                {
                public void received(DomainRequest<User> request, User response)
                {
                    final User user = response;
                    String dialogText;
                    // The message is chosen from the account's application list: if it contains
                    // the other application's identifier but not this app's, the hint text is
                    // used; in every other case the text naming the account's username is used.
                    boolean havePlayedRuzzle = user.getApplications().contains(Application.RUZZLE.getIdentifier());
                    boolean havePlayedQuizCross = user.getApplications().contains(Application.QUIZCROSS.getIdentifier());
                    
                    //Message for Ruzzle players having no playtime in QuizCross
                    if(havePlayedRuzzle && !havePlayedQuizCross)
                    {
                        dialogText = getString(R.string.hint_login_ruzzle_account_body);
                    }
                    //Otherwise display the message telling that the device has been used by another user
                    else
                    {
                        dialogText = getString(R.string.this_device_have_previously_been_used_by_user__do_you_want_to_use_this_account, user.getUsername()); 
                    }
                    
                    deviceIdLoginDialog = new AlertDialog.Builder(DispatchActivity.this).create();
                    deviceIdLoginDialog.setCancelable(false);
                    deviceIdLoginDialog.setTitle(getResources().getString(R.string.hint_login_ruzzle_account_title));
                    deviceIdLoginDialog.setMessage(dialogText);
                    deviceIdLoginDialog.setButton(DialogInterface.BUTTON1, getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
                     {
                     public void onClick(final DialogInterface dialog, final int which)
                     {
                        // Remember the username and password for the next run
                        DaVinci.enableAutologin(user.getUsername(), user.getPassword());

                    	// Keep the password for the login callback
                    	tempPassword = user.getPassword();
                        
                        DaVinci.getExecutor().scheduleRequest(new RequestLogin(user.getUsername(), user.getPassword(), Toolkit.getDeviceId(DispatchActivity.this), false), loginCallback);
                     }
                     });
                    deviceIdLoginDialog.setButton(DialogInterface.BUTTON2, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                     {
                     public void onClick(final DialogInterface dialog, final int which)
                     {
                    			// Declining the suggested account leads to the normal login
                    			// screen.
                    			sendUserToLoginScrenn();
                     }
                     });

                    // Only show the dialog if the activity is in the running state
                    if(!isFinishing()) 
                    {
                    	deviceIdLoginDialog.show();
                    }
                }
                
                public boolean onServerException(ServerException exception)
                {
                    // Any server error on the device-id lookup sends the user to the login screen.
                    sendUserToLoginScrenn();
                    return true;
                }
                });
            }
            else
            {
            	sendUserToLoginScrenn();
            }
        }
    }

    /**
     * This callback function will handle any kind of communication you can do with the server while you are trying to login
     * 
     */
    private RequestCallback<User> loginCallback = new RequestCallback<User>()
    {
	// On a successful login the returned User gets the password that was sent, from tempPassword,
	// before DaVinci.loginUser records it; then MainActivity starts and this activity finishes.
	@Override
	public void received(DomainRequest<User> request, User response)
	{
		// Keep the password that was used to log in
		response.setPassword(tempPassword);
		// Notify DaVinci about our successful login
		DaVinci.loginUser(response);
		
		// If player is missing the user profile, let's fetch the age range from Facebook
		if(SharedSettings.userProfile.get() == -1)
		{
			FacebookHelper.updateAgeRangeAsync(getApplicationContext(), DaVinci.getUser()
					.getUserId());
		}

		Intent i = new Intent(DispatchActivity.this, MainActivity.class);
		startActivity(i);
		finish();
	}

	@Override
	public boolean onServerException(ServerException exception)
	{
		switch(exception.getServerMessage())
		{
		// FORCE_UPGRADE returns true without navigating anywhere, leaving the activity open.
		case FORCE_UPGRADE:
			return true;
	
		/**
		 * We failed the autologin, e.g. because the user was deleted
		 * or the password was changed from another client.
		 */
		case UNKOWN_USERNAME:
		// For an unknown user or wrong password, autologin is turned off and tryAutologin runs
		// again, so it takes whichever branch the changed stored state now selects; this is the
		// only case that returns false.
		case WRONG_PASSWORD:
			DaVinci.disableAutoLogin();
			tryAutologin();
			return false;

		default:
			break;
		}
	
		// Every other server message ends at the login screen.
		sendUserToLoginScrenn();
	        return true;
	}
    };

	/** 
	 * Start the Login activity
	 */
    private void sendUserToLoginScrenn()
    {
    	Intent intent = new Intent(DispatchActivity.this, LoginActivity.class);
    	startActivity(intent);
    	// Finishing right after starting LoginActivity removes the splash from the back stack.
    	finish();
    }

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// The GA activity count is lowered here to match the increment in onCreate.
		Toolkit.Logw(tag, "*************************************************************** onDestroy, clearing stuff");

		// End the current GA session
		GoogleAnalyticsSessionManager.getInstance(getApplication()).decrementActivityCount();

        // Unbind drawables
        View view = findViewById(R.id.rootView);
        
        unbindDrawables(view);
        // Garbage collection is requested after the view tree has been unbound.
        System.gc();
	}

	
    /**
     * Walks the view tree depth-first: it clears each background's callback, recurses into every
     * child, and then empties each ViewGroup. A null view, for example when R.id.rootView is not
     * found, does nothing.
     */
    private void unbindDrawables(View view)
    {
        if(view != null)
        {
            if(view.getBackground() != null)
            {
            	view.getBackground().setCallback(null);
            }
            if(view instanceof ViewGroup)
            {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

}

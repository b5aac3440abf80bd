package se.galvolin.quizcross.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.connector.domains.User;
import se.galvolin.davinci.util.Avatarable;
import se.galvolin.quizcross.R;
import se.galvolin.quizcross.core.BaseFragmentActivity;

/**
 * 
 * Extension of android.widget.ImageView that provides round corner avatars.
 * It can represent a normal avatar provided by the system using a user's
 * avatar identifier or a Facebook avatar from its provided image.
 */
public class AvatarView extends ImageView {
	
	/** some constants **/
	
	// Facebook profile picture API.
	private static final String FB_PROFILE_PIC_ID 	= "FBID";
	/**
	 * The "FBID" placeholder is swapped for the Facebook id with String.replace, so the token must
	 * not appear anywhere else in this URL.
	 */
	private static final String FB_PROFILE_PIC_URL 	= "https://graph.facebook.com/"+FB_PROFILE_PIC_ID+"/picture?type=large";
	// memory cache expiration time settings for Facebook avatar
	private static final String ME_AVATAR_CLEARED_DATE = "ME_AVATAR_LOADING_DATE";
	// avatar loading date expiration time in ms -- 2 days.
	private static final long 	ME_AVATAR_MAX_DATE = 172800000L;
	// image load status
	private static boolean		sImageLoaderInit = false;
	// avatar look constants
	private static final float 	FB_AVATAR_CORNER_RADIUS = 7.0f;
	private static final int	FB_AVATAR_BORDER_W = 1;
	private static final int 	BORDER_COLOR = 0XFF000000;

    /**
     * When true, the next onDraw rebuilds mOutput from the current bitmap drawable. mOutput holds
     * the rounded, bordered result, which is drawn in place of the drawable.
     */
    private boolean shouldInitDrawable = false;
    private Bitmap mOutput = null;

	public AvatarView(Context context) {
		super(context);
	}

	public AvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AvatarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Initializes the Facebook avatar drawable to a default drawable from the resource folder.
	 */
	public void loadDefaultFBAvatar() {
        // The flag is set before the image changes so that the default picture is also rounded on
        // the next draw, if it is a BitmapDrawable.
        shouldInitDrawable = true;
		try {
			setImageResource(R.drawable.default_facebook_avatar);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Return the drawable of the normal user's avatar.
	 * @param user An object implementing Avatarable interface.
	 * @param ctx Given application context.
	 */
	public Drawable getNormalAvatarDrawable(Avatarable user, Context ctx) {
		// check if the given data is valid
		if(user != null && user.getAvatarId() != 0){ 
			//  get avatar ID
	        String avalabel;
	        // Pads the id to four digits: 7 gives avatar_set_0007, 42 gives avatar_set_0042 and
	        // 123 gives avatar_set_123.
	        if (user.getAvatarId() <= 99) {
	            if (user.getAvatarId() <= 9) {
	                avalabel = "avatar_set_000" + user.getAvatarId();
	            } else {
	                avalabel = "avatar_set_00" + user.getAvatarId();
	            }
	        } else {
	            avalabel = "avatar_set_" + user.getAvatarId();
	        }
	        try {
	            // getIdentifier returns 0 when no drawable has that name. getDrawable(0) then
	            // throws NotFoundException, which falls through to the default avatar.
	            int resID = ctx.getResources().getIdentifier(avalabel, "drawable", ctx.getPackageName());
	            return ctx.getResources().getDrawable(resID);
	        } catch (Resources.NotFoundException e) {
	            e.printStackTrace();
	        } catch (OutOfMemoryError e) {
	        	e.printStackTrace();
	        }
		}
		// return the default avatar
		return ctx.getResources().getDrawable(R.drawable.default_avatar);		
	}
	
	/**
	 * Loads a given user normal or Facebook avatar.
	 * @param user An object implementing Avatarable interface.
	 * @param activity The activity used as context.
	 * @param ignoreUserConfig If true, the Facebook avatar is loaded regardless of the user's setting.
	 */
	public void loadUserAvatar(Avatarable user, BaseFragmentActivity activity, boolean ignoreUserConfig) {
		// A null user leaves the current image untouched.
		if(user != null){
			// check if user is using a facebook image as a avatar
			if(!ignoreUserConfig && !user.isUsingFacebookImage()){
				setImageDrawable(getNormalAvatarDrawable(user, activity));
                // Drops any earlier rounded bitmap and clears the flag, so onDraw shows this
                // drawable as it is.
                mOutput = null;
                shouldInitDrawable = false;
			}
			else
				loadFBAvatar(user.getFacebookId(), activity);
		}
	}
	
	/**
	 * Loads a given user normal or Facebook avatar.
	 * @param user An object implementing Avatarable interface.
	 * @param activity The activity used as context.
	 */
	public void loadUserAvatar(Avatarable user, BaseFragmentActivity activity) {
		loadUserAvatar(user, activity, false);		
	}
	
	/**
	 * This will initialize the avatar using an  
	 * async task that loads the bitmap once it posts back to the main thread
	 * @param user
	 * @param activity
	 */
	public void loadUserAvatarWithAsyncTask(Avatarable user, BaseFragmentActivity activity) {
		// A new task is created for each call because an AsyncTask instance can only be executed
		// once.
		BitmapWorkerTask task = new BitmapWorkerTask(user, activity);
		task.execute();
	}	
	
	/**
	 * Loads an image representing a Facebook avatar using the ImageLoader library.
	 * @param facebookId The Facebook ID number.
	 * @param activity The activity used as context.
	 */
	public void loadFBAvatar(final String facebookId, final BaseFragmentActivity activity) {
		// The default picture is shown while the download runs. Any exception during setup also
		// ends on the default.
		try{
			// static avatar settings
			loadDefaultFBAvatar();
			// init image loader library
			initImageLoaderLibrary(activity);
			// set the current image loader display options
			DisplayImageOptions options = new DisplayImageOptions.Builder()
										  .cacheInMemory(true)
										  .cacheOnDisc(true)
										  .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
										  .bitmapConfig(Bitmap.Config.RGB_565)
										  .build();			
			// create the url and load the image
			ImageLoader.getInstance().displayImage(FB_PROFILE_PIC_URL.replace(FB_PROFILE_PIC_ID, facebookId), 
												   this, options,
				    new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {}
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) { 
						loadDefaultFBAvatar();						
					}
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
                        // this loaded image is only temporary, at first it need to be rounded corners.
						if(loadedImage == null)
							loadDefaultFBAvatar();
						else{
							// Set before setImageBitmap so the draw that follows rounds the
							// downloaded bitmap.
							shouldInitDrawable = true;
							setImageBitmap(loadedImage);
	                        User user = DaVinci.getUser();
	                        if(user != null)
	                        	if(user.getFacebookId() != null){
		                        	// Cache cleanup runs only when the loaded avatar belongs to
		                        	// the current DaVinci user.
		                        	if(user.getFacebookId().compareTo(facebookId) == 0){
		                        		// load completed our next step is clean up the memory cache
		                        		new RemoveMeAvatar(activity, FB_PROFILE_PIC_URL.replace(FB_PROFILE_PIC_ID, facebookId)).execute();
		                        	}
	                        	}
	                    }
					}
					@Override
					public void onLoadingCancelled(String imageUri, View view) {}
			});
        }catch(Exception e){
           	loadDefaultFBAvatar();
        }
	}

    /**
     * Render the avatar's image to a rounded corner bitmap on the first pass
     * and then save the result for later use in the next pass.
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Only a bitmap drawable can be rounded, and createBitmap throws on a zero size. Every
        // other case draws normally.
        if (!(getDrawable() instanceof BitmapDrawable) ||
             this.getWidth() == 0 || this.getHeight() == 0) {
            super.onDraw(canvas);
            return;
        }
        try {
            if (shouldInitDrawable) {
                Bitmap fullSizeBitmap = ((BitmapDrawable) getDrawable()).getBitmap();
                int scaledWidth = getMeasuredWidth() - getPaddingRight() - getPaddingLeft();
                int scaledHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

                // Center-crops to a square: a 200x300 bitmap gives minSide 200 and a source rect
                // of (0,50,200,250).
                float minSide = Math.min(fullSizeBitmap.getWidth(), fullSizeBitmap.getHeight());
                RectF defaultRect = new RectF(0, 0, minSide, minSide);
                defaultRect.offset((fullSizeBitmap.getWidth() - minSide) / 2,
                        (fullSizeBitmap.getHeight() - minSide) / 2);

                RectF screenRect = new RectF(0, 0, scaledWidth, scaledHeight);

                Matrix defToScreenMatrix = new Matrix();
                // CENTER keeps the aspect ratio, so in a non-square content area the square leaves
                // transparent margins.
                defToScreenMatrix.setRectToRect(defaultRect, screenRect, Matrix.ScaleToFit.CENTER);
                // If padding leaves no room, createBitmap throws and the catch below sets the
                // default avatar.
                Bitmap output = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
                new Canvas(output).drawBitmap(fullSizeBitmap, defToScreenMatrix, null);
                // Each side shrinks by two border widths so the bordered result matches the
                // content size. A 100x100 render is cut to a 98x98 rounded bitmap from its
                // top-left, then framed back to 100x100.
                Bitmap roundBitmap = getRoundedCornerBitmap(getContext(), output,
                        scaledWidth - 2 * FB_AVATAR_BORDER_W, scaledHeight - 2 * FB_AVATAR_BORDER_W);
                mOutput = getBorderedBitmap(roundBitmap);
                // Only the intermediates are recycled; mOutput is kept for later draws.
                output.recycle();
                roundBitmap.recycle();
                shouldInitDrawable = false;
            }
        } catch (Exception e) {
        	// The flag is still set after a failure, so the next onDraw retries with this default
        	// drawable.
        	setImageResource(R.drawable.default_avatar);
        }
        // mOutput covers only the content area, so it is placed at the padding offset.
        if (mOutput != null)
            canvas.drawBitmap(mOutput, getPaddingLeft(), getPaddingTop(), null);
        else
            super.onDraw(canvas);
    }

	/**
	 * Returns the given bitmap surrounded by a rounded border of BORDER_COLOR.
	 * @param bmp Some input bitmap.
	 */
	private Bitmap getBorderedBitmap(Bitmap bmp){
		int color = BORDER_COLOR;
		Bitmap output = Bitmap.createBitmap(bmp.getWidth() + 2 * FB_AVATAR_BORDER_W,
				                            bmp.getHeight() + 2 * FB_AVATAR_BORDER_W, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();

        paint.setColor(color);
		canvas.drawARGB(0, 0, 0, 0);
        
        // draw the border
        Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
        Rect dest = new Rect(src);
        Rect outerDest = new Rect(0, 0, output.getWidth(), output.getHeight());
        
        dest.offset(FB_AVATAR_BORDER_W, FB_AVATAR_BORDER_W);
        
        // The corner radius grows with the square of the size ratio. For a 98 px inner bitmap the
        // outer radius is 7 * (100/98)^2, about 7.29.
        float outerRadius = FB_AVATAR_CORNER_RADIUS * (float)Math.pow(((double)output.getWidth() / bmp.getWidth()), 2);

        // First a rounded rect is filled in the border color. The bitmap is then drawn inset by
        // the border width on top, and its transparent corners let the border show through.
        canvas.drawRoundRect(new RectF(outerDest), outerRadius, outerRadius, paint);        
        canvas.drawBitmap(bmp, src, dest, paint);
        
        return output;
	}
	
    /**
	 * Returns a round rectangle bitmap with a given fixed rounded corner value.
	 * @param ctx The application context.
	 * @param input An input bitmap.
	 * @param w The expected width of the output bitmap.
	 * @param h The expected height of the output bitmap.
	 */
	private Bitmap getRoundedCornerBitmap(Context ctx, Bitmap input, int w, int h){
		float radius = FB_AVATAR_CORNER_RADIUS;
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);        
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, w, h);
        
		canvas.drawARGB(0, 0, 0, 0);

        // The round rect acts as a mask. With SRC_IN, the input pixels survive only where the mask
        // is opaque, so the corners come out transparent.
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(input, rect, rect, paint);
        
        return output;
	}
	
	/**
	 * Initialize the image loader library.
	 * @param ctx Some application context.
	 */
	private void initImageLoaderLibrary(Context ctx){
		// The static flag means the shared ImageLoader is configured once per process for all
		// views.
		if(!sImageLoaderInit){
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ctx)
		            .memoryCacheExtraOptions(480, 800)
		            .threadPoolSize(3)
		            .threadPriority(Thread.NORM_PRIORITY - 1)
		            .denyCacheImageMultipleSizesInMemory()
		            .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
		        	.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
		            .tasksProcessingOrder(QueueProcessingType.FIFO)
		            .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
		            .build();		
			ImageLoader.getInstance().init(config);
			// make sure this won't happen again
			sImageLoaderInit = true;
		}
	}
	
	/**
	 * Implements an async task that can handle the loading of a user avatar.
	 */
	private class BitmapWorkerTask extends AsyncTask<Void, Void, Void>{
		private BaseFragmentActivity activity;
		private Avatarable user;
		
		/**
		 * Create an async task handler for loading a user avatar.
		 * @param data An object implementing Avatarable .
		 * @param act The activity used as context.
		 */
		public BitmapWorkerTask(Avatarable data, BaseFragmentActivity act){
			user = data;
			activity = act;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// load the avatar
			loadUserAvatar(user, activity, false);
		}
	}
	
	/**
	 * Removes the memory and disk cache for a given Facebook avatar image.
	 */
	private class RemoveMeAvatar extends AsyncTask<Void, Void, Void>{
		private Context context;
		private String uri;
		// the key associated with this image source, taken on the main thread before the loader
		// drops it at the end of the display
		private String memCacheKey;
		
		/**
		 * Create and async task handler for removing unwanted files.
		 * @param ctx Some application context.
		 * @param source Some given image URL source.
		 */
		public RemoveMeAvatar(Context ctx, String source){
			context = ctx;
			uri = source;
			memCacheKey = ImageLoader.getInstance().getLoadingUriForView(AvatarView.this);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try{
				// if the cached avatar is older than the max date we clear up the caches
	        	SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	        	if(myPrefs != null){
	                // The default of 0 means the first check always counts as expired.
	                long ms = myPrefs.getLong(ME_AVATAR_CLEARED_DATE, 0);
	                if(memCacheKey != null){
		                // 172800000 ms is 2 days. Both caches and the stored timestamp change only
		                // after that much time has passed.
		                if((System.currentTimeMillis() - ms) > ME_AVATAR_MAX_DATE){
		        			// remove the bitmap from memory cache
			        		ImageLoader.getInstance().getMemoryCache().remove(memCacheKey);
			        		// remove the file associated with this image source
		    				ImageLoader.getInstance().getDiscCache().get(uri).delete(); 
		    				//set the new last loading date
		    				myPrefs.edit().putLong(ME_AVATAR_CLEARED_DATE, System.currentTimeMillis()).commit();
		    			}
	                }
	        	}
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}
	}
}

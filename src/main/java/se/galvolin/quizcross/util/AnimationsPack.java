/*
 * Loads view animations from XML resources and sets a start offset, a fill mode or an end listener
 * on them. The fade helpers start the animation on a view found in an activity; the other helpers
 * return the animation for the caller to start. Slide-in makes the view (and, for a LinearLayout,
 * its direct children) visible before it moves, and slide-out hides them when it ends. The nested
 * FlipAnimator rotates between two views about the Y axis and swaps which one is shown halfway
 * through.
 */
package se.galvolin.quizcross.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import se.galvolin.quizcross.R;

public class AnimationsPack 
{
	
	public static void fadeOutAnimation(final Activity act, final int viewId)
	{
		Animation animationDefault = null;
		animationDefault = AnimationUtils.loadAnimation(act,R.anim.fade_out);
		if(animationDefault != null)	
		{
			// Reset rewinds the freshly loaded animation so it plays from its first frame.
			animationDefault.reset();
			// If the activity's content has no view with this id, nothing is started.
			View viewControllerAnimation = act.findViewById(viewId);
			if(viewControllerAnimation != null)
			{
				// Clears any running animation first, so the fade does not compete with one
				// already on the view.
				viewControllerAnimation.clearAnimation();
				viewControllerAnimation.startAnimation(animationDefault);
			}
		}
	}
	
	public static void fadeInAnimation(final Activity act, final int viewId)
	{
		Animation animationDefault = null;
		animationDefault = AnimationUtils.loadAnimation(act,R.anim.fade_in);
		if(animationDefault != null)	
		{
			animationDefault.reset();
			View viewControllerAnimation = act.findViewById(viewId);
			if(viewControllerAnimation != null)
			{
				viewControllerAnimation.clearAnimation();
				viewControllerAnimation.startAnimation(animationDefault);
			}
		}
	}
	
	public static Animation rotateAnimation(final float degrees, final View v)
	{
		// The pivot is half the view's current pixel size, using integer division: a 201x100 view
		// rotates about (100, 50). A view that has not been laid out yet has size 0, so it pivots
		// at its top-left corner.
		RotateAnimation rot = new RotateAnimation(0.0f, degrees, v.getWidth() / 2, v.getHeight() / 2);
		// Fill-after keeps the view at the final angle instead of snapping back to 0 degrees.
		rot.setFillAfter(true);	
		return rot;
	}
	
	/**
	 * Chosen over the View overload when the argument's static type is LinearLayout; on end it
	 * hides the layout and each direct child, not deeper descendants.
	 */
	public static Animation getSlideOutAnimation(final Context context, final boolean reverse,final int offset, final LinearLayout view)
	{
		Animation anim = AnimationUtils.loadAnimation(context, reverse ? R.anim.slide_out_reverse : R.anim.slide_out);
		anim.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) 
			{
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) 
			{
			}
			
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				view.setVisibility(View.GONE);
				for(int i =0;i<view.getChildCount();i++)
				{
					View child = view.getChildAt(i);
					child.setVisibility(View.GONE);
				}
			}
		});
		// The offset is a delay in milliseconds before the slide begins, which lets callers
		// stagger several views.
		anim.setStartOffset(offset);
		return anim;
	}
	public static Animation getSlideOutAnimation(final Context context, final boolean reverse,final int offset, final View view)
	{
		Animation anim = AnimationUtils.loadAnimation(context, reverse ? R.anim.slide_out_reverse : R.anim.slide_out);
		anim.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) 
			{
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) 
			{
			}
			
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				// Hiding the view and then detaching the finished animation leaves it gone with no
				// transform still applied.
				view.setVisibility(View.GONE);
				view.setAnimation(null);
			}
		});
		anim.setStartOffset(offset);
		return anim;
	}

	public static Animation getSlideInAnimation(final Context context, final boolean reverse,final int offset, final LinearLayout view)
	{
		// Visibility is set before the animation is returned, so the view is already drawn at its
		// final place until the caller starts the slide.
		view.setVisibility(View.VISIBLE);
		for(int i =0;i<view.getChildCount();i++)
		{
			View child = view.getChildAt(i);
			child.setVisibility(View.VISIBLE);
		}
		view.invalidate();
		Animation anim = AnimationUtils.loadAnimation(context, reverse ? R.anim.slide_in_reverse : R.anim.slide_in);
		anim.setStartOffset(offset);
		return anim;
	}
	public static Animation getSlideInAnimation(final Context context, final boolean reverse,final int offset, final View view)
	{
		view.setVisibility(View.VISIBLE);
		view.invalidate();
		Animation anim = AnimationUtils.loadAnimation(context, reverse ? R.anim.slide_in_reverse : R.anim.slide_in);
		anim.setStartOffset(offset);
		anim.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) 
			{
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) 
			{
			}
			
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				// Detaching the animation at the end keeps a finished animation from lingering on
				// the view.
				view.setAnimation(null);
			}
		});
		return anim;
	}
	
	
	public static Animation slideOut(final Context c,final int offset)
	{
		Animation temp = null;
		temp = AnimationUtils.loadAnimation(c,R.anim.slide_out);
		temp.setStartOffset(offset);
		// Fill-after with fill enabled keeps the view in its slid-out position without needing a
		// listener to hide it.
		temp.setFillAfter(true);
		temp.setFillEnabled(true);
		return temp;
		
	}
	public static Animation slideIn(final Context c, final int offset)
	{
		Animation temp = null;
		temp = AnimationUtils.loadAnimation(c,R.anim.slide_in);
		temp.setStartOffset(offset);
		return temp;
		
	}
	
	/**
	 * Each helper from here on inflates a new Animation from its resource, so listeners or offsets
	 * set by one caller do not affect other callers.
	 */
	public static Animation slideUp(final Context c)
	{
		Animation temp = null;
		temp = AnimationUtils.loadAnimation(c, R.anim.slide_view_up);
		return temp;
	}
	
	public static Animation scaleUpAndDown(final Context c)
	{
		Animation temp = null;
		temp = AnimationUtils.loadAnimation(c, R.anim.scale_up_and_down);
		return temp;
	}
	
	public static Animation moveRightAndLeft(final Context c)
	{
		Animation temp = null;
		temp = AnimationUtils.loadAnimation(c, R.anim.move_right_and_left);
		return temp;
	}

	public static Animation moveLeftAndRight(final Context c)
	{
		Animation temp = null;
		temp = AnimationUtils.loadAnimation(c, R.anim.move_left_and_right);
		return temp;
	}

	public static Animation blink(final Context c)
	{
		Animation temp = null;
		temp = AnimationUtils.loadAnimation(c, R.anim.blink);
		return temp;
	}
	
	public static Animation shake(final Context c)
	{
		Animation temp = null;
		temp = AnimationUtils.loadAnimation(c, R.anim.shake);
		return temp;
	}

	public static Animation moveAround(final Context c)
	{
		Animation temp = null;
		temp = AnimationUtils.loadAnimation(c, R.anim.move_around);
		return temp;
	}
	
/**
 * An animation that rotates the view on the Y axis between two views.
 *
 */
public static class FlipAnimator extends Animation {

    /**
     * Pivot in the animated view's own coordinates, applied around the camera matrix at the end of
     * applyTransformation.
     */
    private final float centerX;
    private final float centerY;
    private Camera camera;

    private View fromView;
    private View toView;
    /**
     * Only selects the sign of the rotation; reverse() sets it to false.
     */
    private boolean forward = true;
    /**
     * Ensures the two views swap visibility only once per run, at the first frame past the
     * midpoint.
     */
    private boolean visibilitySwapped;

    /**
     * Fill-after keeps the last frame, so the view that ends up visible stays facing the viewer
     * once the flip finishes.
     */
    public FlipAnimator(final View fromView, final View toView, final int centerX, final int centerY,
                         final int duration) {
        this.fromView = fromView;
        this.toView = toView;
        this.centerX = centerX;
        this.centerY = centerY;
        setDuration(duration);
        setFillAfter(true);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Swaps the two views and flips the rotation direction, so it has to be called before the
     * animation starts.
     */
    public void reverse() {
        forward = false;
        final View switchView = toView;
        toView = fromView;
        fromView = switchView;
    }

    @Override
    public void initialize(final int width, final int height, final int parentWidth, final int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The Camera is created here, so applyTransformation depends on the framework calling
        // initialize first.
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(final float interpolatedTime, final Transformation t) {
        final double rotationFraction = interpolatedTime * Math.PI;
        // This is interpolatedTime * 180 degrees; rotationFraction is the same angle in radians,
        // from 0 to pi, and drives the Z offset below.
        float degrees = (float) (rotationFraction * 180.0 / Math.PI);

        // If we're halfway through, switch the visibility of the two views.
        if (interpolatedTime >= 0.5f) {
            // The second half is shifted by -180 so the new view turns toward the viewer and does
            // not appear mirrored: time 0.75 gives 135 - 180 = -45 degrees, which eases back to 0.
            degrees -= 180.f;
            if (!visibilitySwapped) {
                fromView.setVisibility(View.GONE);
                toView.setVisibility(View.VISIBLE);
                visibilitySwapped = true;
            }
        }

        // When animating forward, rotate in the opposite direction.
        if (forward) {
            // When forward, time 0.25 gives -45 degrees instead of 45.
            degrees = -degrees;
        }
        final Matrix matrix = t.getMatrix();

        // save and restore keep the translate and rotate from piling up on the camera across
        // frames.
        camera.save();

        // Move the view along the Z axis during the flip.
        camera.translate(0.0f, 0.0f, (float) (150.0 * Math.sin(rotationFraction)));

        // Rotate around the Y axis.
        camera.rotateY(degrees);

        // Have the camera update the transformation matrix, then restore the camera transients.
        camera.getMatrix(matrix);
        // The matrix has already been copied out, so restoring the camera does not change this
        // frame.
        camera.restore();

        // Center the rotation.
        matrix.preTranslate(-centerX, -centerY);
        // Together with the preTranslate, this moves the pivot from the origin to (centerX,
        // centerY).
        matrix.postTranslate(centerX, centerY);
    }
}
}

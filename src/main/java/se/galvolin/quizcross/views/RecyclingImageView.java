package se.galvolin.quizcross.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that owns the bitmaps handed to setImageBitmap: such a bitmap is recycled when it is
 * replaced or the view leaves the window. Drawables set otherwise (e.g. shared resources) are
 * left alone.
 */
public class RecyclingImageView extends ImageView {

	private Bitmap mOwnBitmap;

	public RecyclingImageView(Context context) {
		super(context);
	}

	public RecyclingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		mOwnBitmap = bm;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		Bitmap old = mOwnBitmap;
		mOwnBitmap = null;
		super.setImageDrawable(drawable);
		boolean stillShown = drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() == old;
		if (old != null && !stillShown && !old.isRecycled()) {
			old.recycle();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		setImageDrawable(null);
		super.onDetachedFromWindow();
	}
}

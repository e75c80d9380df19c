/*
 * Grid cell that inflates one of two layouts according to a tinting preference. With tinting on,
 * the view with id tintable gets a dark color taken from the icon's PalettureDrawable, and the
 * tile listens to the icon so the color follows each new image. With tinting off, the themer's
 * grid_cell_bg drawable becomes the background when the context is Themeable.
 */
package com.ellevik.newplayer.uicomponents;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.classes.AsyncDrawable;
import com.ellevik.newplayer.classes.PrefsUtils;
import com.ellevik.newplayer.classes.Utils;
import com.ellevik.newplayer.themes.Themer;
import com.ellevik.newplayer.uicomponents.drawables.PalettureDrawable;

public class TintableGridTile extends RelativeLayout implements
		AdaptiveImageView.OnDrawableChangeListener {

	/**
	 * Opaque dark grey used until an image supplies a palette color.
	 */
	private static final int defaultTint = 0xFF444444;
	private int mTint;
	private View mTintable;
	private boolean mTintingEnabled;

	public TintableGridTile(Context context) {
		super(context);
		mTint = defaultTint;
		init(context);
	}

	public TintableGridTile(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTint = defaultTint;
		init(context);
	}

	public TintableGridTile(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTint = defaultTint;
		init(context);
	}

	private void init(Context context) {
		mTintingEnabled = PrefsUtils.isGridTintable(context);
		inflate(context, mTintingEnabled ? R.layout.grid_track_item_content_tintable : R.layout.grid_track_item_content_classic, this);
		if (mTintingEnabled) {
			setUpTinting();
		} else if (context instanceof Themer.Themeable) {
			Drawable bg = ((Themer.Themeable) context).getThemer().getDrawable("grid_cell_bg");
			if (bg != null)
				Utils.setBackgroundDrawableCompat(this, bg);
		}
	}

	private void setUpTinting() {
		// The tintable layout must contain views with ids tintable and icon, and icon must be an
		// AdaptiveImageView.
		mTintable = findViewById(R.id.tintable);
		AdaptiveImageView iv = (AdaptiveImageView) findViewById(R.id.icon);
		Drawable d = iv.getDrawable();
		// An icon that already has an image at inflation supplies its color right away.
		if (d instanceof PalettureDrawable) {
			this.mTint = ((PalettureDrawable) d).getDarkVi(defaultTint);
		}
		iv.setOnDrawableChangeListener(this);
		mTintable.setBackgroundColor(mTint);
	}
	
	@Override
	public void OnDrawableChange(Drawable image) {
		// A cleared image, or an AsyncDrawable whose bitmap is not yet loaded, falls back to the
		// default grey; any other drawable type leaves the current tint.
		if(image == null)
		{
			mTint = defaultTint;
			mTintable.setBackgroundColor(mTint);
		}
		else
		{
			if(image instanceof PalettureDrawable)
			{
				int newTint = ((PalettureDrawable)image).getBestDarkColor(defaultTint);
				// Skips the background call when the color is unchanged.
				if(newTint != mTint)
				{
					mTint = newTint;
					mTintable.setBackgroundColor(mTint);
				}
			}
			else if(image instanceof AsyncDrawable)
			{
				if(((AsyncDrawable)image).getBitmap() == null)
				{
					mTint = defaultTint;
					mTintable.setBackgroundColor(mTint);
				}
			}
		}
	}

}

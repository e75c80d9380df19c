/*
 * Blank placeholder sized to the status bar or the navigation bar and filled with the theme's
 * action_bar_dark color. It shows only on KitKat or later when the window has the matching
 * translucent flag; otherwise it is GONE. Its height is the top or bottom inset of the nearest
 * ancestor implementing Utils.InsetsProvider.
 */
package com.ellevik.newplayer.uicomponents;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.classes.Utils;
import com.ellevik.newplayer.themes.Themer;

public class WrappedBar extends View {

	private boolean mIsBarEnabled;
	private boolean mIsStatus;
	private int mBarHeight;

	public WrappedBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(((Themer.Themeable)context).getThemer().getColor("action_bar_dark"));
		// The context must be an Activity that implements Themer.Themeable.
		init((Activity) context, attrs);
	}

	private void init(Activity activity, AttributeSet attrs) {
		TypedArray a = activity.obtainStyledAttributes(attrs,
				R.styleable.wrapped_bars_attrs);
		// Attribute index 0 selects the status bar (the default, true) or the navigation bar
		// (false).
		mIsStatus = a.getBoolean(0, true);
		a.recycle();
		mIsBarEnabled = resolveEnabled(activity, mIsStatus);
		if (!mIsBarEnabled)
			setVisibility(View.GONE);
	}

	@Override
	public boolean isEnabled() {
		return mIsBarEnabled;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!mIsBarEnabled) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			int width = getDefaultSize(getSuggestedMinimumWidth(),
					widthMeasureSpec);
			int height = calculateBarHeight();
			setMeasuredDimension(width, height);
		}
	}

	@SuppressWarnings("deprecation")
	private boolean resolveEnabled(Activity activity, boolean status) {
		boolean is_enabled = false;
		if (Utils.hasKitKat()) {
			Window win = activity.getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			is_enabled = status ? ((winParams.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0)
					: ((winParams.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0);
		}
		return is_enabled;
	}

	private int calculateBarHeight() {
		// Nonzero heights are cached; zero means no provider or no inset yet, so the lookup
		// repeats on the next measure.
		if (mBarHeight != 0) {
			return mBarHeight;
		} else {

			Utils.InsetsProvider insetsOwner = getInsetsProvider();
			if (insetsOwner != null) {
				Rect instets = insetsOwner.getInsets();
				// The status bar uses the top inset and the navigation bar the bottom inset.
				mBarHeight = mIsStatus ? instets.top : instets.bottom;
			}
			return mBarHeight;
		}
	}

	public Utils.InsetsProvider getInsetsProvider() {
		View current = this;
		Utils.InsetsProvider result = null;
		while (current.getParent() instanceof View) {
			current = (View) current.getParent();
			if (current instanceof Utils.InsetsProvider) {
				result = (Utils.InsetsProvider) current;
				break;
			}
		}
		return result;
	}

}

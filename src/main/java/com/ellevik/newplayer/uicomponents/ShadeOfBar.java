/*
 * Shows the top_shade drawable stretched over a strip tall enough to cover the status bar and the
 * action bar, plus 20%. The status bar part counts only on KitKat or later, when the activity
 * window has the translucent-status flag. Its height is the top inset of the nearest ancestor
 * implementing Utils.InsetsProvider and is cached once nonzero.
 */
package com.ellevik.newplayer.uicomponents;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.classes.Utils;

public class ShadeOfBar extends ImageView {

	private boolean mIsBarEnabled;
	private int mSBarHeight = 0;
	private int mABarHeight;

	public ShadeOfBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setScaleType(ImageView.ScaleType.FIT_XY);
		super.setImageResource(R.drawable.top_shade);
		// The context must be an Activity, because the window flags are read from it.
		init((Activity) context, attrs);
	}

	private void init(Activity activity, AttributeSet attrs) {
		mIsBarEnabled = resolveEnabled(activity);
		mABarHeight = Utils.getActionBarHeight(activity);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		// A 24 px status inset and a 56 px action bar give (24+56)*1.2 = 96 px; without
		// translucent status the result is 56*1.2 = 67.
		int height = (int) ((calculateBarHeight() + mABarHeight) * 1.2f);
		setMeasuredDimension(width, height);
	}

	@SuppressLint("InlinedApi")
	@SuppressWarnings("deprecation")
	private boolean resolveEnabled(Activity activity) {
		boolean is_enabled = false;
		if (Utils.hasKitKat()) {
			Window win = activity.getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			is_enabled = (winParams.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
		}
		return is_enabled;
	}

	private int calculateBarHeight() {
		if (!mIsBarEnabled)
			return 0;
		// A zero height is not cached, so the ancestor lookup repeats on every measure until an
		// inset arrives.
		if (mSBarHeight != 0) {
			return mSBarHeight;
		} else {

			Utils.InsetsProvider insetsOwner = getInsetsProvider();
			if (insetsOwner != null) {
				Rect instets = insetsOwner.getInsets();
				mSBarHeight = instets.top;
			}
			return mSBarHeight;
		}
	}

	private Utils.InsetsProvider getInsetsProvider() {
		View current = this;
		Utils.InsetsProvider result = null;
		// Walks up the parents and stops at the first provider or at the root.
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

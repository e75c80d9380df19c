/*
 * A plain view filled with the theme's "action_bar_dark" color and dimmed by a visibility level
 * that scales all four ARGB channels, so lower levels both darken it and fade it.
 */
package com.ellevik.newplayer.uicomponents;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.ellevik.newplayer.themes.Themer;

public class Tintable extends View {

	private int redFraction;
	private int blueFraction;
	private int greenFraction;
	private int alphaFraction;
	private float mVisibilityLevel = 1.0f;

	public Tintable(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must implement Themer.Themeable.
		int color = ((Themer.Themeable) context).getThemer().getColor(
				"action_bar_dark");
		setBgColor(color);
	}

	public void setVisibilityLevel(float newLevel) {
		mVisibilityLevel = newLevel;
		setBg();
	}

	public float getVisibilityLevel() {
		return mVisibilityLevel;
	}

	public void setBgColor(int color) {
		alphaFraction = Color.alpha(color);
		redFraction = Color.red(color);
		greenFraction = Color.green(color);
		blueFraction = Color.blue(color);
		setBg();
	}

	private void setBg() {
		// Level 0.5 on ARGB (200, 40, 60, 80) gives (100, 20, 30, 40); the level is not clamped.
		int curAlpha = (int) (alphaFraction * mVisibilityLevel);
		int curRed = (int) (redFraction * mVisibilityLevel);
		int curGreen = (int) (greenFraction * mVisibilityLevel);
		int curBlue = (int) (blueFraction * mVisibilityLevel);
		setBackgroundColor(Color.argb(curAlpha, curRed, curGreen, curBlue));
	}

}

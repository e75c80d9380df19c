package com.ellevik.newplayer.classes;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

/**
 * A foreground colour whose alpha can be faded; the span is changed in place and set again.
 */
public class AlphaForegroundColorSpan extends ForegroundColorSpan {

	private float mAlpha = 1f;

	public AlphaForegroundColorSpan(int color) {
		super(color);
	}

	/**
	 * 0 (invisible) to 1 (the colour's own alpha).
	 */
	public void setAlpha(float alpha) {
		mAlpha = alpha;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		final int color = getForegroundColor();
		ds.setColor(Color.argb((int) (Color.alpha(color) * mAlpha), Color.red(color), Color.green(color), Color.blue(color)));
	}
}

/*
 * Draws one character in white bold text, centered on an anti-aliased filled circle of the given
 * color. All sizes come from the canvas handed to draw at that moment. The constructor fixes the
 * character and the paints, and draw only recomputes the circle rect and the text size.
 */
package com.ellevik.newplayer.uicomponents.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;

public class RoundCharacterDrawable extends ColorDrawable {
	private final Paint textPaint;
	private final Paint colorPaint;
	private final Paint clearPaint;
	private final RectF mRect;
	private final String mCharacter;

	public RoundCharacterDrawable(char c, int color) {
		super(color);

		mCharacter = String.valueOf(c);
		textPaint = new Paint();
		colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		clearPaint = new Paint();
		mRect = new RectF();

		clearPaint.setColor(Color.TRANSPARENT);
		clearPaint.setStyle(Paint.Style.FILL);

		colorPaint.setColor(color);
		colorPaint.setStyle(Paint.Style.FILL);

		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
		textPaint.setFakeBoldText(true);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);

	}

	@Override
	public void draw(Canvas canvas) {
		// Sizes come from the canvas, not the drawable bounds, and the circle is 75% of the larger
		// side: a 200x100 canvas gives maxsize 200, size 150, offset 25 and a circle spanning 25
		// to 175 on both axes.
		int superWidth = canvas.getWidth();
		int superHeight = canvas.getHeight();
		int maxsize = (superWidth > superHeight) ? superWidth : superHeight;

		int size = (int) (maxsize * 0.75f);
		float offset = (maxsize - size) / 2.0f;
		canvas.drawRect(0f, 0f, superWidth, superHeight, clearPaint);
		mRect.set(offset, offset, maxsize - offset, maxsize - offset);
		canvas.drawOval(mRect, colorPaint);

		// Integer division, so sizes 150 and 151 both give text size 75.
		textPaint.setTextSize(size / 2);
		// shift the baseline so the glyph is vertically centered in the circle
		canvas.drawText(mCharacter, mRect.centerX(), mRect.centerY() - ((textPaint.descent() + textPaint.ascent()) / 2), textPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		// Alpha and the color filter reach only the text paint, so the circle keeps its full
		// color.
		textPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		textPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}

package com.ellevik.newplayer.uicomponents.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.ellevik.newplayer.classes.PlaybackController;

/**
 * Skip button: a tap goes to the next track, or to the previous one once setRewind(true) was
 * called. Commands go through the PlaybackController of its context.
 */
public class FdwRevButton extends ImageButton {
	private boolean mRewind;

	public FdwRevButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(mClickListener);
	}

	public FdwRevButton setRewind(boolean rewind) {
		mRewind = rewind;
		return this;
	}

	private final View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final PlaybackController controller = PlaybackController.getInstance(getContext());
			if (mRewind)
				controller.previous();
			else
				controller.next();
		}
	};
}

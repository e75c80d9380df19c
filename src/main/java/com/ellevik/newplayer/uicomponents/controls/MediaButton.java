package com.ellevik.newplayer.uicomponents.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.ellevik.newplayer.classes.PlaybackController;

/**
 * A transport button for one action: 1 play/pause, 2 repeat, 3 shuffle. Its icon comes from the
 * factory for the current state, and a tap changes that setting through the PlaybackController of
 * its context, so it also works in the floating window.
 */
public class MediaButton extends ImageButton {

	public interface ActionStateDrawableFactory {
		Drawable getActionDrawableForState(int action, int state);
	}

	private int mAction;
	/**
	 * Play/pause: 1 playing. Repeat: 0 off, 1 once, 2 all. Shuffle: 0 off, 1 or 2 on.
	 */
	private int mState;
	private ActionStateDrawableFactory mFactory;

	public MediaButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The button handles its own taps and consumes them, so a clickable parent row is not
		// clicked as well.
		setOnClickListener(mClickListener);
	}

	public MediaButton setAction(int action) {
		mAction = action;
		updateDrawable();
		return this;
	}

	public MediaButton setActionStateDrawableFactory(ActionStateDrawableFactory factory) {
		mFactory = factory;
		updateDrawable();
		return this;
	}

	public void setState(int state) {
		mState = state;
		updateDrawable();
	}

	/**
	 * Reads this button's state from the controller and shows it.
	 */
	public void syncState() {
		final PlaybackController controller = PlaybackController.getInstance(getContext());
		switch (mAction) {
		case 1:
			setState(controller.isPlaying() ? 1 : 0);
			break;
		case 2:
			setState(controller.getRepeatMode());
			break;
		case 3:
			setState(controller.getShuffleMode());
			break;
		}
	}

	private void updateDrawable() {
		if (mFactory != null)
			setImageDrawable(mFactory.getActionDrawableForState(mAction, mState));
	}

	/**
	 * The new state is shown when the service announces the change and the host calls syncState or
	 * setState.
	 */
	private final View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final PlaybackController controller = PlaybackController.getInstance(getContext());
			switch (mAction) {
			case 1:
				if (controller.isPlaying())
					controller.pause();
				else
					controller.play();
				break;
			case 2:
				// off, once, all, then off again
				controller.setRepeatMode((controller.getRepeatMode() + 1) % 3);
				break;
			case 3:
				controller.setShuffleMode(controller.getShuffleMode() != 0 ? 0 : 1);
				break;
			}
		}
	};
}

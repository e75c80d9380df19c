/*
 * Lets the user start, watch or cancel the sleep timer held by MusicUtils.sService. onCreate takes
 * the current sleep time and end-mode flag from the service, or only the mode and enabled flags
 * from a saved bundle. onCreateDialog then shows either a 24-hour TimePicker to choose a duration
 * or a countdown that mRefreshRunnable redraws every 100 ms through mTimeLeftRefresher. The
 * positive button either sends 0 to stop a running timer or sends the picked duration in
 * milliseconds, and the checkbox changes the end mode. onDestroy clears the Handler so the
 * countdown loop ends with the fragment.
 */
package com.ellevik.newplayer.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.ellevik.newplayer.R;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.themes.Themer;

import java.util.concurrent.TimeUnit;

public class TimerDialog extends DialogFragment implements View.OnClickListener, TimePicker.OnTimeChangedListener, CompoundButton.OnCheckedChangeListener, MaterialDialog.Callback {
	
	private TextView mSaveButton;
	private TextView mCancelButton;
	private TextView mMessage;
	private TextView mTimeLeft;
	private TimePicker mTime;
	private CheckBox mToEnd;
	/**
	 * Runs the countdown loop on the thread that creates it in onCreate; onDestroy removes its
	 * pending posts.
	 */
	private Handler mTimeLeftRefresher;
	/**
	 * Sleep time in milliseconds; a nonzero value after onCreate means a timer was running when
	 * the dialog opened.
	 */
	private int mSleepTime = 0;
	private boolean mUntillEnd = false;
	/**
	 * True while a timer is running; chooses between the countdown view with a stop label and the
	 * picker with a start label.
	 */
	private boolean mEnabled = false;

	
	public TimerDialog() {
		
	}
	private String mDisplayTime;
	private Runnable mRefreshRunnable = new Runnable() {

		@Override
		public void run() {
			onTimeLeftChanged();
	}};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTimeLeftRefresher = new Handler();
		// After a restore only the two flags come back and mSleepTime stays 0, so the enabled
		// state is taken from the bundle rather than recomputed.
		if (savedInstanceState != null) {
			mUntillEnd = savedInstanceState.getBoolean("timer_mode");
			mEnabled = savedInstanceState.getBoolean("timer_enabled");
		} else if (MusicUtils.sService != null) {
			try {
				mSleepTime = MusicUtils.sService.getSleepTime();
				mUntillEnd = MusicUtils.sService.getTimerEndmode();
			} catch (RemoteException ex) {
			}
		}
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Themer theme = ((Themer.Themeable)getActivity()).getThemer();
		LayoutInflater inflater = LayoutInflater.from(theme.makeThemedContext(getActivity()));
		View view = inflater.inflate(R.layout.sleep_timepicker, null);
		mTimeLeft = (TextView) view.findViewById(R.id.slep_time_left);
		mTimeLeft.setTextColor(theme.getColor("text_list_secondary"));
		mTime = (TimePicker) view.findViewById(R.id.timePickerSleep);
		mTime.setIs24HourView(true);
		// Only on first creation is mEnabled derived from the service's sleep time; a restored
		// dialog keeps the saved flag.
		if (savedInstanceState == null) {
			
			 if (mSleepTime != 0) {
				 mEnabled = true;
			 } else {
					mTime.setCurrentHour(0);
					mTime.setCurrentMinute(0);
					mEnabled = false;
			 }
		}
		mToEnd = (CheckBox) view.findViewById(R.id.checkBoxSlepOpt);
		theme.ThemeCheckBox(mToEnd, getActivity().getResources().getDrawable(R.drawable.theme_btn_check));
		mToEnd.setChecked(mUntillEnd);
		mToEnd.setOnCheckedChangeListener(this);
		mMessage = (TextView) view.findViewById(R.id.slep_message);
		mMessage.setTextColor(theme.getColor("text_list_secondary"));
		mSaveButton = (Button)view.findViewById(R.id.set);
		// The label set here is later copied into the dialog builder as positive text, while the
		// layout buttons themselves stay hidden.
		mSaveButton.setText(mEnabled ? R.string.timer_stop : R.string.timer_start); 
		mSaveButton.setVisibility(View.GONE);
		if (mEnabled) {
				mTime.setOnTimeChangedListener(null);
				mTime.setVisibility(View.GONE);
				mTimeLeft.setVisibility(View.VISIBLE);
				// Starts the refresh loop; onTimeLeftChanged reposts itself while time remains.
				mTimeLeftRefresher.post(mRefreshRunnable);
				mMessage.setText(R.string.time_left);
				mSaveButton.setEnabled(true);
		} else {
				mTimeLeft.setVisibility(View.GONE);
				mTime.setVisibility(View.VISIBLE);
				mMessage.setText(R.string.time_left_toset);
				// Start stays disabled until onTimeChanged sees a nonzero duration, since the
				// picker was reset to 00:00.
				mSaveButton.setEnabled(false);
				mTime.setOnTimeChangedListener(this);
		}
		
		mCancelButton = (Button)view.findViewById(R.id.cancel);
		mCancelButton.setVisibility(View.GONE);
		MaterialDialog.Builder adb = new MaterialDialog.Builder(getActivity())
		.title(R.string.sleep_timer)
		.customView(view)
		.positiveText(mSaveButton.getText())
		.negativeText(mCancelButton.getText())
		.titleColor(theme.getColor("text_color_primary"))
		.theme(theme.isThemeDark() ? Theme.DARK : Theme.LIGHT)
		.positiveColor(theme.getColor("tint"))
		.negativeColor(theme.getColor("tint"))
		.callback(this);
		MaterialDialog d = adb.build();
		// The dialog's own action buttons replace the hidden layout ones; mSaveButton is repointed
		// at the positive button and carries over its enabled state, so onTimeChanged toggles the
		// button the user actually sees.
		TextView sb = (TextView) d.getActionButton(DialogAction.POSITIVE);
		mCancelButton = (TextView) d.getActionButton(DialogAction.NEGATIVE);
		sb.setEnabled(mSaveButton.isEnabled());
		mSaveButton = sb;
		return d;
	}
	
	
	
	@Override
	public void onSaveInstanceState(Bundle outcicle) {
		// Saves only the mode and enabled flags; the remaining time is read again from the service
		// by the countdown.
		super.onSaveInstanceState(outcicle);
		outcicle.putBoolean("timer_mode", mUntillEnd);
		outcicle.putBoolean("timer_enabled", mEnabled);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mTimeLeftRefresher.removeCallbacksAndMessages(null);
	}
	


	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.cancel:
				dismiss();
				break;
			case R.id.set:
				if (mEnabled) {
					
					try {
						if (MusicUtils.sService != null) {
							MusicUtils.sService.SetSleepTimer(0, mUntillEnd);
					}
					} catch (RemoteException ex) {
					}
					
				} else {
				
				// Duration in minutes from the picker, converted to milliseconds the same way as
				// in onPositive.
				int nummins = mTime.getCurrentHour() * 60
						+ mTime.getCurrentMinute();

				mSleepTime = nummins * 60 * 1000;
				try {
					if (MusicUtils.sService != null) {
						MusicUtils.sService.SetSleepTimer(mSleepTime, mUntillEnd);
				}
				} catch (RemoteException ex) {
				}
				}
				dismiss();
				break;

			default:
				break;
		}

	}
	/**
	 * Polls the service for the remaining milliseconds and writes them as hh:mm:ss; for 3,723,000
	 * ms hours is 1, minutes 62 - 60 = 2 and seconds 3723 - 3720 = 3, giving 01:02:03. An absent
	 * service or a RemoteException leaves the value at 0.
	 */
	private void onTimeLeftChanged() {
		int remainingMs = 0;
		try {
			if (MusicUtils.sService != null) {
				remainingMs = MusicUtils.sService.getSleepTime();
		}
		} catch (RemoteException ex) {
		}
		if (remainingMs > 0)	{
			mDisplayTime = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(remainingMs),
				    TimeUnit.MILLISECONDS.toMinutes(remainingMs) - 
				    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remainingMs)),
				    TimeUnit.MILLISECONDS.toSeconds(remainingMs) - 
				    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remainingMs))
				);
			mTimeLeft.setText(mDisplayTime);
			mTimeLeftRefresher.postDelayed(mRefreshRunnable, 100);
		}
		else {
			mTimeLeft.setText("0 : 0 : 0");
			// At zero polling stops unless end mode is on, in which case it keeps polling every
			// 100 ms.
			if (mUntillEnd)
					mTimeLeftRefresher.postDelayed(mRefreshRunnable, 100);
		}

	}
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// Start is enabled for any nonzero duration, so 00:00 is never sent as a start value.
		mSaveButton.setEnabled(hourOfDay != 0 || minute != 0);
	}
	@Override
	public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
		mUntillEnd = isChecked;
		// While no timer runs the flag is only kept locally and reaches the service with the next
		// SetSleepTimer call.
		if (mEnabled) {
			if (MusicUtils.sService != null) {
				try {
					MusicUtils.sService.setTimerEndmode(mUntillEnd);
				} catch (RemoteException e) {
			}
			}
			
		}
		
	}
	@Override
	public void onPositive(MaterialDialog dialog) {
		// A running timer is stopped by sending a sleep time of 0 along with the current mode.
		if (mEnabled) {
			
			try {
				if (MusicUtils.sService != null) {
					MusicUtils.sService.SetSleepTimer(0, mUntillEnd);
			}
			} catch (RemoteException ex) {
			}
			
		} else {
		
		// 1 h 30 min gives 90 minutes and 90 × 60 × 1000 = 5,400,000 ms; the picker's largest
		// value, 23:59, gives 86,340,000 ms, well within int range.
		int nummins = mTime.getCurrentHour() * 60
				+ mTime.getCurrentMinute();

		mSleepTime = nummins * 60 * 1000;
		try {
			if (MusicUtils.sService != null) {
				MusicUtils.sService.SetSleepTimer(mSleepTime, mUntillEnd);
		}
		} catch (RemoteException ex) {
		}
		}
		// Dismisses even when the service is absent or the call throws, since those exceptions are
		// ignored.
		dismiss();
		
	}
	@Override
	public void onNegative(MaterialDialog dialog) {
		dismiss();
	}

}

/*
 * Classifies key presses from ACTION_DOWN and ACTION_UP events, using the time of the last down
 * and the last up. A down returns WAITING_FOR_UP. An up returns LONG, DOUBLE or SINGLE based on
 * hold time and the gap since the previous single up.
 */
package com.ellevik.newplayer.classes;

import android.os.SystemClock;
import android.view.KeyEvent;

public class ClickResolver {
    private static final int DOUBLE_PRESS_TIMEOUT = 400;
	private static final int LONG_PRESS_DELAY = 600;
	public static final int NOTHING = 0;
	public static final int SINGLE = 1;
	public static final int LONG = 2;
	public static final int DOUBLE = 3;
	public static final int WAITING_FOR_UP = 4;
	
	private long mLastDownTime = 0;
	private long mLastUpTime = 0;
	
    public int resolveClickType(final KeyEvent event)
	{
    	long eventtime = event.getEventTime();
    	// Falls back to the uptime clock when the event has no positive timestamp.
    	if(eventtime <= 0)
    		eventtime = SystemClock.uptimeMillis();
		final int action = event.getAction();
		int result = NOTHING;
		switch (action) {
			case KeyEvent.ACTION_DOWN:
				// Auto-repeat downs are ignored, so a held key keeps its first down time.
				if (event.getRepeatCount() <= 0) {
					mLastDownTime = eventtime;
					result = WAITING_FOR_UP;

				}
				break;
			case KeyEvent.ACTION_UP:
				// Down at 1000, up at 1650: 650 >= 600 gives LONG. A single up at 900, then an up
				// at 1200: 300 <= 400 gives DOUBLE.
				if (eventtime - mLastDownTime >= LONG_PRESS_DELAY)
					result = LONG;
				else if((eventtime - mLastUpTime) <= DOUBLE_PRESS_TIMEOUT)
				{
					result = DOUBLE;
					// Resetting means a third quick press counts as a new SINGLE rather than
					// another DOUBLE.
					mLastUpTime = 0;
				} else {
					mLastUpTime = eventtime;
					result = SINGLE;
				}
					
				break;
		}

		return result;
	}
}

/*
 * Counts elapsed time on a java.util.Timer and formats millisecond values as clock strings. start
 * checks its arguments and replaces any running timer. On each tick it hands the current count to
 * the listener and then adds the period. cancel stops the ticking, and release also drops the
 * listener. The count lives in a static field, so all instances share one value, while the static
 * getTime and getMinutes helpers split any millisecond value into hours, minutes and seconds
 * without needing a timer.
 */
package net.fenvedex.eform.util;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class TimerUtil {
    private static final String TAG = "TimerUtil";

    public final static String TIMER_DEFAULT_FORMAT = "%02d:%02d:%02d";
    /**
     * Default start count, delay and tick period, all in milliseconds, since start feeds them
     * straight into Timer.schedule and the counter.
     */
    public final static long TIMER_DEFAULT_START_SECOND = 0;
    public final static long TIMER_DEFAULT_PERIOD = 1000;
    public final static long TIMER_DEFAULT_DELAY = 0;

    /**
     * Written by the Timer's background thread and read by getMilliSeconds from any thread.
     */
    private static long mMilliSeconds;
    private Timer mTimer;
    private OnTimeChangeListener mOnTimeChangeListener;

    public static interface OnTimeChangeListener {
        void onTimeChanged(long milliSeconds);
    }

    public TimerUtil() {
    }

    public final void setOnTimeChangeListener(OnTimeChangeListener onTimeChangeListener) {
        mOnTimeChangeListener = onTimeChangeListener;
    }

    public final long getMilliSeconds() {
        return mMilliSeconds;
    }

    /**
     * With the defaults, the listener sees 0, 1000, 2000 and so on: one value per second, starting
     * at once.
     */
    public final void start() {
        start(TIMER_DEFAULT_START_SECOND, TIMER_DEFAULT_DELAY, TIMER_DEFAULT_PERIOD);
    }

    public final void start(final long startSecond, final long delay, final long period) {
        // On invalid input the method returns before touching the counter, so a timer that is
        // already running keeps running.
        if (startSecond < 0) {
            Log.e(TAG, "startSecond value must be greater than or equal to zero.");
            return;
        }

        if (delay < 0) {
            Log.e(TAG, "delay value must be greater than or equal to zero.");
            return;
        }

        if (period <= 0) {
            Log.e(TAG, "period value must be greater than to zero.");
            return;
        }

        // The start value goes into the counter unchanged and grows by period, so it counts in the
        // same milliseconds as period; start(5000, 0, 1000) reports 5000 first.
        mMilliSeconds = startSecond;
        // Cancelling first leaves only one timer advancing the shared counter.
        cancel();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (mOnTimeChangeListener != null) {
                        // Runs on the Timer thread, so a listener that updates views must pass the
                        // work to the UI thread itself.
                        mOnTimeChangeListener.onTimeChanged(mMilliSeconds);
                    } else {
                        Log.i(TAG, "mOnTimeChangeListener is null.");
                    }

                    // Incrementing after the callback makes the first report equal the start
                    // value.
                    mMilliSeconds += period;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, delay, period);
    }

    public final void cancel() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * The counter is left as it was, so getMilliSeconds still returns the last value.
     */
    public final void release() {
        cancel();
        if (mOnTimeChangeListener != null) {
            mOnTimeChangeListener = null;
        }
    }

    /**
     * Hours are not wrapped at 24: 3725000 ms gives 1 h, 62 - 60 = 2 min and 3725 - 3720 = 5 s,
     * which is "01:02:05", while 90000000 ms gives "25:00:00".
     */
    public final static String getTime(long milliSeconds) {
        return String.format(TIMER_DEFAULT_FORMAT,
                TimeUnit.MILLISECONDS.toHours(milliSeconds),
                TimeUnit.MILLISECONDS.toMinutes(milliSeconds) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliSeconds)),
                TimeUnit.MILLISECONDS.toSeconds(milliSeconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliSeconds)));
    }

    /**
     * The format receives three long values, hours, minutes and seconds, in that order.
     */
    public final static String getTime(String format, long milliSeconds) {
        return String.format(format,
                TimeUnit.MILLISECONDS.toHours(milliSeconds),
                TimeUnit.MILLISECONDS.toMinutes(milliSeconds) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliSeconds)),
                TimeUnit.MILLISECONDS.toSeconds(milliSeconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliSeconds)));
    }

    /**
     * Minutes are not capped at 60: 3725000 ms passes 62 and 5, so "%02d:%02d" gives "62:05".
     */
    public final static String getMinutes(String format, long milliSeconds) {
        return String.format(format,
                TimeUnit.MILLISECONDS.toMinutes(milliSeconds),
                TimeUnit.MILLISECONDS.toSeconds(milliSeconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliSeconds)));
    }
}

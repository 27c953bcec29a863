package com.mivorio.dev378700.app439881;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the given tick on the main looper every half second from start() until stop(). The screens'
 * tick toggles the current-time label, so the label blinks while playback is paused.
 */
public class Blinker {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable repeat;

    public Blinker(final Runnable tick) {
        repeat = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    /**
     * The first tick runs at once; a second start() does not add a second blink.
     */
    public void start() {
        handler.removeCallbacks(repeat);
        handler.post(repeat);
    }

    /**
     * No tick runs after this; the caller sets the label visible again.
     */
    public void stop() {
        handler.removeCallbacks(repeat);
    }
}

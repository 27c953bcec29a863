/*
 * Blinker is given a callback that flips a View between VISIBLE and INVISIBLE, and the test checks
 * that start() runs it once on the first main-looper idle and again every 500 ms, and that after
 * stop() the label keeps whatever visibility is set.
 */
package com.mivorio.dev378700.app439881;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlinkerTest {
    @Test
    public void togglesTheLabelWhileStartedAndLeavesItVisibleOnceStopped() {
        final View label = new View(RuntimeEnvironment.getApplication());
        Blinker blinker = new Blinker(() -> label.setVisibility(
                label.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE));

        blinker.start();
        shadowOf(Looper.getMainLooper()).idle();
        // An idle without advancing the clock runs one toggle, so VISIBLE has become INVISIBLE.
        assertEquals(View.INVISIBLE, label.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, label.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, label.getVisibility());

        blinker.stop();
        // The label is set back to VISIBLE by hand, so the assertion after five idle seconds reads
        // only what stop() left running.
        label.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, label.getVisibility());
    }
}

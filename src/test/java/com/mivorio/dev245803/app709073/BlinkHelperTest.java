/*
 * Checks that BlinkHelper calls its callback once when started and then every half second on the
 * main looper, counting calls in an AtomicInteger, and that after stop() no more calls arrive.
 */
package com.mivorio.dev245803.app709073;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlinkHelperTest {

    @Test
    public void blinksEveryHalfSecondUntilStopped() {
        final AtomicInteger ticks = new AtomicInteger();
        BlinkHelper blinker = new BlinkHelper(ticks::incrementAndGet);

        blinker.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ticks.get());
        // Idling 1000 ms after the first tick runs two more, at 500 and 1000 ms, so the count goes
        // from 1 to 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(3, ticks.get());

        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(3, ticks.get());
    }
}

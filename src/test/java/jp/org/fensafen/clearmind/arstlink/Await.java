/*
 * Polls a condition from the test thread, idling Robolectric's main looper before each check so
 * that broadcasts and messages posted from other threads are delivered. The test fails once the
 * time runs out.
 */
package jp.org.fensafen.clearmind.arstlink;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper, as Android would, until a condition holds or the time is up. */
final class Await {
    private Await() { }

    /**
     * The condition is checked at least once even with millis 0, with 10 ms between rounds.
     */
    static void until(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        // Waits up to five seconds.
        until(what, 5000, condition);
    }
}

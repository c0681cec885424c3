// Stand-in for the device's clock behind android.os.SystemClock, on top of Robolectric's paused clock: a sleep on one of
// the app's own threads waits as long as asked, in real time, as a device's does (uninterruptibly, keeping the
// interrupt for afterwards), and leaves the clock alone; only the main looper moves it on. On the main thread (the
// test's) a sleep moves the clock on at once, as Robolectric's does.
package shadows;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(SystemClock.class)
public class ShadowDeviceSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        if (Looper.getMainLooper().isCurrentThread()) {
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        long end = System.nanoTime() + millis * 1000000L;
        boolean interrupted = false;
        for (long left; (left = end - System.nanoTime()) > 0; ) {
            try {
                Thread.sleep(left / 1000000L, (int) (left % 1000000L));
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }
}

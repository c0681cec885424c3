// Stand-in for the device's audio output behind android.media.AudioTrack, on top of Robolectric's ShadowAudioTrack:
// a write of 16-bit PCM takes as long as its frames last at the track's sample rate (in real time, in slices of 10 ms,
// on the device's clock from when the track started playing), the playback head follows the frames played, and as the
// head passes them the track fires its notification marker (once) and its periodic position updates, through
// AudioTrack's own event path to the listener's looper, as a device's audio thread does. A write waits while the track
// is paused or not yet started; once the track is stopped or released, what is left of it is not played.
package shadows;

import android.media.AudioTrack;

import java.lang.ref.WeakReference;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(AudioTrack.class)
public class ShadowDeviceAudioTrack extends ShadowAudioTrack {
    // AudioTrack's native event codes
    private static final int NATIVE_EVENT_MARKER = 3;
    private static final int NATIVE_EVENT_NEW_POS = 4;
    /** How long a writer may be held up (by the host's scheduling) and still catch up, as a device's buffer lets it. */
    private static final long CATCH_UP_NANOS = 1000000000L;

    @RealObject private AudioTrack track;
    private volatile boolean started;
    private volatile long playedFromNanos;
    private volatile long framesPlayed;
    private int markerPosition, periodFrames;
    private boolean markerReached;
    private long nextPeriod, playedUntilNanos;

    @Implementation
    protected synchronized int native_set_marker_pos(int marker) {
        markerPosition = marker;
        markerReached = false;
        return AudioTrack.SUCCESS;
    }

    @Implementation
    protected synchronized int native_get_marker_pos() {
        return markerPosition;
    }

    @Implementation
    protected synchronized int native_set_pos_update_period(int period) {
        periodFrames = period;
        nextPeriod = framesPlayed + period;
        return AudioTrack.SUCCESS;
    }

    @Implementation
    protected synchronized int native_get_pos_update_period() {
        return periodFrames;
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        return (int) framesPlayed;
    }

    @Override
    @Implementation
    protected void play() {
        super.play();
        playedFromNanos = System.nanoTime();
        started = true;
    }

    @Override
    @Implementation
    protected int native_write_byte(byte[] data, int offset, int size, int format, boolean isBlocking) {
        int written = super.native_write_byte(data, offset, size, format, isBlocking);
        if (written > 0) playOut(written / (2 * track.getChannelCount()));
        return written;
    }

    /**
     * Returns once the frames have played, on the device's clock from where the track started (or
     * resumed); after a gap longer than CATCH_UP_NANOS the head has waited for the data.
     */
    private void playOut(long frames) {
        int rate = track.getSampleRate();
        while (frames > 0) {
            int state = track.getPlayState();
            if (track.getState() != AudioTrack.STATE_INITIALIZED || started && state == AudioTrack.PLAYSTATE_STOPPED) return;
            if (state != AudioTrack.PLAYSTATE_PLAYING) {
                if (!sleepUntil(System.nanoTime() + 5000000L)) return;
                continue;
            }
            long slice = Math.min(frames, rate / 100);
            playedUntilNanos = Math.max(Math.max(playedUntilNanos, playedFromNanos), System.nanoTime() - CATCH_UP_NANOS);
            playedUntilNanos += slice * 1000000000L / rate;
            if (!sleepUntil(playedUntilNanos)) return;
            frames -= slice;
            headPassed(framesPlayed += slice);
        }
    }

    private static boolean sleepUntil(long nanos) {
        try {
            for (long left; (left = nanos - System.nanoTime()) > 0; ) Thread.sleep(left / 1000000L, (int) (left % 1000000L));
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void headPassed(long head) {
        boolean marker;
        int periods = 0;
        synchronized (this) {
            marker = !markerReached && markerPosition > 0 && head >= markerPosition;
            markerReached |= marker;
            for (; periodFrames > 0 && head >= nextPeriod; nextPeriod += periodFrames) periods++;
        }
        if (marker) post(NATIVE_EVENT_MARKER);
        for (; periods > 0; periods--) post(NATIVE_EVENT_NEW_POS);
    }

    private void post(int event) {
        ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<AudioTrack>(track)), ClassParameter.from(int.class, event),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
    }
}

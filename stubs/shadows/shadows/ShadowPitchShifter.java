// Stand-in for the native key shift of the accompaniment (com.obtalin.audio.PitchShifter): it moves the pitch of the
// samples offered by the semitones set (setPitchSemiTones) and keeps their length, a frame out for each frame in. Each
// channel goes through a 50 ms delay line read at two points half the line apart, each gliding along it at the pitch's
// ratio and faded in and out as it wraps around (a rotating-head shifter). At 0 semitones the samples pass through
// unchanged. Its callers count offer and receive in floats and available() in frames, which they multiply by the
// channel count given to create.
package shadows;

import com.obtalin.audio.PitchShifter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PitchShifter.class)
public class ShadowPitchShifter {
    private final FloatQueue queue = new FloatQueue();
    private int channels = 1, window = 2205;
    private float[][] lines = new float[1][window + 2];
    private long written;
    private double ratio = 1, delay;

    @Implementation
    protected int create(int sampleRate, int channels) {
        this.channels = Math.max(1, channels);
        window = Math.max(2, sampleRate / 20);
        lines = new float[this.channels][window + 2];
        return 0;
    }

    @Implementation
    protected int setPitchSemiTones(int semiTones) {
        ratio = Math.pow(2, semiTones / 12.0);
        return 0;
    }

    @Implementation
    protected int offer(float[] input, int count) {
        count = Math.max(0, Math.min(count, input.length)) / channels * channels;
        if (ratio == 1) {
            queue.offer(input, count);
            return 0;
        }
        float[] out = new float[count];
        for (int i = 0; i < count; i += channels, written++) {
            // the two read points' delays, and their fades, which always add up to 1
            double a = delay, b = (delay + window / 2.0) % window;
            double fadeA = 1 - Math.abs(2 * a / window - 1);
            for (int c = 0; c < channels; c++) {
                float[] line = lines[c];
                line[(int) (written % line.length)] = input[i + c];
                out[i + c] = (float) (fadeA * back(line, a) + (1 - fadeA) * back(line, b));
            }
            delay = ((delay + 1 - ratio) % window + window) % window;
        }
        queue.offer(out, count);
        return 0;
    }

    /** The line's sample that many frames (and a fraction) before its newest, between its neighbours. */
    private float back(float[] line, double frames) {
        double at = written - frames;
        long i = (long) Math.floor(at);
        float x0 = line[(int) Math.floorMod(i, (long) line.length)], x1 = line[(int) Math.floorMod(i + 1, (long) line.length)];
        return (float) (x0 + (at - i) * (x1 - x0));
    }

    @Implementation
    protected int available() {
        return queue.size() / channels;
    }

    @Implementation
    protected int receive(float[] output, int count) {
        return queue.take(output, count);
    }
}

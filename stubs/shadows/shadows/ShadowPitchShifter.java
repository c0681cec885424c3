// Stand-in for the native key shift of the accompaniment (com.obtalin.audio.PitchShifter): the samples offered pass
// through unchanged (no shift here). Its callers count offer and receive in floats and available() in frames, which
// they multiply by the channel count given to create.
package shadows;

import com.obtalin.audio.PitchShifter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PitchShifter.class)
public class ShadowPitchShifter {
    private final FloatQueue queue = new FloatQueue();
    private int channels = 1;

    @Implementation
    protected int create(int sampleRate, int channels) {
        this.channels = Math.max(1, channels);
        return 0;
    }

    @Implementation
    protected int offer(float[] input, int count) {
        queue.offer(input, count);
        return 0;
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

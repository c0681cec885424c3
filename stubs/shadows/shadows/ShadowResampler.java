// Stand-in for the native sample-rate converter (com.obtalin.audio.Resampler): the samples offered pass through
// unchanged (no conversion here). Its callers count offer, receive and available() in floats.
package shadows;

import com.obtalin.audio.Resampler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Resampler.class)
public class ShadowResampler {
    private final FloatQueue queue = new FloatQueue();

    @Implementation
    protected int offer(float[] input, int count) {
        queue.offer(input, count);
        return 0;
    }

    @Implementation
    protected int available() {
        return queue.size();
    }

    @Implementation
    protected int receive(float[] output, int count) {
        return queue.take(output, count);
    }
}

// Stand-in for the native output limiter (com.obtalin.audio.Limiter): process clamps each float sample to [-1, 1].
// Its callers hand it the same array as input and output, and count floats.
package shadows;

import com.obtalin.audio.Limiter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Limiter.class)
public class ShadowLimiter {

    @Implementation
    protected int process(float[] input, float[] output, int size) {
        size = Math.min(size, Math.min(input.length, output.length));
        for (int i = 0; i < size; i++) output[i] = Math.max(-1f, Math.min(1f, input[i]));
        return 0;
    }
}

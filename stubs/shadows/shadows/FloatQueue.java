// The float buffer behind the key-shift and resampler stand-ins (ShadowPitchShifter, ShadowResampler): samples
// offered come back out in order.
package shadows;

import java.util.Arrays;

final class FloatQueue {
    private float[] data = new float[0];
    private int size;

    void offer(float[] in, int count) {
        count = Math.max(0, Math.min(count, in.length));
        if (size + count > data.length) data = Arrays.copyOf(data, Math.max(2 * data.length, size + count));
        System.arraycopy(in, 0, data, size, count);
        size += count;
    }

    int size() {
        return size;
    }

    /** Moves up to count samples to out; returns how many. */
    int take(float[] out, int count) {
        int n = Math.max(0, Math.min(Math.min(count, size), out.length));
        System.arraycopy(data, 0, out, 0, n);
        System.arraycopy(data, n, data, 0, size - n);
        size -= n;
        return n;
    }
}

// Stand-in for the native pitch detector of the voice (com.obtalin.audio.PitchDetector): it keeps the last samples
// offered (mono floats, as its caller offers them) and getPitch answers their pitch in Hz by autocorrelation: the
// shortest lag, from 1 ms to 16 ms, at which the samples (their mean taken off) match themselves nearly as well as at
// the best lag, refined between its neighbours. Near silence, or samples with no clear period, have no pitch (0).
package shadows;

import com.obtalin.audio.PitchDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PitchDetector.class)
public class ShadowPitchDetector {
    private final float[] samples = new float[2048];
    private int held;
    private int sampleRate = 44100;

    @Implementation
    protected int create(int samplerate, int channels) {
        sampleRate = samplerate;
        return 0;
    }

    @Implementation
    protected int offer(float[] input, int count) {
        count = Math.max(0, Math.min(count, input.length));
        int n = samples.length, keep = Math.max(0, Math.min(held, n - count));
        System.arraycopy(samples, held - keep, samples, 0, keep);
        int take = Math.min(count, n - keep);
        System.arraycopy(input, count - take, samples, keep, take);
        held = keep + take;
        return 0;
    }

    @Implementation
    protected float getPitch() {
        int minLag = sampleRate / 1000, maxLag = Math.min(sampleRate / 62, held / 2);
        if (maxLag <= minLag) return 0;
        double mean = 0, energy = 0;
        for (int i = 0; i < held; i++) mean += samples[i];
        mean /= held;
        float[] x = new float[held];
        for (int i = 0; i < held; i++) {
            x[i] = (float) (samples[i] - mean);
            energy += x[i] * x[i];
        }
        if (energy / held < 1e-5) return 0;
        // how well the samples match themselves at each lag, from -1 to 1
        double[] match = new double[maxLag + 2];
        double best = 0;
        for (int lag = minLag - 1; lag <= maxLag + 1; lag++) {
            double product = 0, power = 0;
            for (int i = 0; i + lag < held; i++) {
                product += x[i] * x[i + lag];
                power += x[i] * x[i] + x[i + lag] * x[i + lag];
            }
            match[lag] = power > 0 ? 2 * product / power : 0;
            if (lag >= minLag && lag <= maxLag) best = Math.max(best, match[lag]);
        }
        if (best < 0.5) return 0;
        for (int lag = minLag; lag <= maxLag; lag++) {
            double m = match[lag];
            if (m >= 0.9 * best && m >= match[lag - 1] && m >= match[lag + 1]) {
                double curve = match[lag - 1] - 2 * m + match[lag + 1];
                double shift = curve < 0 ? 0.5 * (match[lag - 1] - match[lag + 1]) / curve : 0;
                return (float) (sampleRate / (lag + shift));
            }
        }
        return 0;
    }
}

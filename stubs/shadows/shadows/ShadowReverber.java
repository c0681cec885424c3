// Stand-in for the native reverb (com.obtalin.audio.Reverber): a plain echo of the voice, whose strength follows the
// options of the preset chosen (setPresetOptions2 sets them one by one, between two resets): the echo comes back every
// 50 ms, at the preset's wet level (option 3, in dB), each time weaker so that it dies away by 60 dB in the preset's
// reverb time (option 5, in seconds); the voice itself stays at its dry level (option 2, in dB). A reverb time of 0
// leaves no echo. reset() silences the echo. Its callers process mono floats in place and count floats.
package shadows;

import com.obtalin.audio.Reverber;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Reverber.class)
public class ShadowReverber {
    private final float[] options = new float[Reverber.PRESET_OPTION_TOTAL];
    private float[] echo = new float[44100 / 20];
    private int at;

    @Implementation
    protected int createWithType(int samplerate, int channels, int type) {
        echo = new float[Math.max(1, samplerate / 20)];
        return 0;
    }

    @Implementation
    protected int reset() {
        echo = new float[echo.length];
        at = 0;
        return 0;
    }

    @Implementation
    protected int setOption(int option, float value) {
        if (option >= 0 && option < options.length) options[option] = value;
        return 0;
    }

    @Implementation
    protected int process(float[] in, float[] out, int size) {
        size = Math.min(size, Math.min(in.length, out.length));
        float rt60 = options[Reverber.PRESET_OPTION_RT60];
        float dry = (float) Math.pow(10, options[Reverber.PRESET_OPTION_DRY] / 20);
        float wet = rt60 > 0 ? (float) Math.pow(10, options[Reverber.PRESET_OPTION_WET] / 20) : 0;
        float feedback = rt60 > 0 ? (float) Math.pow(10, -3.0 / 20 / rt60) : 0;
        for (int i = 0; i < size; i++) {
            float voice = in[i], back = echo[at];
            echo[at] = voice + feedback * back;
            at = (at + 1) % echo.length;
            out[i] = dry * voice + wet * back;
        }
        return 0;
    }
}

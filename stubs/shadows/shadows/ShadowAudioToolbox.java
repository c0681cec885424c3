// Stand-in for the PCM helpers of the native audio library (com.obtalin.audio.AudioToolbox): the plain arithmetic
// their callers expect. Samples are 16-bit little-endian PCM or floats in [-1, 1]; each helper works on `size`
// values as its callers count them (monoToStereo the mono input, stereoToMono the mono output), within the arrays.
package shadows;

import com.obtalin.audio.AudioToolbox;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AudioToolbox.class)
public class ShadowAudioToolbox {

    @Implementation
    protected static void bytesToFloats(byte[] src, float[] dst, int size) {
        size = Math.min(size, Math.min(src.length / 2, dst.length));
        for (int i = 0; i < size; i++) dst[i] = (short) ((src[2 * i] & 0xff) | (src[2 * i + 1] << 8)) / 32768f;
    }

    /** Clamps to the 16-bit range. */
    @Implementation
    protected static void floatsToBytes(float[] src, byte[] dst, int size) {
        size = Math.min(size, Math.min(src.length, dst.length / 2));
        for (int i = 0; i < size; i++) {
            int s = Math.max(-32768, Math.min(32767, Math.round(src[i] * 32768f)));
            dst[2 * i] = (byte) s;
            dst[2 * i + 1] = (byte) (s >> 8);
        }
    }

    /** The volume is a plain factor (the callers store their volume bars as 0..2). */
    @Implementation
    protected static int adjustVolume(float volume, float[] src, float[] dst, int size) {
        size = Math.min(size, Math.min(src.length, dst.length));
        for (int i = 0; i < size; i++) dst[i] = src[i] * volume;
        return 0;
    }

    @Implementation
    protected static int mixAudio(float[] speech, float[] music, float[] dst, int size) {
        size = Math.min(size, Math.min(Math.min(speech.length, music.length), dst.length));
        for (int i = 0; i < size; i++) dst[i] = speech[i] + music[i];
        return 0;
    }

    @Implementation
    protected static int monoToStereo(float[] src, float[] dst, int size) {
        size = Math.min(size, Math.min(src.length, dst.length / 2));
        for (int i = size - 1; i >= 0; i--) dst[2 * i] = dst[2 * i + 1] = src[i];
        return 0;
    }

    @Implementation
    protected static int stereoToMono(float[] src, float[] dst, int size) {
        size = Math.min(size, Math.min(src.length / 2, dst.length));
        for (int i = 0; i < size; i++) dst[i] = (src[2 * i] + src[2 * i + 1]) / 2;
        return 0;
    }
}

// Stand-in for the native AAC encoder (com.obtalin.video.AacEncoder): it encodes no AAC but hands on what it is given.
// Each call's interleaved 16-bit PCM comes out whole behind a 7-byte ADTS frame header (its callers strip exactly 7
// bytes before muxing), so the muxer stand-in writes the PCM itself; nothing is held back, so flush gives nothing.
// An encoder that makes no AAC has no AudioSpecificConfig to give.
package shadows;

import com.obtalin.video.AacEncoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AacEncoder.class)
public class ShadowAacEncoder {
    /** ADTS sampling frequency indices, by rate. */
    private static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    private static final int HEADER = 7;
    private int channels = 2, sampleRate = 44100;

    @Implementation
    protected int create(int channelCount) {
        channels = channelCount;
        return 0;
    }

    @Implementation
    protected int setInputSamplerate(int samplePerSeconds) {
        sampleRate = samplePerSeconds;
        return 0;
    }

    /** Returns the bytes written to output: the header and the samples, or 0 for no samples. */
    @Implementation
    protected int encodeInterleaved(byte[] pcm, int samplesPerChannel, byte[] output) {
        int frame = 2 * channels;
        int size = Math.min(samplesPerChannel * frame, pcm.length);
        size = Math.min(size, output.length - HEADER);
        size -= size % frame;
        if (size <= 0) return 0;
        header(output, HEADER + size);
        System.arraycopy(pcm, 0, output, HEADER, size);
        return HEADER + size;
    }

    /** An ADTS header (MPEG-4, no CRC, AAC LC) for a frame of this length, its 13-bit length field as far as it goes. */
    private void header(byte[] out, int length) {
        int rate = 4;
        for (int i = 0; i < RATES.length; i++) if (RATES[i] == sampleRate) rate = i;
        out[0] = (byte) 0xff;
        out[1] = (byte) 0xf1;
        out[2] = (byte) ((1 << 6) | (rate << 2) | ((channels >> 2) & 1));
        out[3] = (byte) (((channels & 3) << 6) | ((length >> 11) & 3));
        out[4] = (byte) (length >> 3);
        out[5] = (byte) (((length & 7) << 5) | 0x1f);
        out[6] = (byte) 0xfc;
    }
}

// Stand-in for the native H.264 encoder (com.obtalin.video.H264Encoder): it compresses nothing but hands each I420
// frame on as it is given, as a sync sample, so the muxer stand-in writes the frames themselves. Frames so passed on
// need no sequence or picture parameter sets (their sizes are 0), nothing is held back (flush gives nothing), and the
// settings are taken without effect.
package shadows;

import com.obtalin.video.H264Encoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(H264Encoder.class)
public class ShadowH264Encoder {

    /** Copies the frame to the output (as much as fits) and returns its length; frameParam[0] 1 marks a sync sample. */
    @Implementation
    protected int encodeInterleaved(byte[] frame, byte[] output, byte[] frameParam) {
        int size = Math.min(frame.length, output.length);
        System.arraycopy(frame, 0, output, 0, size);
        frameParam[0] = 1;
        return size;
    }
}

// Stand-in for the native MP4 muxer (com.obtalin.video.Mp4Muxer): it writes what it is handed, in order, into the file
// its caller names, as a RIFF file (no MP4 here) that the WAV extractor stand-in plays as sound:
//   "RIFF" <size> "WAVE", then per track and sample, as they come:
//   "vtrk" a video track: int32 fps, width, height;   "vsps" / "vpps" its H.264 parameter sets, when not empty;
//   "vfrm" a video sample: int32 time (ms, -1 when not given), int32 sync (1 or 0), the sample's bytes;
//   "fmt " an audio track: WAV's 16-bit PCM format at the track's rate and channels, the samples that the AAC
//          encoder stand-in hands on;   "asc " the AudioSpecificConfig handed for it;
//   "data" the audio track's samples, run after run, each run one chunk.
// All numbers are little-endian; a chunk of odd length is padded with a byte, as RIFF has it. Tracks are numbered in
// the order they are added to the file, so a file opened again (openFileHandler) continues its numbering. Sizes are
// filled in as each run of audio ends and when the file closes. Zero-length samples are not written.
package shadows;

import com.obtalin.video.Mp4Muxer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Mp4Muxer.class)
public class ShadowMp4Muxer {
    private RandomAccessFile file;
    /** For each track by its index: whether it is an audio track. */
    private final List<Boolean> audio = new ArrayList<Boolean>();
    /** Where the audio chunk being written starts, or -1. */
    private long openData = -1;

    @Implementation
    protected synchronized int createFileHandler(byte[] zeroTerminatedPath) {
        try {
            file = new RandomAccessFile(path(zeroTerminatedPath), "rw");
            file.setLength(0);
            file.write(tag("RIFF"));
            file.write(int32(4));
            file.write(tag("WAVE"));
            return 0;
        } catch (IOException e) {
            file = null;
            return -1;
        }
    }

    /** Opens a file this muxer wrote to add to it: its tracks are counted, and what comes next goes at its end. */
    @Implementation
    protected synchronized int openFileHandler(byte[] zeroTerminatedPath) {
        try {
            file = new RandomAccessFile(path(zeroTerminatedPath), "rw");
            byte[] head = new byte[12];
            if (file.length() < 12 || file.read(head) < 12 || !"RIFF".equals(new String(head, 0, 4, StandardCharsets.US_ASCII))) {
                throw new IOException("not a file of this muxer");
            }
            for (long at = 12; at + 8 <= file.length(); ) {
                byte[] chunk = new byte[8];
                file.seek(at);
                file.readFully(chunk);
                String id = new String(chunk, 0, 4, StandardCharsets.US_ASCII);
                if (id.equals("vtrk")) audio.add(false);
                if (id.equals("fmt ")) audio.add(true);
                long size = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
                at += 8 + size + (size & 1);
            }
            file.seek(file.length());
            return 0;
        } catch (IOException e) {
            close();
            return -1;
        }
    }

    @Implementation
    protected synchronized int addVideoTrack(int fps, int width, int height) {
        if (!chunk("vtrk", ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(fps).putInt(width).putInt(height).array())) {
            return -1;
        }
        audio.add(false);
        return audio.size() - 1;
    }

    @Implementation
    protected synchronized int addVideoH264SequenceParameterSet(int trackIndex, byte[] sps) {
        return sps.length == 0 || chunk("vsps", sps) ? 0 : -1;
    }

    @Implementation
    protected synchronized int addVideoH264PictureParameterSet(int trackIndex, byte[] pps) {
        return pps.length == 0 || chunk("vpps", pps) ? 0 : -1;
    }

    @Implementation
    protected synchronized int addAudioTrack(int sampleRate, int channels) {
        ByteBuffer format = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        format.putShort((short) 1).putShort((short) channels).putInt(sampleRate).putInt(sampleRate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16);
        if (!chunk("fmt ", format.array())) return -1;
        audio.add(true);
        return audio.size() - 1;
    }

    @Implementation
    protected synchronized int addAudioSpecificConfig(int trackIndex, byte[] asc) {
        return chunk("asc ", asc) ? 0 : -1;
    }

    @Implementation
    protected int writeTrackSample(int trackIndex, byte[] sample, int length, boolean isSyncSample) {
        return writeTrackSampleWithTimestamp(trackIndex, sample, length, isSyncSample, -1);
    }

    @Implementation
    protected synchronized int writeTrackSampleWithTimestamp(int trackIndex, byte[] sample, int length, boolean isSyncSample, int timestamp) {
        if (file == null || trackIndex < 0 || trackIndex >= audio.size() || length < 0 || length > sample.length) return -1;
        if (length == 0) return 0;
        try {
            if (audio.get(trackIndex)) {
                if (openData < 0) {
                    openData = file.getFilePointer();
                    file.write(tag("data"));
                    file.write(int32(0));
                }
                file.write(sample, 0, length);
                return 0;
            }
            byte[] frame = new byte[8 + length];
            ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).putInt(timestamp).putInt(isSyncSample ? 1 : 0).put(sample, 0, length);
            return chunk("vfrm", frame) ? 0 : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected synchronized int closeFile() {
        if (file == null) return -1;
        try {
            endData();
            file.seek(4);
            file.write(int32((int) file.length() - 8));
            return 0;
        } catch (IOException e) {
            return -1;
        } finally {
            close();
        }
    }

    /** Idempotent: the class's finalizer may call it again. */
    @Implementation
    protected synchronized int close() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                // nothing more to write
            }
            file = null;
        }
        return 0;
    }

    private boolean chunk(String id, byte[] data) {
        if (file == null) return false;
        try {
            endData();
            file.write(tag(id));
            file.write(int32(data.length));
            file.write(data);
            if ((data.length & 1) != 0) file.write(0);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Fills in the size of the audio chunk being written (padding it to even), so the next chunk follows it. */
    private void endData() throws IOException {
        if (openData < 0) return;
        long end = file.getFilePointer(), size = end - openData - 8;
        file.seek(openData + 4);
        file.write(int32((int) size));
        file.seek(end);
        if ((size & 1) != 0) file.write(0);
        openData = -1;
    }

    private static String path(byte[] zeroTerminated) {
        int n = 0;
        while (n < zeroTerminated.length && zeroTerminated[n] != 0) n++;
        return new String(zeroTerminated, 0, n);
    }

    private static byte[] tag(String id) {
        return id.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] int32(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }
}

// Stand-in for the device's media extractor (android.media.MediaExtractor) over WAV files: a file whose RIFF header
// names 16-bit PCM, whatever its name, gives one "audio/raw" track with its sample rate, channel count and duration,
// and its samples are read out in order, each of whole frames, as a device's WAV extractor hands them on. Robolectric's
// pass-through MediaCodec then gives the PCM back unchanged, as a device's raw decoder does. A file that is no such WAV
// fails to open with an IOException, as on a device.
package shadows;

import android.media.AudioFormat;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class ShadowWavExtractor {
    /** The most a sample holds; a smaller codec buffer takes as many whole frames as fit. */
    private static final int SAMPLE_BYTES = 4096;

    private MediaFormat format;
    private byte[] pcm;
    private int frameBytes, sampleRate;
    private boolean selected;
    private int position, lastRead;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
        boolean riff = wav.remaining() >= 12 && "RIFF".equals(tag(wav));
        wav.position(Math.min(wav.limit(), 8)); // past the RIFF size, which a writer may fill in only once it closes
        if (!riff || !"WAVE".equals(tag(wav))) {
            throw new IOException("Failed to instantiate extractor: not a WAV file " + path);
        }
        int channels = 0, bits = 0, encoding = 0;
        while (wav.remaining() >= 8) {
            String chunk = tag(wav);
            long size = wav.getInt() & 0xffffffffL;
            int start = wav.position();
            int length = (int) Math.min(size, wav.remaining());
            if (chunk.equals("fmt ") && length >= 16) {
                encoding = wav.getShort() & 0xffff;
                channels = wav.getShort();
                sampleRate = wav.getInt();
                wav.getInt();
                wav.getShort();
                bits = wav.getShort();
            } else if (chunk.equals("data") && channels > 0) {
                frameBytes = channels * 2;
                pcm = Arrays.copyOfRange(wav.array(), start, start + length - length % frameBytes);
            }
            wav.position(Math.min(wav.limit(), start + length + (length & 1)));
        }
        // 1 is PCM, 0xfffe the extensible header a PCM writer may use as well
        if (pcm == null || (encoding != 1 && encoding != 0xfffe) || bits != 16 || sampleRate <= 0) {
            pcm = null;
            throw new IOException("Failed to instantiate extractor: no 16-bit PCM in " + path);
        }
        format = MediaFormat.createAudioFormat("audio/raw", sampleRate, channels);
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
        format.setLong(MediaFormat.KEY_DURATION, (long) (pcm.length / frameBytes) * 1000000L / sampleRate);
    }

    private static String tag(ByteBuffer b) {
        byte[] t = new byte[4];
        b.get(t);
        return new String(t, StandardCharsets.US_ASCII);
    }

    @Implementation
    protected int getTrackCount() {
        return format == null ? 0 : 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        if (index != 0 || format == null) throw new IllegalArgumentException("no track " + index);
        return format;
    }

    @Implementation
    protected void selectTrack(int index) {
        if (index != 0 || format == null) throw new IllegalArgumentException("no track " + index);
        selected = true;
    }

    /** Copies the current sample to the buffer at offset (position and limit around it); -1 at the end. */
    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (!selected || position >= pcm.length) return -1;
        int size = Math.min(Math.min(SAMPLE_BYTES, pcm.length - position), buffer.capacity() - offset);
        size -= size % frameBytes;
        if (size <= 0) return -1;
        buffer.clear();
        buffer.position(offset);
        buffer.put(pcm, position, size);
        buffer.limit(offset + size).position(offset);
        lastRead = size;
        return size;
    }

    @Implementation
    protected long getSampleTime() {
        return !selected || position >= pcm.length ? -1 : (long) (position / frameBytes) * 1000000L / sampleRate;
    }

    @Implementation
    protected boolean advance() {
        if (!selected || position >= pcm.length) return false;
        position += lastRead > 0 ? lastRead : Math.min(SAMPLE_BYTES, pcm.length - position);
        lastRead = 0;
        return position < pcm.length;
    }
}

/*
 * Decodes the audio track of a file or URI to PCM with MediaExtractor and a MediaCodec decoder,
 * then converts it to the requested channel count and sample rate. decode opens the source once.
 * It must follow setOutSampleRate and setOutChannelCount, since it reads both to fill mAudioInfo
 * and to create the Resampler. The public read(byte[], int) pulls decoded chunks into bytePool and
 * hands out up to the requested byte count; leftovers wait in the pool for the next call. Those
 * chunks come from the private read(), which feeds samples through input and takes at most one
 * output buffer per call. reset rewinds the extractor, release frees the codec and extractor, and
 * gc also drops the pool and resampler.
 */
package com.obtalin.audio;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.obtalin.manager.ArrayPool;
import com.utils.BytePool;
import com.utils.LogUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AudioDecoder {
    private final String TAG = "AudioDecoder";
    /**
     * Output polls never wait, so an empty result goes back to the caller instead of blocking.
     */
    private final long TIMEOUT_US = 0;

    private MediaExtractor mExtractor;
    private MediaFormat mFormat;
    private MediaCodec mMediaCodec;

    private int mOutSampleRate = -1;
    private int mOldSampleRate;
    private int mOutChannelCount = 2;

    private int mOldChannelCount;
    private int mTrackIndex = 0;


    /**
     * Set on the first decode call whether or not it succeeds, so any second call returns false.
     */
    private boolean bDecoded = false;
    private boolean bValid = false;
    private boolean bInputEOS = false;
    private boolean bOutputEOS = false;

    private ByteBuffer[] mInputBuffers = null;
    private ByteBuffer[] mOutputBuffers = null;

    private BytePool bytePool = new BytePool();
    private MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    public AudioInfo mAudioInfo;

    /**
     * Zero-length result from the private read() meaning no data yet; unlike null, which means end
     * or error.
     */
    private byte[] btEmpty = new byte[0];
    private  Resampler mResampler = null;

    public boolean decode(String uri)
    {
        if (bDecoded) return false;
        bDecoded = true;
        bValid = false;
        mExtractor = new MediaExtractor();
        try {
            mExtractor.setDataSource(uri);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (mExtractor.getTrackCount() > 0) {
            int index = 0;
            mFormat = mExtractor.getTrackFormat(0);
            String mime = mFormat.getString(MediaFormat.KEY_MIME).toLowerCase();
            // When track 0 is video and a second track exists, track 1 is used; later tracks are
            // never examined.
            if (mime.startsWith("video/") && mExtractor.getTrackCount() > 1) {
                mFormat = mExtractor.getTrackFormat(1);
                ++index;
                mime = mFormat.getString(MediaFormat.KEY_MIME).toLowerCase();
            }
            if (mFormat != null && mime != null && mime.startsWith("audio/")) {
                mAudioInfo = new AudioInfo();

                mOldSampleRate = mFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                // mOutSampleRate -1 means no target rate, so the source rate is reported and no
                // Resampler is made.
                mAudioInfo.sampleRate = (mOutSampleRate!=-1)?mOutSampleRate:mOldSampleRate;

                mOldChannelCount = mFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                // The reported channel count is always the requested one; read converts to it when
                // the source differs.
                mAudioInfo.channels = mOutChannelCount;
                mAudioInfo.channelOut = mAudioInfo.channels == 1 ?
                        AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;

                mAudioInfo.duration = mFormat.getLong(MediaFormat.KEY_DURATION);
                if( mOutSampleRate>0 && mOldSampleRate != mOutSampleRate)
                    mResampler = new Resampler(mOldSampleRate, mOutSampleRate, mAudioInfo.channels);

                try {
                    LogUtils.d(TAG, "mime:" + mime);
                    mMediaCodec = MediaCodec.createDecoderByType(mime);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (mMediaCodec == null) {
                    LogUtils.e(TAG, "创建解码器失败！");
                    return false;
                }
                mExtractor.selectTrack(index);
                mTrackIndex = index;
                // Configured with the track's own format, so the decoder outputs the source rate
                // and channel count and conversion happens later in read.
                mMediaCodec.configure(mFormat, null, null, 0);
                mMediaCodec.start();
                mInputBuffers = mMediaCodec.getInputBuffers();
                mOutputBuffers = mMediaCodec.getOutputBuffers();
                bValid = true;
            } else {
                LogUtils.e(TAG, uri + "不是音频文件");
            }
        }
        return bValid;
    }

    public void setOutChannelCount(int outChannelCount) {
        mOutChannelCount = outChannelCount;
    }

    public void setOutSampleRate(int outSampleRate){
        mOutSampleRate = outSampleRate;
    }

    public boolean isValid() {
        return bValid;
    }

    public boolean isOutputEnd() {
        return bOutputEOS;
    }

    public boolean input() {
        // Returns true only when a sample was queued. At source end an empty buffer flagged
        // end-of-stream is queued once and bInputEOS is set; after that every call returns false
        // at once.
        if (bInputEOS) return false;

        if (mMediaCodec == null) return false;
        if (mInputBuffers == null) return false;
        if (mExtractor == null) return false;
        int index;
        try {
            index = mMediaCodec.dequeueInputBuffer(0);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // A negative index means no input buffer is free right now.
        if (index < 0) return false;
        ByteBuffer buffer = mInputBuffers[index];
        int offset = 0;
        int size = mExtractor.readSampleData(buffer, offset);
        if (size >= 0) {
            try {
                mMediaCodec.queueInputBuffer(index, 0, size, mExtractor.getSampleTime(), 0);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            mExtractor.advance();
            ++inputCount;
            return true;
        } else {
            try {
                mMediaCodec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            bInputEOS = true;
        }
        return false;
    }

    int inputCount = 0;
    int outputCount = 0;

    int activeIndex = 0;
    ByteBuffer activeOutBuffer = null;
    int availableOutBytes = 0;
    /**
     * Returns the PCM of one output buffer. It gives null when not valid, at output end or on a
     * codec error, and btEmpty when nothing is ready or the resampler has produced nothing yet.
     * Otherwise it returns a pooled array after channel and rate conversion.
     */
    private byte[] read() {
        if (!bValid) return null;
        if (bOutputEOS) return null;

        byte[] retBytes = null;

        if (availableOutBytes == 0) {
            for (;;) {
                // Each pass queues one more sample (none after input end) and polls output.
                // INFO_TRY_AGAIN_LATER means no output yet, so the loop feeds more input. It stops
                // once output arrives or when no input buffer was free.
                boolean queued = bInputEOS || input();
                try {
                    activeIndex = mMediaCodec.dequeueOutputBuffer(info, TIMEOUT_US);
                    if(activeIndex < 0){
                        LogUtils.e(TAG,"activeIndex => " + activeIndex);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
                if (activeIndex == MediaCodec.INFO_TRY_AGAIN_LATER && queued) {
                    continue;
                }
                break;
            }

            if (activeIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Buffer and format notices carry no data, so unless the end flag is already set
                // this call returns btEmpty.
                if (activeIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    mOutputBuffers = mMediaCodec.getOutputBuffers();
                } else if (activeIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

                } else {
                    activeOutBuffer = mOutputBuffers[activeIndex];
                    availableOutBytes = info.size;
                    if(availableOutBytes == 0){
                        LogUtils.e(TAG,"availableOutBytes = " + availableOutBytes);
                    }
                }
            }
        }

        if (activeOutBuffer != null && availableOutBytes > 0) {
            // The whole buffer is read at once, so availableOutBytes drops to 0 and the buffer is
            // released below in the same call.
            int readSize = availableOutBytes;
            retBytes = ArrayPool.inst().create(readSize);
            try{
                activeOutBuffer.get(retBytes, 0, readSize);
            }catch (Exception e){
                e.printStackTrace();
            }

            availableOutBytes -= readSize;
            ++outputCount;
        }

        if (activeOutBuffer != null && availableOutBytes == 0) {
            activeOutBuffer.clear();
            if (activeIndex >= 0) {
                try {
                    mMediaCodec.releaseOutputBuffer(activeIndex, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                activeIndex = -1;
            }
            activeOutBuffer = null;
        }
        // info keeps the flags of the last dequeued buffer, so the end flag is seen on the call
        // that read the final buffer.
        if (info != null && (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            bOutputEOS = true;
            LogUtils.e(TAG, "bOutputEOS");
        }

        // Runs only when the source channel count differs from the target; any target other than 1
        // takes the mono-to-stereo branch.
        if(retBytes != null && retBytes.length  > 0 && mOldChannelCount != mOutChannelCount){
            if(mOutChannelCount == 1){ //2双通道转换为单通道
                byte[] stereoToMono = stereoToMono(retBytes);
                ArrayPool.inst().release(retBytes);
                retBytes = stereoToMono;
            }else{ //单通道转换为2双通道

                byte[] monoToStereo = monoToStereo(retBytes);
                ArrayPool.inst().release(retBytes);
                retBytes = monoToStereo;
            }
        }

        if(retBytes != null && retBytes.length  > 0){
            // A conversion that yields nothing yet returns btEmpty so the caller reads again.
            if(mOutSampleRate>0 && mOutSampleRate != mOldSampleRate && mResampler != null) {
                byte[] rBytes = resimpleData(mResampler, retBytes);
                ArrayPool.inst().release(retBytes);
                if(rBytes == null){ // nothing resampled yet
                    return btEmpty;
                }
                retBytes = rBytes;
            }
        }else{
            // At output end, anything the resampler still holds is returned; when nothing is left,
            // null marks the end.
            if(bOutputEOS){ // drain what is left in the resampler
                if(mResampler!=null && mResampler.available() > 0){
                    int dataSizeF = mResampler.available() * mOutChannelCount;
                    float[] dataF = ArrayPool.inst().create3(dataSizeF);
                    mResampler.receive(dataF, dataSizeF);
                    retBytes = AudioToolbox.floats2bytes(dataF, null);
                } else {
                    retBytes = null;
                }
            }else{ // no data yet
                return btEmpty;
            }
        }

        return retBytes;
    }

    public byte[] monoToStereo(byte[] data) {
        if(data == null || data.length == 0) return null;

        // Treats data as 16-bit samples: 2048 bytes become 1024 mono samples and then 2048 stereo
        // floats.
        int readSizeF = data.length /2;
        float[] readDataF = AudioToolbox.bytes2floats(data);
        int dataSizeF = readSizeF*2;
        float[] dataF = ArrayPool.inst().create3(dataSizeF);
        AudioToolbox.monoToStereo(readDataF, dataF, readSizeF);
        byte[] retBytes = AudioToolbox.floats2bytes(dataF, null);
        ArrayPool.inst().release(readDataF);
        ArrayPool.inst().release(dataF);
        return retBytes;
    }

    public byte[] stereoToMono(byte[] data) {
        if(data == null || data.length == 0) return null;

        int readSizeF = data.length /2;
        float[] readDataF = AudioToolbox.bytes2floats(data);
        // E.g. 4096 bytes give 2048 interleaved samples and 1024 mono floats.
        int dataSizeF = readSizeF/2;
        float[] dataF = ArrayPool.inst().create3(dataSizeF);
        AudioToolbox.stereoToMono(readDataF, dataF, dataSizeF);
        byte[] retBytes = AudioToolbox.floats2bytes(dataF, null);
        ArrayPool.inst().release(readDataF);
        ArrayPool.inst().release(dataF);
        return retBytes;
    }

    public byte[] resimpleData(Resampler resampler, byte[] data){
        if(resampler == null || data == null || data.length == 0) return null;
        int readSizeF = data.length/2;
        byte[] retBytes = null;
        float[] readDataF = AudioToolbox.bytes2floats(data);

        // The resampler may hold samples back, so null comes back when none are ready yet.
        resampler.offer(readDataF, readSizeF);
        int available = resampler.available();
        if (available > 0) {
            float[] retResampl = ArrayPool.inst().create3(available);
            resampler.receive(retResampl, available);
            retBytes = AudioToolbox.floats2bytes(retResampl, null);
            ArrayPool.inst().release(retResampl);
        }
        ArrayPool.inst().release(readDataF);
        return retBytes;
    }


    /**
     * count is byte size
     */
    public int read(byte[] output, int count) {
        int retSize = 0;
        if (!bValid) return retSize;
        // After output end, calls keep handing out pooled bytes until the pool is empty, then
        // return 0.
        if (bOutputEOS && bytePool.size() == 0) return retSize;

        int ctnCount = 0;
        // Pulls until the pool holds count bytes; a null result stops early, and whatever is
        // pooled is still returned.
        while (bytePool.size() < count) {
            byte[] data = read();
            if(data==null){
                LogUtils.e(TAG,"read() == null");
                break;
            }
            // ctnCount counts every empty result in this call and real data never resets it, so
            // the 1000th empty result ends the loop.
            if(data.length ==0){
                if(++ctnCount > 10 ){
                }
                // give up after too many empty reads
                if(ctnCount < 1000){
                    continue;
                }else{
                    break;
                }
            }
            bytePool.push(data, data.length);
            ArrayPool.inst().release(data);
        }

        if (output != null && output.length > 0 && bytePool.size() > 0) {
            // The smallest of count, output.length and the pooled size; e.g. count 4096, an
            // 8192-byte output and 3000 pooled bytes give 3000.
            retSize = output.length > count ? count : output.length;
            retSize = retSize > bytePool.size() ?  bytePool.size() : retSize;
            bytePool.front(output, retSize);
        }

        return retSize;
    }

    public void reset() {
        if (!bValid) return;

        //清空数据
        if (bytePool != null) {
            bytePool.clear();
        }
        // Only pooled bytes are dropped and the audio track reselected and rewound. Codec state and
        // the end flags are kept.
        mExtractor.selectTrack(mTrackIndex);
        mExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
    }

    public void skinPrelude(int ms) {
    }

    public void release() {
        if (mMediaCodec != null) {
            try{
                // stop is skipped once the output end has been reached; release runs either way in
                // its own try.
                if (!isOutputEnd()) {
                    mMediaCodec.stop();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            try{
                mMediaCodec.release();
            }catch (Exception e){
                e.printStackTrace();
            }

            mMediaCodec = null;
        }
        if (mExtractor != null) {
            mExtractor.release();
            mExtractor = null;
        }
        if (info != null) {
            info = null;
        }
    }

    public void gc() {

        // bytePool is null afterwards, so read(byte[], int) cannot be used on this object again.
        release();
        btEmpty = null;
        mFormat = null;
        mAudioInfo = null;
        if (bytePool != null) {
            bytePool.release();
        }
        bytePool = null;
        if(mResampler != null){
            mResampler.close();
            mResampler = null;
        }
    }
}

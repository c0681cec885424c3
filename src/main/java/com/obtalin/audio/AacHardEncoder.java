/*
 * Encodes PCM bytes to AAC with an Android MediaCodec encoder picked by codec name, optionally
 * putting a 7-byte ADTS header before each packet. encodeInterleaved cuts the input into BUFSIZE
 * chunks and hands each one to doInput. doInput queues the chunk, waiting for a free input buffer,
 * then drains every packet that is ready into both bytePool and mAacArray. encodeInterleaved then
 * copies the pooled bytes into the caller's array. The same sample-rate index feeds
 * getAudioSpecificConfig and the ADTS header. close must come last, since it drops the codec.
 */
package com.obtalin.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.obtalin.manager.ArrayPool;
import com.utils.BytePool;
import com.utils.LogUtils;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class AacHardEncoder {

    public static final String TAG = "AacEncoder";


    private  String mMediaMime = MediaFormat.MIMETYPE_AUDIO_AAC;
    private  String mMediaType = "OMX.google.aac.encoder";
    private MediaCodec mediaCodec;

    public  static final int DEF_CHANNEL_COUNT = 2;
    public  static final int DEF_BIT_RATE = 128000;
    public  static final int DEF_SAMPLE_RATE = 44100;

    int mAacProfile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
    int mBitRate = DEF_BIT_RATE;
    int mChannelCount = DEF_CHANNEL_COUNT;
    int mSampleRate = DEF_SAMPLE_RATE;
    private boolean mIsAddADTSHeader = true;


    ByteBuffer[] inputBuffers = null;
    ByteBuffer[] outputBuffers = null;
    /**
     * Zero-filled 100-byte input that flush feeds to the encoder.
     */
    byte[] empt = new byte[100];

    /**
     * Chunk size in bytes for each doInput call, 10240; the codec's maximum input size is set to
     * ten times this.
     */
    int BUFSIZE = 1024 * 10;
    BytePool bytePool = new BytePool();
    /**
     * Holds the same pooled arrays pushed into bytePool during the last encodeInterleaved; they
     * return to ArrayPool only through clearAacArray.
     */
    private ArrayList<byte[]> mAacArray = new ArrayList();



    public AacHardEncoder(int sampleRate, int bitRate, int channelCount, boolean bAddADTSHeader)
    {
        mSampleRate = sampleRate;
        mBitRate = bitRate;
        mChannelCount = channelCount;
        mIsAddADTSHeader = bAddADTSHeader;



        try {
            mediaCodec = MediaCodec.createByCodecName(mMediaType);
        } catch (IOException e) {
            e.printStackTrace();
        }


        MediaFormat mediaFormat = MediaFormat.createAudioFormat(mMediaMime, mSampleRate,
                mChannelCount);
        mediaFormat.setInteger(android.media.MediaFormat.KEY_AAC_PROFILE, mAacProfile);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, BUFSIZE*10);


        mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mediaCodec.start();

        // The arrays are fetched after start; doInput refreshes the output array when the codec
        // reports that it changed.
        inputBuffers = mediaCodec.getInputBuffers();
        outputBuffers = mediaCodec.getOutputBuffers();
    }

    public void getAudioSpecificConfig(byte[] buffer) {
        // With AAC LC (profile 2), 2 channels and 44100 Hz this gives 0x12 and 0x10. The buffer
        // must hold at least 2 bytes.
        int freqIdx = getSampleRateIndex();
        // The 4-bit index is split: its high three bits end byte 0 and its low bit becomes the top
        // bit of byte 1.
        int config1 = ((mAacProfile) << 3) | (freqIdx >> 1);
        int config2 = ((mChannelCount) << 3) | ((freqIdx & 1) << 7);
        buffer[0] = (byte)config1;
        buffer[1] = (byte)config2;

        return ;

    }

    private int getSampleRateIndex() {
        int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        for (int i = 0; i < rates.length; ++i) {
            if (rates[i] == mSampleRate) return i;
        }
        // A rate missing from the table falls back to index 4, the slot of 44100, so e.g. 44000 Hz
        // is described as 44100 Hz.
        return 4;
    }

    public void close() {
        // Stop and release each have their own try, so a failing stop still reaches release.
        try{
            mediaCodec.stop();
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            mediaCodec.release();
        }catch (Exception e){
            e.printStackTrace();
        }
        mediaCodec = null;
    }

    public int flush(byte[] output) {
        bytePool.clear();
        // Feeds 100 zero bytes per round until a round yields encoded output, then returns only
        // that round's packets, because each encodeInterleaved call clears bytePool first.
        while (true) {
            if (0 != encodeInterleaved(empt, empt.length, output)) {
                break;
            }
        }
        Arrays.fill(output, (byte)0);
        int bufSize = bytePool.size();
        bytePool.front(output, bufSize);
        LogUtils.d(TAG, "flush => " + bufSize);
        return bufSize ;
    }

    public int encodeInterleaved(byte[] input, int input_length, byte[] output) {
        int remain = input_length;
        int pos = 0;

        // Both collections are cleared at the start, so the result and getAacArray cover this call
        // only.
        bytePool.clear();
        mAacArray.clear();
        byte[] tmp = ArrayPool.inst().create(BUFSIZE);

        // E.g. 25000 bytes: two full 10240-byte chunks go in here and pos ends at 20480. The
        // remaining 4520 bytes are copied below into an array of exactly that size, since doInput
        // queues the whole array length.
        while(remain >= BUFSIZE) {
            System.arraycopy(input, pos, tmp, 0, BUFSIZE);
            doInput(tmp);
            remain -= BUFSIZE;
            pos += BUFSIZE;
            LogUtils.d(TAG, "pos => " + pos);
        }


        if (remain > 0 && remain < BUFSIZE) {
            ArrayPool.inst().release(tmp);
            tmp = ArrayPool.inst().create(remain);
            System.arraycopy(input, pos, tmp, 0, remain);
            doInput(tmp);
        }

        ArrayPool.inst().release(tmp);
        Arrays.fill(output, (byte)0);
        int bufSize = bytePool.size();
        if(bufSize>0)
            bytePool.front(output, bufSize);
        // Total encoded bytes from this call; 0 when the codec had nothing ready.
        return bufSize ;
    }

    public ArrayList<byte[]> getAacArray() {
        return mAacArray;
    }

    public void clearAacArray(){
        int cou = mAacArray.size();
        for (int i = 0; i < cou; ++i) {
            ArrayPool.inst().release(mAacArray.get(i));
        }
        mAacArray.clear();
    }

    public synchronized void doInput(byte[] input) {
        LogUtils.e(TAG, input.length + " is coming");
        // Timeout -1 waits with no limit for a free input buffer; presentation time is always 0.
        int inputBufferIndex = mediaCodec.dequeueInputBuffer(-1);
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(input);
            mediaCodec.queueInputBuffer(inputBufferIndex, 0, input.length, 0, 0);
        }

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // Timeout 0 drains only what is ready now. A buffers-changed notice refreshes the cached
        // array; any other negative index ends the loop below.
        int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo,0);

        int offset;
        if(mIsAddADTSHeader){
            offset = 7;
        }
        else
            offset = 0;


        while (outputBufferIndex >= 0 || outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = mediaCodec.getOutputBuffers();
                outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                continue;
            }
            // Codec-config output is released without copying, so it never reaches bytePool or
            // mAacArray; getAudioSpecificConfig builds a two-byte config separately.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                continue;
            }
            int outBitsSize = bufferInfo.size;
            int outPacketSize = outBitsSize + offset;// room for the optional ADTS header
            ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];

            outputBuffer.position(bufferInfo.offset);
            outputBuffer.limit(bufferInfo.offset + outBitsSize);

            // E.g. a 371-byte frame with headers on gives a 378-byte array: header at 0 to 6,
            // payload from 7.
            byte[] outData = ArrayPool.inst().create(outPacketSize);

            if (offset > 0) {
                addADTStoPacket(outData, outPacketSize);
            }
            outputBuffer.get(outData, offset, outBitsSize);

            // The position is rewound to the frame start before the buffer goes back to the codec.
            outputBuffer.position(bufferInfo.offset);

            try {
                bytePool.push(outData, outData.length);
                mAacArray.add(outData);

            }

            catch (Exception e) {
                e.printStackTrace();
            }

            LogUtils.e(TAG, "outputBuffer.get => " + outData.length);

            mediaCodec.releaseOutputBuffer(outputBufferIndex, false);

            outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);

        }
    }

    /**
     * 添加ADTS头
     */
    public void addADTStoPacket(byte[] packet, int packetLen) {

        int profile = mAacProfile;
        int chanCfg = mChannelCount;
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF9;
        // With profile 2, index 4 and 2 channels this is (1 << 6) + (4 << 2) + 0 = 80. packetLen
        // includes the header and is spread as 13 bits over bytes 3 to 5.
        packet[2] = (byte) (((profile - 1) << 6) + (getSampleRateIndex() << 2) + (chanCfg >> 2));
        packet[3] = (byte) (((chanCfg & 3) << 6) + (packetLen >> 11));
        // For packetLen 378 with 2 channels: byte 3 is 128 + (378 >> 11) = 128, byte 4 is 378 >> 3
        // = 47, and byte 5 is (2 << 5) + 0x1F = 95.
        packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
        packet[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
        packet[6] = (byte) 0xFC;
    }


}

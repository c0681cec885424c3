/*
 * Mixes a mono 16-bit voice recording with a second, music input on a background thread and
 * encodes the mix either as MP3 written straight to a file or as AAC stored in an MP4 container.
 * Call setUseMp3Encode before init, because init reads that flag to decide whether to open the
 * output file stream. After init, set the listeners and any voice offset, then call start. init
 * opens the inputs and builds a BuildThread whose run2 reads fixed-size blocks, applies volume,
 * reverb and pitch shift, mixes, encodes and writes each block, then flushes and closes the
 * encoders. When the thread reports completion, onStop releases the streams before the caller's
 * completion listener runs.
 */
package com.obtalin.audio;

import android.os.SystemClock;

import com.obtalin.Configure;
import com.obtalin.manager.ArrayPool;
import com.obtalin.template.OnCompletionListener;
import com.obtalin.template.OnProgressListener;
import com.obtalin.video.AacEncoder;
import com.obtalin.video.Mp4Muxer;
import com.utils.BaseThread;
import com.utils.FileUtils;
import com.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MP3Builder {
    public static final String TAG = "MP3Builder";
    /**
     * Capacity of the encoded-output buffer that each block's encoder call fills; MP3 and AAC
     * output share it.
     */
    public static final int MP3BUFSIZE = 27680;
    /**
     * Voice block size in bytes: 2048 bytes of 16-bit mono are 1024 samples, which become 2048
     * floats after conversion to stereo. Music is read in blocks of twice this size, so it also
     * yields 2048 16-bit values per block.
     */
    public static final int BUFSIZE = 2048;
    
    private FileInputStream fisVoice = null;
    private FileInputStream fisMusic = null;
    private FileOutputStream fos = null;
    
    private boolean bInited = false;
    private boolean bBuilding = false;
    
    private BuildThread mBuildThread;
    
	/**
	 * Kept only for logging; the byte offset below is what shifts the voice. A positive byte
	 * offset pads the voice start with silence, and a negative one skips voice bytes.
	 */
	private int mVoiceMoveOffsetMS = 0;
    private long mVoiceMoveOffsetByte = 0;
    
    /**
     * In MV mode, run2 replaces this with the video path, because the audio is muxed into that
     * file.
     */
    private String mFinalUri = "";
    private String mVideoUri = "";
    private String mVoiceUri = "";
    
    private boolean  isMvModel = false;
    /**
     * When true and not in MV mode, raw MP3 frames go to fos and no muxer is created. Otherwise
     * AAC goes through an Mp4Muxer.
     */
    private boolean  USE_MP3_ENCODE = false;
    
    private List<MP3Task> mTasks = Collections.synchronizedList(new ArrayList<MP3Task>());
    
    private OnProgressListener<Long, Long> onProgressListener = null;
    private OnCompletionListener<Long> onCompletionListener = null;
    
    /**
     * Shared by the reverb, pitch shifter, encoders, muxer track and the ms-to-byte conversion; it
     * stays 44100 until init sets it.
     */
    private int mSampleRate = 44100;
    
    /**
     * Copies the first srcSize bytes of srcData into a pooled array and queues them, so srcData
     * may be reused by the caller afterwards.
     */
    public void addTask(byte[] srcData, int srcSize){
    	byte[] pcmData = ArrayPool.inst().create(srcSize);
    	System.arraycopy(srcData, 0, pcmData, 0, srcSize);
    	mTasks.add(new MP3Task(pcmData, srcSize));
    }
    
    private class MP3Task{
    	private byte[] pcmData;
    	private int readSize;
    	
    	public MP3Task(byte[] pcmData, int readSize){
    		this.pcmData = pcmData.clone();
    		this.readSize = readSize;
    	}
    	
    	public byte[] getData(){
    		return this.pcmData;
    	}
    	
    	public int getReadSize(){
    		return this.readSize;
    	}
    }
    
    public void setUseMp3Encode(boolean flag) {
    	USE_MP3_ENCODE = flag;
    }
    
    /**
     * Returns false only when the voice file cannot be opened. In that case no BuildThread exists
     * and start does nothing.
     */
    public boolean init(int musicSampleRate, String voice_uri, String music_uri, String final_uri, boolean bMV, String video_uri) {
        bInited = true;
        
        mSampleRate = musicSampleRate;
        mFinalUri = final_uri;
        mVideoUri = video_uri;
        isMvModel = bMV;
        mVoiceUri = voice_uri;
        try {
            // An empty or null voice path leaves fisVoice null while init still succeeds.
            if (voice_uri != null && voice_uri.length() > 0)
            fisVoice = new FileInputStream(voice_uri);
        } catch (Exception e) {
            e.printStackTrace();
            bInited = false;
        }
        try {
            // A music open failure is only logged. fisMusic stays null, readStream then returns 0
            // for it, and the output carries voice alone.
            if (bInited && music_uri != null && music_uri.length() > 0)
            fisMusic = new FileInputStream(music_uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        File fileOut = new File(final_uri);
        // Any existing output is removed in every mode, including MV mode where the file is not
        // written later.
        FileUtils.deleteFile(final_uri);
        // Only the MP3, non-MV path writes through fos. In the other modes the muxer opens its own
        // file inside run2.
        if(bInited && USE_MP3_ENCODE && !isMvModel) {
	        try {
	            fileOut.createNewFile();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        try {
	            fos = new FileOutputStream(fileOut);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
        }

        if (bInited) {
            mBuildThread = new BuildThread();
            // Runs onStop first, so the streams are closed and bBuilding is cleared before the
            // caller is notified.
            mBuildThread.setOnThreadCompletionListener(new OnCompletionListener<Long>() {
                @Override
                public void onCompletion(Long data) {
                    onStop();
                    if (onCompletionListener != null) {
                        onCompletionListener.onCompletion(data);
                    }
                }
            });
        }
        bBuilding = false;
        return bInited;
    }
    
    public void setOnProgressListener(OnProgressListener<Long, Long> listener) {
        onProgressListener = listener;
    }
    
    public void setOnCompletionListener(OnCompletionListener<Long> listener) {
        onCompletionListener = listener;
    }
    
    /**
     * Sets the byte offset directly and leaves the ms value unchanged. The value must be an even
     * count to keep 16-bit samples aligned.
     */
    public void setVoiceMoveOffsetByteCount(int offset_byte_count) {
        mVoiceMoveOffsetByte = offset_byte_count;
        LogUtils.d(TAG, "mVoiceMoveOffsetMS=" + mVoiceMoveOffsetMS + ", mVoiceMoveOffsetByte="
                + mVoiceMoveOffsetByte);
    }
    
    public void setVoiceMoveOffsetMs(int offset_ms) {
        mVoiceMoveOffsetMS = offset_ms;
        final int voice_channels = 1;
        // Converts ms to bytes of 16-bit mono at the current sample rate, for example 100 ms at
        // 44100 Hz gives 100*44100*2/1000 = 8820 bytes. Call this after init so the music sample
        // rate is used.
        mVoiceMoveOffsetByte = (int)(((long)offset_ms) * ((long)mSampleRate) * 2*voice_channels / 1000);
        LogUtils.d(TAG, "mVoiceMoveOffsetMS=" + mVoiceMoveOffsetMS + ", mVoiceMoveOffsetByte="
                + mVoiceMoveOffsetByte);
    }
    
    /**
     * Guarded by bBuilding, so a second call while building is ignored. The progress listener is
     * handed over just before the thread starts.
     */
    public void start() {
        if (bBuilding == false) {
            bBuilding = true;
            if (mBuildThread != null && onProgressListener != null) {
                mBuildThread.setOnProgressListener(onProgressListener);
            }
            if (mBuildThread != null) {
                mBuildThread.start();
            }
        }
    }
    
    public void stop() {
        if (bBuilding == true) {
            bBuilding = false;
            
            if (mBuildThread != null) {
                // Only signals the thread; the streams are released later in onStop through the
                // completion callback.
                mBuildThread.over();
            }
        }
    }
    
    /**
     * Clears the thread reference, so a new init is needed before the next start.
     */
    protected void onStop() {
        bBuilding = false;
        mBuildThread = null;
        if (fisVoice != null) {
            try {
                fisVoice.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fisVoice = null;
        }
        if (fisMusic != null) {
            try {
                fisMusic.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fisMusic = null;
        }
        // fos is dropped without closing here; on the MP3 path run2 closes it after the final
        // flush.
        fos = null;
    }
    
    class BuildThread extends BaseThread {
        public int readStream(FileInputStream fis, byte[] output, int readCount) {
            return readStream(fis, output, 0, readCount);
        }
        
        /**
         * Returns 0 when the stream is null or the read throws, and -1 at end of file as
         * FileInputStream.read does. Callers treat any value of 0 or less as no more data.
         */
        public int readStream(FileInputStream fis, byte[] output, int readOffset, int readCount) {
            int iReadOut = 0;
            if (fis != null) {
                try {
                    iReadOut = fis.read(output, readOffset, readCount);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return iReadOut;
        }
        
        /**
         * Skips the write for non-positive lengths, so a flush result of 0 still reaches the
         * flush-and-close step when bClose is set.
         */
        public void writeToStream(FileOutputStream fos_, byte[] data, int len, boolean bClose) {
            if (fos_ != null) {
                if (len > 0) {
                    try {
                        fos_.write(data, 0, len);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (bClose) {
                    try {
                        fos_.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        fos_.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        /**
         * For a negative offset, reads and discards voice in chunks of at most one buffer until
         * the deficit is used up or the voice ends; -5000 with a 2048-byte buffer reads 2048,
         * 2048, then 904. Positive offsets are left to the main loop.
         */
        private void moveByteBeforeSave(int moveBytes, byte[] temp){
    		if (moveBytes != 0) { // a negative offset skips voice bytes before mixing
                LogUtils.d("PCMBuilder", "moveVoice lastMoveByte => " + moveBytes);
                byte[] voiceData = temp;
                int length = voiceData.length;
                int num;
                while(moveBytes < 0){
                	int posMoveBytes = -moveBytes;
                	num = posMoveBytes > length ? length : posMoveBytes;
                	num = readStream(fisVoice, voiceData , num);
                	if (num <= 0) {
                		break;
                	}
                	moveBytes += num;
                }
            }
    	}
        
        @Override
        public void run2() {
            SystemClock.sleep(100);
            
            int total = 0;
            try {
                // Voice bytes still unread, measured before any negative-offset skip. The extra
                // 7200 gives the progress denominator headroom beyond the voice bytes alone.
                total = fisVoice.available();
            } catch (IOException e) {
                e.printStackTrace();
            }
            total += 7200;
            float voiceVolume = Configure.ins().getRecordVoiceVolume();
            float musicVolume = Configure.ins().getRecordMusicVolume();
            int toneValue = Configure.ins().getRecordMusicTone();
            int reverType = Configure.ins().getRecordReverType();
            // Reverb runs on the mono voice before it is widened, while the pitch shifter works on
            // the two-channel music.
            Reverber reverber = new Reverber(mSampleRate, 1);
            reverber.setPresetOptions2(reverType);
            PitchShifter pitchShifter = new PitchShifter(mSampleRate, 2, toneValue);
            Mp3Encoder mp3Encoder = null;
            if(USE_MP3_ENCODE && !isMvModel) {
            	mp3Encoder = AudioEngine.createMp3Encoder(2, mSampleRate, 44100, 0);
            }
            // Created in every mode; on the MP3 path it only supplies nothing and is closed at the
            // end.
            AacEncoder aacEncoder = new AacEncoder(mSampleRate, 128000, 2);
            
          //2. is mv process   
            Mp4Muxer mp4Muxer = null;
            int muxerIndex = 0;
            // In MV mode the audio track is added to the existing video file; otherwise, without
            // MP3 encoding, a new MP4 is written at mFinalUri.
            if(isMvModel) {
            	mp4Muxer = new Mp4Muxer(mVideoUri, false);
            	mFinalUri = mVideoUri;
            } else { 
            	if(!USE_MP3_ENCODE) {
            		mp4Muxer = new Mp4Muxer(mFinalUri, true);
            	}
            }
            
            if(mp4Muxer != null) {
	            // The encoder's AudioSpecificConfig must be registered on the track before any
	            // audio sample is written.
	            muxerIndex = mp4Muxer.addAudioTrack(mSampleRate, 2);
	            byte[] cfg = ArrayPool.inst().create(10);
	            aacEncoder.getAudioSpecificConfig(cfg); //add aac header
	            mp4Muxer.addAudioSpecificConfig(muxerIndex, cfg);
	            ArrayPool.inst().release(cfg);
            }
            
            int chns = 2;
            Limiter limiter = new Limiter(mSampleRate, chns);
            byte[] voiceData = ArrayPool.inst().create(BUFSIZE);
            byte[] musicData = ArrayPool.inst().create(BUFSIZE * 2);
            byte[] mp3Data = ArrayPool.inst().create(MP3BUFSIZE);
            // Remaining silence to insert ahead of the voice for a positive offset; it counts down
            // across blocks.
            int lastMoveByte = (int)mVoiceMoveOffsetByte;
            int couSize = 0;
            /* voice : >0, move extra
            		   <0, move less */
            moveByteBeforeSave((int)mVoiceMoveOffsetByte, voiceData);
            int voiceDataLength = voiceData.length;
            int voiceDataSize = 0;
            int voiceDataSizeF = 0;
            float[] voiceDataF = null;
            float[] stereoDataF = null;
            int musicDataSizeF = 0;
            int musicDataSize = 0;
            float[] musicDataF = null;
            
            while (isRunning()) {
                // Clearing is required because positive-offset padding relies on zero bytes, and a
                // short read leaves the rest of the block silent.
                Arrays.fill(voiceData, (byte) 0); // 清空数据
                Arrays.fill(musicData, (byte) 0);
                
                // 1. Read Voice
                if (lastMoveByte > 0) {
                    if (lastMoveByte > voiceDataLength)
                        voiceDataSize = voiceDataLength;
                    else
                        voiceDataSize = lastMoveByte;
                    if (voiceDataSize < voiceDataLength) {
                        readStream(fisVoice, voiceData, voiceDataSize, voiceDataLength - voiceDataSize);
                        voiceDataSize = voiceDataLength;
                        lastMoveByte = 0;
                    } else {
                        lastMoveByte -= voiceDataSize;
                    }
                } else {
                    voiceDataSize = readStream(fisVoice, voiceData, voiceDataLength);
                }
                
                // Voice length alone decides when output ends; leftover music is not encoded.
                if (voiceDataSize <= 0) { // Finished
                    break;
                }
                // Two bytes per 16-bit sample.
                voiceDataSizeF = voiceDataSize / 2;
                voiceDataF = AudioToolbox.bytes2floats(voiceData);
                if (voiceVolume != 1.0f) {
                    AudioToolbox.adjustVolume(voiceVolume, voiceDataF, voiceDataF, voiceDataSizeF);
                }
                if (reverType >= 0) {
                    reverber.process(voiceDataF, voiceDataF, voiceDataSizeF);
                }
                
                // 2. To Stereo
                int stereoDataSizeF = voiceDataSizeF * 2;
                stereoDataF = ArrayPool.inst().create3(stereoDataSizeF);
                AudioToolbox.monoToStereo(voiceDataF, stereoDataF, voiceDataSizeF);
                ArrayPool.inst().release(voiceDataF);
                
                // 3. ToneShift
                musicDataSizeF = 0;
                musicDataSize = readStream(fisMusic, musicData, musicData.length);
                if (musicDataSize > 0) {
                    musicDataSizeF = musicDataSize / 2;
                    musicDataF = AudioToolbox.bytes2floats(musicData);
                    // The shifter may hold back output, so more music blocks are fed until it
                    // holds at least one block's worth of floats (frames times chns) or the music
                    // runs out. Example: 700 frames ready is 1400 floats, fewer than 2048, so
                    // another block is read.
                    if (toneValue != 0) {
                        pitchShifter.offer(musicDataF, musicDataSizeF);
                        int available = pitchShifter.available() * chns;
                        while (available < musicDataSizeF) {
                            musicDataSize = readStream(fisMusic, musicData, musicData.length);
                            if (musicDataSize <= 0) {
                                available = pitchShifter.available() * chns;
                                break;
                            }
                            musicDataSizeF = musicDataSize / 2;
                            musicDataF = AudioToolbox.bytes2floats(musicData);
                            pitchShifter.offer(musicDataF, musicDataSizeF);
                            available = pitchShifter.available() * chns;
                        }
                        if (available > 0) {
                            // Takes the smaller of the block size and what is ready, so it never
                            // asks for more than the shifter holds.
                            pitchShifter.receive(musicDataF,
                                    musicDataSizeF < available ? musicDataSizeF : available);
                            if (available < musicDataSizeF) {
                                LogUtils.e(TAG, "pitchShifter.receive available != musicDataSizeF");
                            }
                        }
                    }
                }
                
                // 4. MusicVolume
                if (musicDataSizeF > 0 && musicVolume != 1.0f) {
                    AudioToolbox.adjustVolume(musicVolume, musicDataF, musicDataF, musicDataSizeF);
                }
                int mp3size = 0;
                // Counts voice bytes consumed, including inserted silence, against the total from
                // above.
                couSize += voiceDataSize;
                // 5. Mix Into mp3
                if (musicDataSizeF > 0) {
                    float[] mixDataF = ArrayPool.inst().create3(stereoDataF.length);
                    AudioToolbox.mixAudio(stereoDataF, musicDataF, mixDataF, stereoDataF.length);
                    byte[] mixData = AudioToolbox.floats2bytes(mixDataF, limiter); // 混入限制量
                    if(mp3Encoder != null) {
                    	// Bytes divided by two bytes per sample and two channels gives the number
                    	// of stereo frames the encoder expects.
                    	mp3size = mp3Encoder.encodeInterleaved(mixData, mixData.length / 2 / 2, mp3Data);
                    }else{
                    	mp3size = aacEncoder.encodeInterleaved(mixData, mixData.length / 2 / 2, mp3Data);
                    }
                    ArrayPool.inst().release(musicDataF);
                    ArrayPool.inst().release(mixDataF);
                    ArrayPool.inst().release(mixData);
                } else {
                    byte[] stereoData = AudioToolbox.floats2bytes(stereoDataF, limiter);
                    if(mp3Encoder != null) {
                    	mp3size = mp3Encoder.encodeInterleaved(stereoData, stereoData.length / 2 / 2, mp3Data);
                    }else{
                    	mp3size = aacEncoder.encodeInterleaved(stereoData, stereoData.length / 2 / 2, mp3Data);
                    }
                    ArrayPool.inst().release(stereoData);
                }
                // An encoder may return 0 while it buffers input, so only positive results are
                // written.
                if (mp3size > 0) {
                    LogUtils.d(TAG, "mp4Muxer.writeTrackSample => " + mp3size);
                    if(mp3Encoder != null) {
                    	writeToStream(fos, mp3Data, mp3size, false);
                    }else{
                    	mp4Muxer.writeAudio(muxerIndex, mp3Data, mp3size, true);
                    }
                }
                
                // 6. UpdateProgress
                ArrayPool.inst().release(stereoDataF);
                tiggerProgress(couSize, total);
            }
            
         // 7. Flush mp3 & Close
            byte[] bufFlush = ArrayPool.inst().create(7200);
            if(mp3Encoder != null) {
            	int nLeftMp3size = mp3Encoder.flush(bufFlush);
            	writeToStream(fos, bufFlush, nLeftMp3size, true);
            }else{
            	int nLeftMp4size = aacEncoder.flush(bufFlush);
            	if(nLeftMp4size > 0) {
            		mp4Muxer.writeAudio(muxerIndex, bufFlush, nLeftMp4size, true);
            	}
            }
            ArrayPool.inst().release(bufFlush);
            if(mp3Encoder!=null){
            	mp3Encoder.close();
            }
            aacEncoder.close();
            if(mp4Muxer != null) {
            	// closeFile is called before close, and its result is only logged.
            	int ret = mp4Muxer.closeFile();
            	LogUtils.e(TAG, "mp4Muxer.closeFile() => " + ret);
            	mp4Muxer.close();
            }
            
            fos = null;
            pitchShifter.close();
            
            ArrayPool.inst().release(voiceData);
            ArrayPool.inst().release(musicData);
            ArrayPool.inst().release(mp3Data);
            
        }
    }
    
}

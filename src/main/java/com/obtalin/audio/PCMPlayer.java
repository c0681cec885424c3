/*
 * Plays a mono 16-bit voice recording mixed with an optional stereo 16-bit backing track through a
 * stereo AudioTrack. init opens both files and builds the track and two threads. play starts
 * ProcThread, which reads, processes and mixes chunks, and PlayThread, which writes them to the
 * track; AudioTaskPool is the queue between them. Volume, reverb and tone arrive as EventBus
 * events and are read by ProcThread at each chunk, while seekTo and moveVoice leave pending byte
 * counts that ProcThread consumes on a later pass. When ProcThread reports completion, onStop
 * releases the track and notifies the completion listener.
 */
package com.obtalin.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Message;
import android.os.SystemClock;

import com.obtalin.Configure;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.manager.ArrayPool;
import com.obtalin.template.OnCompletionListener;
import com.obtalin.template.OnProgressListener;
import com.utils.BaseThread;
import com.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * <b>PCM数据混音和播放.</b><br/>
 * <p>该类主要负责PCM数据混音和播放.</p>
 */
public class PCMPlayer {
    public static final String TAG = "PCMPlayer"; //NON-NLS

    private int mSampleRate;
    private int mAudioMinBufSize;
    private String mVoiceUri = "";
    private String mMusicUri = "";
    private FileInputStream fisVoice = null;
    private FileInputStream fisMusic = null;
    private FileOutputStream fos = null;
    private boolean bInited = false;
    private AudioTrack mAudioTrack = null;
    /**
     * Guards mAudioTrack so that PlayThread cannot write to it while onStop stops, releases and
     * nulls it.
     */
    private final Object mTrackLock = new Object();
    private PlayThread mPlayThread;
    private ProcThread mProcThread;
    private boolean bPlaying = false;    //是否正在播放
    private boolean bPause = false;    //播放是否暂停
    /**
     * Set on the main thread by onEventMainThread and cleared by ProcThread after it applies
     * mReverType, so the reverber preset is only changed on the processing thread.
     */
    private volatile boolean mIsReverChanged;
    private volatile boolean mIsVolumeChanged;
    private int mReverType;
    /**
     * -1 means no pending seek; ProcThread seeks only when both this and mVoiceSkipByte are
     * non-negative, then resets both to -1.
     */
    private int mMusicSkipByte = -1;
    private int mVoiceSkipByte = -1;
    /**
     * Pending voice shift in bytes, added to by moveVoice and taken and zeroed by ProcThread, both
     * under the PCMPlayer monitor; a positive value inserts silence and a negative value drops
     * voice data.
     */
    private int mVoiceMoveByte = 0;
    private float mVoiceVolume = 1.0f;
    private float mMusicVolume = 1.0f;
    private int mMusicTone = 1;
    private OnProgressListener<Integer, Integer> mOnPlayProgressListener = null;
    private OnCompletionListener<Long> mOnCompletionListener = null;
    /**
     * Running sum of all moveVoice shifts, used only in the log line.
     */
    private long total = 0;
    private AudioTaskPool mAudioTaskPool = new AudioTaskPool();

    /**
     * 初始化
     *
     * @param musicSampleRate 采样率.
     */
    public boolean init(int musicSampleRate, String voice_uri, String music_uri) {
        // Returns false only when the voice file cannot be opened; the music file is optional, and
        // if it is empty or fails to open, fisMusic stays null and ProcThread plays the voice
        // alone.
        bInited = true;
        mVoiceUri = voice_uri;
        mMusicUri = music_uri;
        try {
            //录音文件
            fisVoice = new FileInputStream(voice_uri);
        } catch (Exception e) {
            e.printStackTrace();
            bInited = false;
        }

        try {
            if (bInited && music_uri != null && music_uri.length() > 0) {
                //伴奏文件
                fisMusic = new FileInputStream(music_uri);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bInited) {//初始化音轨
            //获取AudioTrack所需最小缓冲区大小
            mSampleRate = musicSampleRate;
            int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            mAudioMinBufSize = AudioTrack.getMinBufferSize(mSampleRate, channelConfig, audioFormat);
            // getMinBufferSize returns a negative error code for unsupported parameters, so a
            // fixed 10240-byte buffer is used instead.
            if (mAudioMinBufSize < 0) mAudioMinBufSize = 10240;
            //构建AudioTrack音轨
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, channelConfig, audioFormat, mAudioMinBufSize/*bufSize*/, AudioTrack.MODE_STREAM);

            mProcThread = new ProcThread();
            // When ProcThread reports completion, onStop tears down the track and reports
            // completion to the caller.
            mProcThread.setOnThreadCompletionListener(new OnCompletionListener<Long>() {
                @Override
                public void onCompletion(Long data) {
                    PCMPlayer.this.onStop();
                }
            });
            mPlayThread = new PlayThread();
        }
        bPlaying = false;
        return bInited;
    }

    /**
     * Reopens both files at their start so that seek offsets are counted from the beginning of
     * each file; a null or empty music URI leaves fisMusic null.
     */
    void resetInputStream() {
        try {
            if (fisVoice != null) {
                fisVoice.close();
            }
            fisVoice = null;
            fisVoice = new FileInputStream(mVoiceUri);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (fisMusic != null) {
                fisMusic.close();
            }
            fisMusic = null;

            if (mMusicUri != null && mMusicUri.length() > 0) {
                fisMusic = new FileInputStream(mMusicUri);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPlayProgressListener(OnProgressListener<Integer, Integer> listener) {
        mOnPlayProgressListener = listener;
    }

    public void setCompletionListenerr(OnCompletionListener<Long> listener) {
        mOnCompletionListener = listener;
    }

    /**
     * Music is stereo and voice mono, both 16-bit; at 44100 Hz, seekTo(3) gives 529200 music bytes
     * and 264600 voice bytes, which ProcThread applies on its next pass.
     */
    public void seekTo(int second) {
        // 播放速率 * 单通道字节数 * 通道数
        mMusicSkipByte = (mSampleRate * second * 2 * 2);
        mVoiceSkipByte = (mSampleRate * second * 2 * 1);
    }

    public void moveVoice(int ms) {
        // At 44100 Hz, 100 ms gives 100*44100*2/1000 = 8820 mono bytes; the long cast keeps the
        // product from overflowing int before the division. Successive calls add up until
        // ProcThread takes the total.
        int bts = (int) ((long) ms * mSampleRate * 2 * 1 / 1000);
        synchronized (this) {
            mVoiceMoveByte += bts;
        }
        total += bts;
        LogUtils.d(TAG, "moveVoice " + ms + "ms, mVoiceMoveByte=" + bts + ", total=" + total);
    }

    public int getVoiceMoveByteSize() {
        return mVoiceMoveByte;
    }

    /**
     * 播放混音后的录音数据
     */
    public void play() {
        // A paused player only resumes; otherwise both threads are started and the object
        // registers for effect events, which onStop unregisters.
        if (bPause) {
            resume();
        } else if (!bPlaying) {
            bPlaying = true;
            bPause = false;
            if (mProcThread != null)
                mProcThread.start();
            if (mPlayThread != null)
                mPlayThread.start();

            EventBus.getDefault().register(this);
        }
    }

    public void pause() {
        // ProcThread sleeps at the end of each chunk while bPause is set, so output stops once the
        // chunks already queued have been played.
        bPlaying = false;
        bPause = true;
    }

    public void resume() {
        bPlaying = true;
        bPause = false;
    }

    /**
     * 停止混音播放
     */
    public void stop() {
        // Only signals both threads to finish; track release and the completion callback happen in
        // onStop.
        if (bPlaying || bPause) {
            bPlaying = false;
            bPause = false;
            if (mProcThread != null)
                mProcThread.over();
            if (mPlayThread != null)
                mPlayThread.over();
        }
    }

    protected void onStop() {
        EventBus.getDefault().unregister(this);
        bPlaying = false;
        bPause = false;

        // The track is stopped and released inside mTrackLock so that this cannot overlap a
        // PlayThread write.
        synchronized (mTrackLock) {
        if (mAudioTrack != null) {
            if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) { //playstate != stopped
                mAudioTrack.stop(); //stop
            }

            if (mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {   //state != uninitialized
                mAudioTrack.release(); //release
            }
            mAudioTrack = null;
        }
        }

        if (mPlayThread != null)
            mPlayThread.over();
        mPlayThread = null;
        mProcThread = null;

        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(1L);
        }
    }

    /**
     * 接收混响、音量、音调变化事件
     */
    public void onEventMainThread(EventData data) {
        // EventBus calls this on the main thread for each posted EventData; data.data is cast to
        // Integer or Float according to the type, and ProcThread picks up the new values at its
        // next chunk.
        switch (data.type) {
            case ShowEvent.ON_REVER_CHANGED:
                LogUtils.d(TAG, "ShowEvent.ON_REVER_CHANGED");
                mIsReverChanged = true;
                mReverType = (Integer) data.data;
                break;
            case ShowEvent.ON_VOICE_VOLUME:
                mVoiceVolume = (Float) data.data;
                break;
            case ShowEvent.ON_MUSIC_VOLUME:
                mMusicVolume = (Float) data.data;
                break;
            case ShowEvent.ON_MUSIC_TONE:
                mMusicTone = (Integer) data.data;
                break;
            default:
                break;
        }
    }

    class ProcThread extends BaseThread {

        @Override
        public void run2() {
            int available;
            int offset;
            float[] voiceDataF;
            float[] musicDataF = null;
            float[] stereoDataF = null;
            float[] mixDataF;
            int voiceDataSizeF;
            int musicDataSizeF;
            int stereoDataSizeF;

            // Effect settings are reloaded from Configure when the thread starts, replacing any
            // values set by events before play.
            Configure configure = Configure.ins();
            int lastReverType = configure.getRecordReverType();
            int lastMusicTone = configure.getRecordMusicTone();

            mReverType = lastReverType;
            mMusicTone = lastMusicTone;
            mMusicVolume = configure.getRecordMusicVolume();
            mVoiceVolume = configure.getRecordVoiceVolume();

            //发音混响效果
            Reverber mReverber = new Reverber(mSampleRate, 1);
            mReverber.setPresetOptions2(lastReverType);
            PitchShifter pitchShifter = new PitchShifter(mSampleRate, 2, lastMusicTone);
            Limiter limiter = new Limiter(mSampleRate, 2);
            // Matches the two channels the PitchShifter was created with.
            int chns = 2;

            int allByteCount = 0;
            int readByteCount = 0;
            try {
                // Total voice byte count taken before any read, used as the denominator of every
                // progress report.
                allByteCount = fisVoice.available();
            } catch (IOException e) {
                e.printStackTrace();
            }

            LogUtils.d("AudioRecorder", "fisVoice.available() => " + allByteCount);

            // Each pass reads 10240 voice bytes (5120 mono frames) and twice as many music bytes,
            // which is the same 5120 frames in stereo.
            int BUFSIZE = 10240;

            byte[] voiceData = ArrayPool.inst().create(BUFSIZE);
            byte[] musicData = ArrayPool.inst().create(BUFSIZE * 2);
            byte[] mixData;

            int voiceDataSize;
            int musicDataSize;

            int lastMoveByte = 0;

            while (isRunning()) {
                synchronized (PCMPlayer.this) {
                    // A new shift is taken only after the previous one is fully applied, so a
                    // shift longer than one chunk spans several passes.
                    if (lastMoveByte == 0 && mVoiceMoveByte != 0) {
                        //取出待移动的字节数并清零
                        lastMoveByte = mVoiceMoveByte;
                        mVoiceMoveByte = 0;
                    }
                }

                // Zeroed buffers make a short read or a positive shift leave silence in the
                // unfilled part.
                Arrays.fill(voiceData, (byte) 0x00);
                Arrays.fill(musicData, (byte) 0x00);

                voiceDataSize = 0;

                // A pending seek reopens both files, skips to the target, sets progress to the
                // voice offset and clears queued chunks so audio from before the jump is not
                // played.
                if (mVoiceSkipByte >= 0 && mMusicSkipByte >= 0) {
                    resetInputStream();
                    try {
                        fisVoice.skip(mVoiceSkipByte);
                        if (fisMusic != null)
                            fisMusic.skip(mMusicSkipByte);
                        readByteCount = mVoiceSkipByte;
                        LogUtils.e("PCMPlay", "SeekTo:" + readByteCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mVoiceSkipByte = -1;
                    mMusicSkipByte = -1;
                    mAudioTaskPool.clear();
                }

                tiggerProgress(readByteCount, allByteCount);

                if (lastMoveByte != 0) {
                    // A negative shift drops voice data: whole chunks are read and discarded until
                    // the count turns positive, then the tail of that chunk is kept and topped up
                    // from the file. For -4000, a 10240-byte read leaves 6240, so bytes 4000
                    // onward move to the front and 4000 more bytes are read after them.
                    if (lastMoveByte < 0) {
                        LogUtils.d(TAG, "lastMoveByte => " + lastMoveByte);
                        while (lastMoveByte < 0) {
                            LogUtils.d(TAG, "while (mVoiceMoveByte < 0) ");
                            voiceDataSize = readStream(fisVoice, voiceData, voiceData.length);
                            if (voiceDataSize <= 0) {
                                lastMoveByte = 0;
                                break;
                            }
                            lastMoveByte += voiceDataSize;
                            if (lastMoveByte > 0) {
                                int offset2 = lastMoveByte;
                                byte[] voiceData2 = ArrayPool.inst().create(voiceData.length);
                                System.arraycopy(voiceData, voiceDataSize - offset2, voiceData2, 0, offset2);

                                int _readSize = voiceData.length - offset2;
                                byte[] tmp = ArrayPool.inst().create(_readSize);
                                readStream(fisVoice, tmp, tmp.length);
                                System.arraycopy(tmp, 0, voiceData2, offset2, tmp.length);
                                ArrayPool.inst().release(tmp);

                                ArrayPool.inst().release(voiceData);
                                voiceData = voiceData2;
                                lastMoveByte = 0;
                            }
                        }
                    } else if (lastMoveByte > 0) {
                        LogUtils.d(TAG, "lastMoveByte => " + lastMoveByte);
                        // A positive shift emits silence: the zeroed buffer counts as a full
                        // chunk. For 8820 the count falls to -1420, so 1420 voice bytes are read
                        // into the last 1420 bytes of the buffer; shifts above 10240 yield whole
                        // silent chunks on the following passes.
                        voiceDataSize = voiceData.length;
                        lastMoveByte -= voiceDataSize;
                        if (lastMoveByte < 0) {
                            offset = 0 - lastMoveByte;
                            byte[] tmp2 = ArrayPool.inst().create(offset);
                            readStream(fisVoice, tmp2, tmp2.length);
                            System.arraycopy(tmp2, 0, voiceData, voiceDataSize - offset, tmp2.length);
                            ArrayPool.inst().release(tmp2);
                            lastMoveByte = 0;
                        }
                    }
                } else {
                    //只是从录音数据转成立体声
                    voiceDataSize = readStream(fisVoice, voiceData, voiceData.length);
                }

                if (voiceDataSize > 0) {
                    readByteCount += voiceDataSize;

                    float volume = mVoiceVolume;

                    int reverType = mReverType;
                    if (mIsReverChanged) {
                        lastReverType = reverType;
                        mReverber.setPresetOptions2(lastReverType);
                        mIsReverChanged = false;
                    }

                    // Sizes ending in F are sample counts, two bytes per 16-bit sample.
                    voiceDataSizeF = voiceDataSize / 2;
                    voiceDataF = AudioToolbox.bytes2floats(voiceData);

                    if (volume != 1) {
                        AudioToolbox.adjustVolume(volume, voiceDataF, voiceDataF, voiceDataSizeF);
                    }

                    // A negative reverb type turns reverb off.
                    if (lastReverType >= 0) {
                        mReverber.process(voiceDataF, voiceDataF, voiceDataSizeF);
                    }

                    // Mono to stereo doubles the sample count, giving the same length as a full
                    // music chunk.
                    stereoDataSizeF = voiceDataSizeF * 2;
                    stereoDataF = ArrayPool.inst().create3(stereoDataSizeF);
                    AudioToolbox.monoToStereo(voiceDataF, stereoDataF, voiceDataSizeF);

                    ArrayPool.inst().release(voiceDataF);
                }

                musicDataSize = readStream(fisMusic, musicData, musicData.length);

                if (musicDataSize > 0) {
                    musicDataSizeF = musicDataSize / 2;
                    musicDataF = AudioToolbox.bytes2floats(musicData);
                    float volume = mMusicVolume;

                    int tone = mMusicTone;
                    if (tone != lastMusicTone) {
                        lastMusicTone = tone;
                        pitchShifter.setPitchSemiTones(lastMusicTone);
                    }

                    // Tone 0 bypasses the pitch shifter.
                    if (lastMusicTone != 0) {
                        pitchShifter.offer(musicDataF, musicDataSizeF);

                        // available() is multiplied by the channel count to compare it with the
                        // interleaved sample count; more music is fed in until the shifter can
                        // return a full chunk or the file ends.
                        available = pitchShifter.available() * chns;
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
                            pitchShifter.receive(musicDataF, musicDataSizeF < available ? musicDataSizeF : available);

                            if (available < musicDataSizeF) {
                                LogUtils.e(TAG, "pitchShifter.receive available != musicDataSizeF");
                            }
                        }
                    }

                    if (volume != 1) {
                        AudioToolbox.adjustVolume(volume, musicDataF, musicDataF, musicDataSizeF);
                    }
                }

                // The voice file drives playback: once its read returns 0 or -1, the loop ends
                // even if music remains.
                if (voiceDataSize <= 0) {
                    break;
                }

                // Without music data, because there is no backing file or it has ended, the stereo
                // voice is queued alone.
                if (musicDataSize > 0) {//混音
                    mixDataF = ArrayPool.inst().create3(stereoDataF.length);
                    Arrays.fill(mixDataF, 0.0f);

                    AudioEngine.mixAudio(stereoDataF, musicDataF, mixDataF, stereoDataF.length);

                    mixData = AudioToolbox.floats2bytes(mixDataF, limiter);

                    // Waits while more than one chunk is queued, so the producer stays at most
                    // about two chunks ahead of PlayThread.
                    while (mAudioTaskPool.size() > 1) {
                        SystemClock.sleep(1);
                    }

                    mAudioTaskPool.push(mixData, mixData.length);

                    ArrayPool.inst().release(mixData);
                    ArrayPool.inst().release(mixDataF);
                    ArrayPool.inst().release(musicDataF);
                } else {//没混上音
                    byte[] stereoData = AudioToolbox.floats2bytes(stereoDataF, limiter);

                    while (mAudioTaskPool.size() > 1) {
                        SystemClock.sleep(1);
                    }

                    mAudioTaskPool.push(stereoData, stereoData.length);
                    ArrayPool.inst().release(stereoData);
                }

                ArrayPool.inst().release(stereoDataF);

                // Pause holds the producer here while PlayThread keeps draining what is already
                // queued.
                while (bPause) {
                    SystemClock.sleep(10);
                }
            }

            closeStream(fisVoice);
            closeStream(fisMusic);

            fisVoice = null;
            fisMusic = null;

            pitchShifter.close();

            ArrayPool.inst().release(voiceData);
            ArrayPool.inst().release(musicData);
        }

        /**
         * Returns 0 for a null stream or a failed read and -1 at end of file, so callers treat any
         * value of 0 or below as no data.
         */
        public int readStream(FileInputStream fis, byte[] output, int readCount) {
            int ret = 0;
            if (fis != null) {
                try {
                    ret = fis.read(output, 0, readCount);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return ret;
        }

        public void closeStream(FileInputStream inputStream) {
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onHandleMessage(Message msg) {
            // Only progress messages are forwarded, passing arg1 and arg2 on to the progress
            // listener.
            if (msg.what == MSG_THREAD_PROGRESS && mOnPlayProgressListener != null) {
                mOnPlayProgressListener.onProgress(msg.arg1, msg.arg2);
            } else {
                super.onHandleMessage(msg);
            }
        }
    }

    class PlayThread extends BaseThread {

        @Override
        public void run2() {
            // The track is started once before the loop; in stream mode each write blocks until
            // the track has taken the data, which paces the loop to playback speed.
            if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                mAudioTrack.play();
            }

            while (isRunning()) {
                if (mAudioTaskPool.size() > 0) {
                    AudioTaskPool.AudioTask task = mAudioTaskPool.front();
                    synchronized (mTrackLock) {
                        // These checks under mTrackLock skip the write once onStop has stopped,
                        // released or nulled the track.
                        if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED && mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                            mAudioTrack.write(task.getData(), 0, task.getDataSize());
                        }
                    }

                    // The task goes back to the pool whether or not it was written.
                    mAudioTaskPool.release(task);
                } else {
                    SystemClock.sleep(1);
                }
            }
        }
    }

    public boolean isPlaying() {
        return bPlaying;
    }

    public boolean isPause() {
        return bPause;
    }

    /**
     * True before play and after stop or onStop, when neither flag is set.
     */
    public boolean isStop() {
        return !bPause && !bPlaying;
    }
}

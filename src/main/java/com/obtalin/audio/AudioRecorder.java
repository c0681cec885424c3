/*
 * Captures 16-bit mono microphone audio at 44.1 kHz and either writes it as raw PCM to a file or
 * hands it to a voice listener, with optional pitch tracking and headphone echo. init builds the
 * recorder and echo player. start launches a capture thread and a writer thread that share a chunk
 * queue. stop asks both to finish, and the capture thread's completion runs onStop. Outside
 * cantata mode, capture waits for music playback and first pads with silence for the time already
 * played. skipMusicPrelude pauses capture and moves the file to the skip offset, and
 * setForbitRecord(false) resumes once the music passes it.
 */
package com.obtalin.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Message;
import android.os.SystemClock;

import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.manager.ActivityManager;
import com.obtalin.manager.ArrayPool;
import com.obtalin.template.OnChangedListener;
import com.obtalin.template.OnCompletionListener;
import com.utils.BaseThread;
import com.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class AudioRecorder {
    public static final String TAG = "AudioRecorder";
    public static final int DEFAULT_AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
    private static final int FRAME_COUNT = 160;

    /**
     * Called from onStop after the recorder has been released and before the echo player is
     * dropped.
     */
    public interface OnRecordStopListener {
        void onRecordStop(AudioRecorder audioRecorder);
    }

    /**
     * When set, receives every chunk that would otherwise be queued for the file: the silence
     * padding, each read and the drained tail. size counts the valid bytes at the front of data.
     */
    public interface OnVoiceOutputListener {
        void onViceOutput(byte[] data, int size);
    }

    private OnRecordStopListener mStopListener = null;
    /**
     * When true, capture is saved from the first read and pitch detection is skipped. When false,
     * saving waits until music playback has started.
     */
    private boolean bCantataMode = false;
    private AudioRecord mAudioRecord = null;
    private int mBufferSize = 204800;
    private boolean mIsHeadsetConnected = false;
    private boolean mIsSettingState = false;
    private boolean mIsRecording = false;
    /**
     * Stays -1 until init. It is reset to 44100 when the recorder is rebuilt after a skip.
     */
    private int mSampleRate = -1;
    private RecThread mRecThread = null;
    private SaveThread mSaveThread = null;

    private String mRecordFilename = "";

    /**
     * Stays -1 until RecThread starts recording, then holds the wall-clock time of that start.
     * init and onStop reset it to -1, and it is volatile because the capture thread writes it.
     */
    public volatile long mFirstRecordMillis = -1;

    private MusicPlayer musicPlayer = null;

    public void setOnRecordStopListener(OnRecordStopListener listener) {
        this.mStopListener = listener;
    }

    public void setMusicPlayer(MusicPlayer musicPlayer) {
        this.musicPlayer = musicPlayer;
    }

    /**
     * Replaces any existing file at the path given to init with a new empty one. A creation
     * failure is only printed and the File is returned anyway, so whether saving works is decided
     * when SaveThread opens it.
     */
    public File createRecordFile() {
        File mRecordFile = null;
            mRecordFile = new File(mRecordFilename);
            if (mRecordFile.exists()) {
                mRecordFile.delete();
            }

            try {
                mRecordFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        return mRecordFile;
    }

    /**
     * Must precede start. It stores the output path, reads the wired-headset state from the
     * current activity's AudioManager, and builds the recorder and echo player. It returns true
     * even if the AudioRecord fails to initialize; isValid reports that.
     */
    public boolean init(String record_filename) {
        mRecordFilename = record_filename;
        AudioManager audioManager = (AudioManager) ActivityManager.getInstance().currentActivity().getSystemService(Context.AUDIO_SERVICE);
        mIsHeadsetConnected = audioManager.isWiredHeadsetOn();
         mSampleRate = AudioInfo.DEFAULT_SAMPLING_RATE;
        int audioSource = DEFAULT_AUDIO_SOURCE;
        int channelConfig = AudioInfo.DEFAULT_CHANNEL_CONFIG_IN;
        int audioFormat = AudioInfo.DEFAULT_AUDIO_FORMAT;
        mBufferSize = AudioRecord.getMinBufferSize(mSampleRate, channelConfig, audioFormat);
        // Enforces a floor of 204800 bytes: a larger system minimum is kept, and a negative error
        // code from getMinBufferSize is replaced by the floor.
        mBufferSize = Math.max(mBufferSize, 204800);
        if (mBufferSize < 0) {
            mBufferSize = 102400;
        }

        mAudioRecord = new AudioRecord(audioSource, mSampleRate, channelConfig, audioFormat, mBufferSize);

        mEchoPlayer = new EchoPlayer();
        mEchoPlayer.init(mSampleRate, AudioInfo.DEFAULT_TRACK_CHANNEL_CONFIG, AudioInfo.DEFAULT_AUDIO_FORMAT);


        mFirstRecordMillis = -1;

        return true;
    }


    private OnVoiceOutputListener mOnVoiceOutputListener;
    /**
     * SaveThread reads this once when it starts, to decide whether to open the file, and RecThread
     * reads it for every chunk, so set it before start.
     */
    public void setOnVoiceOutputListener(OnVoiceOutputListener  listener){
        mOnVoiceOutputListener = listener;
    }


    public void setCantataMode(boolean bCantata) {
        bCantataMode = bCantata;
    }

    public int getSimpleRate(){
        return mSampleRate;
    }
    public void onHeadsetConnected(boolean bConnected) {
        mIsHeadsetConnected = bConnected;
    }

    /**
     * Together with the headset flag, this decides whether captured chunks are pushed to the echo
     * player.
     */
    public void onSettingStateChanged(boolean isSettingState) {
        mIsSettingState = isSettingState;
    }

    /**
     * Receives the previous and the new pitch, each multiplied by 100 and truncated to int,
     * through RecThread's message handling.
     */
    private OnChangedListener<Integer, Integer> mOnPitchChangedListener = null;

    public void setOnPitchChangedListener(OnChangedListener<Integer, Integer> onPitchChangedListener) {
        this.mOnPitchChangedListener = onPitchChangedListener;
    }

    /**
     * True only for a recorder that exists and finished initialization; false once onStop, gc or
     * RecThread has nulled it.
     */
    public boolean isValid() {
        if (mAudioRecord != null && mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            return true;
        }
        return false;
    }

    public boolean recordIsInited() {
        return isValid();
    }

    /**
     * Guards startRecording so it is skipped on a recorder that is already running.
     */
    public boolean recordCanStart() {
        if (mAudioRecord != null
                && mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED
                && mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            return true;
        }
        return false;
    }

    public boolean recordCanRead() {
        if (mAudioRecord != null
                && mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED
                && mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            return true;
        }
        return false;
    }

    /**
     * Any state other than stopped qualifies, so stop is only called on a recorder that is
     * recording.
     */
    public boolean recordCanStop() {
        if (mAudioRecord != null
                && mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED
                && mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
            return true;
        }
        return false;
    }

    /**
     * Returns false if already recording. The echo player starts before capture. Only RecThread
     * gets the completion listener, so its end, not SaveThread's, triggers onStop.
     */
    public boolean start() {
        if (mIsRecording) return false;
        mEchoPlayer.start();
        mRecThread = new RecThread();
        mRecThread.setOnThreadCompletionListener(onThreadCompletionListener);
        mRecThread.start();
        mSaveThread = new SaveThread();
        mSaveThread.start();
        mIsRecording = true;
        return true;
    }

    /**
     * Only signals the threads. RecThread still drains the recorder's buffered audio and
     * SaveThread still writes the queue before they exit, and the AudioRecord is released when
     * RecThread completes.
     */
    public void stop(final boolean bProcessCacheData) {
        if (mIsRecording) {
            mIsRecording = false;
            if (mRecThread != null) {
                mRecThread.over();
            }
            if (mSaveThread != null) {
                mSaveThread.over();
            }
            if (mEchoPlayer != null) {
                mEchoPlayer.stop();
            }
        }
    }

    /**
     * Runs from the completion listener after RecThread ends. Stop and release are each guarded by
     * state checks, because RecThread has usually already released and nulled the recorder.
     */
    public void onStop() {
        mRecThread = null;
        mSaveThread = null;

        mFirstRecordMillis = -1;
        if (mAudioRecord != null) {
            if (recordCanStop()) {
                mAudioRecord.stop();
            }
            if (recordIsInited()) {
                mAudioRecord.release();
            }
            mAudioRecord = null;
        }

        if (null != mStopListener) {
            mStopListener.onRecordStop(this);
        }

        if (mEchoPlayer != null) {
            mEchoPlayer.stop();
            mEchoPlayer = null;
        }
    }

    /**
     * Drops references only; nothing is stopped or released. SaveThread stops waiting for
     * RecThread, which can no longer reach it to report its end.
     */
    public void gc() {
        mAudioRecord = null;
        mRecThread = null;
        if (mSaveThread != null) {
            mSaveThread.mInputDone = true;
        }
        mSaveThread = null;
    }

    /**
     * Does nothing unless capture is running. It sets mForbitRecord first, so RecThread stalls
     * before its next read and SaveThread discards queued chunks. It then releases the recorder
     * and hands the offset to RecThread. Capture stays paused until setForbitRecord(false).
     */
    public void skipMusicPrelude(int seconds) {
        if (mRecThread != null) {
            mForbitRecord = true;
            try {
                if (recordCanStop()) {
                    mAudioRecord.stop();
                }
                if (recordIsInited()) {
                    mAudioRecord.release();
                }
            } catch (Exception e) {
                // 忽略释放录音时的异常
            }
            mRecThread.skipMusicPrelude(seconds);
        }
    }

    class RecThread extends BaseThread {
        public static final int MSG_THREAD_TONECHANGED = 1001;

        @Override
        protected void onHandleMessage(Message msg) {
            // Handles the pitch-change message that run2 sends through tiggerMessage: arg1 is the
            // previous pitch times 100 and arg2 the new one. Other messages go to BaseThread.
            switch (msg.what) {
                case MSG_THREAD_TONECHANGED: {
                    if (mOnPitchChangedListener != null) {
                        mOnPitchChangedListener.onChanged(msg.arg1, msg.arg2);
                    }
                    break;
                }
                default: {
                    super.onHandleMessage(msg);
                }
            }
        }


        /**
         * 根据时长计算16位PCM数据的字节数
         *
         * @param timeDiff     时长，单位 毫秒
         * @param sampleRate   采样率,44100
         * @param channel      采样声道，单声道为1，立体声为2
         * @return 对应的字节数，奇数时补为偶数
         */
        public long getByteCountFromTime(int timeDiff, int sampleRate, int channel) {
            long width = 2;
            // Cast to long before multiplying, so long durations cannot overflow int. Example: 7
            // ms at 44100 Hz mono gives 7*44100*2*1/1000 = 617 by integer division, which the next
            // check rounds up to 618 so a 16-bit sample is never split.
            long totalDataTime = (long) timeDiff * sampleRate * width * channel / 1000;
            if (totalDataTime == 0 || totalDataTime % 2 == 0) {
                return totalDataTime;
            } else {
                // 如果求得的字节数不是偶数
                return totalDataTime + 1;
            }
        }

        private int mSkipMs;
        /**
         * Example: 10 seconds gives 10000*44100*2/1000 = 882000 bytes, which SaveThread uses as
         * the file offset to jump to. mSkipMs also bounds the wait for the music in run2.
         */
        public void skipMusicPrelude(int seconds){
            mSkipMs = seconds*1000;
            long bts = getByteCountFromTime(mSkipMs, AudioRecorder.this.mSampleRate, 1);
            mSaveThread.mPreludeByteCount = bts;
        }

        @Override
        public void run2() {
            mIsRecording = true;
            PitchDetector pitchDetector = new PitchDetector(mSampleRate, 1);
            float old_tone = 0;
            // Starts 200 ms in the past so the first pitch check is not held back by the 50 ms
            // throttle.
            long lastToneTime = System.currentTimeMillis() - 200;

            // 0x1000 = 4096 bytes, which is 2048 mono 16-bit samples per read.
            int READ_BUF_SIZE = 0x1000;
            byte[] readData = ArrayPool.inst().create(READ_BUF_SIZE);
            // In cantata mode saving starts with the first read, so the music-sync loop below is
            // skipped.
            boolean bCanWriteInput = bCantataMode;
            // Polls every 5 ms until a music player is attached and has reported a position. Once
            // past that check the body ends with break, so the padding is pushed at most once.
            while (isRunning() && !bCanWriteInput) {
                if (AudioRecorder.this.musicPlayer == null || AudioRecorder.this.musicPlayer.mFirstPosUpdateMillis <= 0) {
                    SystemClock.sleep(5);
                    continue;
                }

                int playFrameCount = AudioRecorder.this.musicPlayer.getPlaybackHeadPosition();
                // Converts frames to milliseconds: 22050 frames at 44100 Hz is 500 ms. The 1000L
                // keeps the product in long.
                int play_ms = (int) (playFrameCount * 1000L / mSampleRate);
                EventBus.getDefault().post(new EventData(ShowEvent.B_SEND_PLAY_MS, play_ms));

                // Example: 500 ms becomes 500*44100*2/1000 = 44100 bytes of padding, so the saved
                // timeline starts where the music already is.
                int len = (int) getByteCountFromTime(play_ms, AudioRecorder.this.mSampleRate, 1);
                LogUtils.d(TAG, "music play time(ms) => " + play_ms + ", len => " + len);
                if (len > 0) {
                    // 用静音补齐音乐已播放的时长
                    byte[] tmpBuffer = ArrayPool.inst().create(len);

                    if (mOnVoiceOutputListener == null){
                        mSaveThread.mAudioTaskPool.push(tmpBuffer, len);
                    }else {
                        mOnVoiceOutputListener.onViceOutput(tmpBuffer, len);
                    }
                    ArrayPool.inst().release(tmpBuffer);
                }

                bCanWriteInput = true;
                break;
            }


            // Recording starts only after the padding, so captured chunks follow it in the queue.
            if (recordCanStart()) {
                mAudioRecord.startRecording();
            }

             mFirstRecordMillis = System.currentTimeMillis();
            while (isRunning()) {
                if (readData.length != READ_BUF_SIZE) {
                    readData = ArrayPool.inst().create(READ_BUF_SIZE);
                }
                // Zeroed on each pass because bytes2floats below converts the whole buffer, so
                // bytes past count are zeros rather than stale samples.
                Arrays.fill(readData, (byte) 0);
                int count = 0;

                // Paused by skipMusicPrelude or setForbitRecord(true). It polls every 10 ms and
                // reads nothing until the flag clears or the thread stops.
                while (AudioRecorder.this.mForbitRecord) {
                    if (!isRunning()) {
                        break;
                    }
                    SystemClock.sleep(10);
                }

                // Set by every setForbitRecord call. skipMusicPrelude released the old recorder,
                // so a new one is built with the buffer size from init and retried every 10 ms
                // until it initializes.
                if (AudioRecorder.this.mHasSkip){
                    mSampleRate = AudioInfo.DEFAULT_SAMPLING_RATE;
                    if (recordCanStop()) {
                        mAudioRecord.stop();
                    }
                    if (recordIsInited()) {
                        mAudioRecord.release();
                    }

                    mAudioRecord = new AudioRecord(DEFAULT_AUDIO_SOURCE, mSampleRate,
                            AudioInfo.DEFAULT_CHANNEL_CONFIG_IN, AudioInfo.DEFAULT_AUDIO_FORMAT,
                            AudioRecorder.this.mBufferSize);

                    while (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                        if (!isRunning()) {
                            break;
                        }
                        mAudioRecord.release();
                        SystemClock.sleep(10);
                        mAudioRecord = new AudioRecord(DEFAULT_AUDIO_SOURCE, mSampleRate,
                                AudioInfo.DEFAULT_CHANNEL_CONFIG_IN, AudioInfo.DEFAULT_AUDIO_FORMAT,
                                AudioRecorder.this.mBufferSize);
                    }

                    // Waits until the music is past the skip point before recording. If no skip
                    // was requested, mSkipMs is 0 and this only waits for playback to advance;
                    // with a 10 s skip, recording resumes once play_ms exceeds 10000.
                    while (true) {
                        if (!isRunning()) {
                            break;
                        }
                        int playFrameCount = AudioRecorder.this.musicPlayer.getPlaybackHeadPosition();
                        int play_ms = (int) (playFrameCount * 1000L / mSampleRate);
                        LogUtils.d("AudioRecorder","recordIsInited over:"+play_ms+",,,"+playFrameCount+", "+mSampleRate+"ss:"+mSkipMs);
                        if (play_ms <= mSkipMs){
                            SystemClock.sleep(5);
                            continue;
                        }
                        break;
                    }

                    if (recordCanStart()) {
                        mAudioRecord.startRecording();
                    }
                    LogUtils.d("AudioRecorder","recordIsInited over");
                    mHasSkip = false;
                    // Restarts the pass so the buffer is cleared and the pause flag is checked
                    // again before the first read.
                    continue;
                }

                // count stays 0 if the recorder is not recording, and a negative error code from
                // read is also filtered out by the count > 0 test.
                if (recordCanRead()) {
                    count = mAudioRecord.read(readData, 0, readData.length);
                }
                if (count > 0) {
                    if (bCanWriteInput) {
                        if (mOnVoiceOutputListener == null){
                            if (mSaveThread != null){
                                mSaveThread.mAudioTaskPool.push(readData, count);
                            }
                        }else {
                            mOnVoiceOutputListener.onViceOutput(readData, count);
                        }

                    }


                    if (!bCantataMode) {
                        // count is in bytes, at two bytes per mono 16-bit sample.
                        int bufferReadResultF = count / 2;
                        float[] mPCMBufferF = AudioToolbox.bytes2floats(readData);

                        pitchDetector.offer(mPCMBufferF, bufferReadResultF);
                        long t = System.currentTimeMillis();
                        // Pitch is sampled at most every 50 ms, and a message is sent only when
                        // the value changed. Values are scaled by 100 and truncated, so 1.234
                        // becomes 123.
                        if ((t - lastToneTime) >= 50) {
                            float tone = pitchDetector.getPitch();
                            if (old_tone != tone) {
                                float previousTone = old_tone;
                                old_tone = tone;
                                tiggerMessage(MSG_THREAD_TONECHANGED, (int) (previousTone * 100), (int) (tone * 100));
                            }
                            lastToneTime = t;
                        }
                        ArrayPool.inst().release(mPCMBufferF);
                    }

                    // Echo runs only while a wired headset is connected and the setting state is
                    // on; callers set both flags.
                    if (mEchoPlayer != null && isHeadsetConnected() && isSettingState()) {
                        mEchoPlayer.push(readData, count);
                    }
                }
            }

            pitchDetector.close();
            Arrays.fill(readData, (byte) 0);
            mIsRecording = false;

            // The recorder is stopped but not released, so the loop below can keep reading what it
            // still returns.
            if (recordCanStop()) {
                mAudioRecord.stop();
            }
            mEchoPlayer.stop();

            // Each drained chunk goes to the listener or the queue as in the main loop. The loop
            // ends at the first read that returns 0 or an error.
            while (true) {
                int count = 0;
                if (recordIsInited()) {
                    count = mAudioRecord.read(readData, 0, readData.length);
                }
                if (count > 0) {
                    if (mOnVoiceOutputListener == null){
                        mSaveThread.mAudioTaskPool.push(readData, count);
                    }else {
                        mOnVoiceOutputListener.onViceOutput(readData, count);
                    }


                } else {
                    break;
                }
            }

            if (recordCanStop()) {
                mAudioRecord.stop();
            }
            if (recordIsInited()) {
                mAudioRecord.release();
            }
            // Nulling the recorder lets onStop, which runs when this thread completes, skip its
            // own stop and release.
            mAudioRecord = null;
            ArrayPool.inst().release(readData);
            // Set last so SaveThread is not allowed to finish until every chunk has been pushed.
            if (mSaveThread != null) {
                mSaveThread.mInputDone = true;
            }
        }
    }


    /**
     * Writes queued chunks in order. After over() it keeps going until RecThread has finished
     * and the queue is empty. raf
     * stays null when a voice listener is set, so writeStream returns false.
     */
    class SaveThread extends BaseThread {
        /**
         * Shared queue: RecThread pushes chunks, and this thread takes them from the front and
         * releases each task after writing it.
         */
        public AudioTaskPool mAudioTaskPool = new AudioTaskPool();
        /**
         * Byte offset set by RecThread.skipMusicPrelude; a value above zero means a jump in the
         * file is pending.
         */
        public long mPreludeByteCount;
        /**
         * Set by RecThread after its last push, or by gc. Until then the loop keeps waiting for
         * input even after over().
         */
        public volatile boolean mInputDone;

        /**
         * Writes the first length bytes and adds them to total only on success. A write failure is
         * printed and returned as false.
         */
        public boolean writeStream(RandomAccessFile raf, byte[] pcmBuffer, int length) {
            if (raf == null || length <= 0) {
                return false;
            }
            try {
                raf.write(pcmBuffer, 0, length);
                total += length;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * RandomAccessFile writes are not buffered, so closing is the only step; with close false
         * nothing happens.
         */
        public void flushStream(RandomAccessFile raf, boolean close) {
            if (raf == null) {
                return;
            }
            if (close) {
                try {
                    raf.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Bytes written successfully, logged when the thread ends.
         */
        long total = 0;

        @Override
        public void run2() {
            RandomAccessFile raf = null;
            // The file is opened only when no voice listener is set. If opening fails, raf stays
            // null and chunks are still dequeued but not written.
            if (mOnVoiceOutputListener == null) {
                File mRecordFile = createRecordFile();
                try {
                    raf = new RandomAccessFile(mRecordFile, "rw");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            while (isRunning() || !mInputDone || mAudioTaskPool.size() > 0) {

                // A pending skip discards queued chunks, grows the file to the skip length and
                // moves the write position there; RandomAccessFile leaves the extended part's
                // contents undefined. Example: with 3 s written (264600 bytes), a 10 s skip sets
                // the length to 882000 and writing resumes there. A longer file is left as is. On
                // IOException the offset stays set and the step repeats on the next pass.
                if (mPreludeByteCount > 0) {
                        mAudioTaskPool.clear();
                        try {
                            if (raf != null && raf.length() < mPreludeByteCount) {
                                raf.setLength(mPreludeByteCount);
                                raf.seek(mPreludeByteCount);
                                LogUtils.d(TAG,"skip after:" + raf.length());
                            }
                            mPreludeByteCount = 0;
                        }catch (IOException e) {
                            e.printStackTrace();
                        }


                } else if (mForbitRecord) {
                    mAudioTaskPool.clear();
                    continue;
                }

                int size = mAudioTaskPool.size();
                if (size > 0) {
                    // More than 5 waiting chunks means writing is falling behind capture; this is
                    // only logged.
                    if (size > 5)
                        LogUtils.w(TAG, "SaveThread.mAudioTaskPool.size() => " + size);
                    AudioTaskPool.AudioTask task = mAudioTaskPool.front();
                    byte[] data = task.getData();
                    int dataSize = task.getDataSize();
                    // Tasks without data are released unwritten. dataSize, not data.length, bounds
                    // the write.
                    if (data != null && data.length > 0) {
                        writeStream(raf, data, dataSize);
                    }
                    mAudioTaskPool.release(task);
                } else {
                    // With the queue empty, it polls every 10 ms.
                    SystemClock.sleep(10);
                }
            }
            flushStream(raf, true);
            LogUtils.d(TAG, "record total => " + total);
        }
    }

    /**
     * Pause flag read by both threads. It is volatile so that both threads see the caller's
     * changes.
     */
    private volatile boolean mForbitRecord;
    /**
     * Set by setForbitRecord and cleared by RecThread once the recorder has been rebuilt.
     */
    private boolean mHasSkip;

    /**
     * Created in init, started in start, and stopped and nulled in onStop.
     */
    private EchoPlayer mEchoPlayer;

    /**
     * Pass false to resume after skipMusicPrelude. Every call also sets mHasSkip, so RecThread's
     * next pass after the flag clears builds a new recorder and waits for the music to pass the
     * skip point.
     */
    public void setForbitRecord(boolean b) {
        mForbitRecord = b;
        mHasSkip = true;
    }

    public boolean isHeadsetConnected() {
        return mIsHeadsetConnected;
    }

    public boolean isSettingState() {
        return mIsSettingState;
    }

    private int mVolume;
    private static final int MAX_VOLUME = 2000;
    public int getVolume() {
        return mVolume;
    }

    public int getMaxVolume() {
        return MAX_VOLUME;
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    /**
     * 当前线程执行完调用该方法
     */
    OnCompletionListener<Long> onThreadCompletionListener = new OnCompletionListener<Long>() {
        @Override
        public void onCompletion(Long id) {
            if (mRecThread != null) {
                if (id == mRecThread.getId()) {
                    mRecThread = null;
                }
            }
            // Runs on every completion, whether or not the id matched.
            onStop();
        }
    };
}

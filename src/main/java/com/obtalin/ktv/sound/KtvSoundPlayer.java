/*
 * Plays PCM voice data pulled from a Karaoke source through an Android AudioTrack on a background
 * thread. start() takes the encoding parameters from the source, or mono 24000 Hz defaults when it
 * returns none, and launches run(). run() builds a 16-bit streaming track, then loops fetching
 * voice buffers and writing them until stop() or gc() sets the volatile stop flag, and finally
 * stops and releases the track. setMute() is read by the loop and applied as a track volume
 * change.
 */
package com.obtalin.ktv.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.braderix.ktvlibrary.Karaoke;
import com.utils.LogUtils;

public class KtvSoundPlayer implements Runnable {
    private static final String TAG = KtvSoundPlayer.class.getSimpleName();

    /**
     * Starts true so the first start() launches a thread; it also keeps a second start() from
     * launching another loop while one is running.
     */
    private volatile boolean isStop = true;

    private Karaoke mKaraoke;
    private Karaoke.EncodeInfo mKaraokeEncodeInfo;

    private boolean isMute = false;

    public KtvSoundPlayer(Karaoke karaoke) {
        mKaraoke = karaoke;
    }

    public void start() {
        mKaraokeEncodeInfo = mKaraoke.GetEncodeInfo();
        if (mKaraokeEncodeInfo == null) {
            mKaraokeEncodeInfo = new Karaoke.EncodeInfo();
            mKaraokeEncodeInfo.channel = 1;
            mKaraokeEncodeInfo.pcmlength = 2048;
            mKaraokeEncodeInfo.rate = 24000;
        }
        // A repeated start() while running refreshes mKaraokeEncodeInfo, but run() read it only
        // during setup, so new parameters apply only after a stop and a new start.
        if (isStop) {
            isStop = false;
            new Thread(this).start();
        }
    }

    public void stop() {
        isStop = true;
    }

    public void setMute(boolean isMute) {
        this.isMute = isMute;
    }

    public void gc() {
        isStop = true;
        mKaraoke = null;
        mKaraokeEncodeInfo = null;
    }

    @Override
    public void run() {
        int bufferSize = 0;
        LogUtils.e(TAG, "mKaraokeEncodeInfo:" + mKaraokeEncodeInfo.toString());
        int config = mKaraokeEncodeInfo.channel == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        // getMinBufferSize returns a negative error code when it rejects the rate or channel
        // config, so a fixed 10240 bytes is used; the track gets four times the size, e.g. 40960
        // bytes in that case.
        bufferSize = AudioTrack.getMinBufferSize(mKaraokeEncodeInfo.rate, config, AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSize < 0) {
            bufferSize = 10240;
        }
        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mKaraokeEncodeInfo.rate, config, AudioFormat.ENCODING_PCM_16BIT,
                bufferSize * 4, AudioTrack.MODE_STREAM);
        audioTrack.play();


        boolean isLastMute = false;
        while (!isStop) {
            // Copied to a local so a gc() that nulls the field mid-iteration cannot affect the
            // fetch below.
            Karaoke karaoke = mKaraoke;
            if (karaoke != null) {
                LogUtils.e(TAG, "RUN isMute:" + isMute);
                Karaoke.UserVoice[] voices = karaoke.FetchPcmData();
                if (voices == null || voices.length <= 0) {
                    // With no data it waits 85 ms before polling again instead of spinning.
                    SystemClock.sleep(85);
                } else {
                    // Volume is changed only when the mute flag differs from what was last
                    // applied, and only on iterations that fetched data; isLastMute starts false,
                    // so a mute set before start() is applied at the first non-empty fetch.
                    if (isLastMute != isMute) {
                        if (isMute) {
                            audioTrack.setStereoVolume(0f, 0f);
                        } else {
                            audioTrack.setStereoVolume(1f, 1f);
                        }
                        isLastMute = isMute;
                    }
                    // Each user's buffer is written in turn to the one track; a stream-mode write
                    // blocks until the data fits, which paces the loop.
                    for (Karaoke.UserVoice uv : voices) {
                        LogUtils.e(TAG, "FetchPcmData uid:%d, pcm_data:%s:", uv.uid, byteArrayToString(uv.pcm_data));
                        if (uv.pcm_data != null && uv.pcm_data.length > 0) {
                            audioTrack.write(uv.pcm_data, 0, uv.pcm_data.length);
                        }
                    }
                }
            } else {
                SystemClock.sleep(85);
            }
        }
        audioTrack.stop();
        audioTrack.release();
    }

    /**
     * Renders at most the first 30 bytes as comma-separated hex for logging, e.g. bytes {1, 31,
     * -1} give "[1,1f,ff]"; the trailing comma is deleted, and null or empty input gives "[]".
     */
    private String byteArrayToString(byte[] pcm_data) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        if (pcm_data != null && pcm_data.length > 0) {
            for (int i = 0; i < 30 && i < pcm_data.length; i++) {
                sb.append(String.format("%x", pcm_data[i]));
                sb.append(',');
            }
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append(']');
        return sb.toString();
    }
}

/*
 * Re-encodes an audio file to MP3 at a chosen sample rate on a worker thread. resample stores the
 * path, target rate and listener in fields, then starts a BaseThread. The thread's runnable
 * decodes the source with AudioDecoder and feeds 16-bit PCM through Mp3Encoder into "<path>.mp3".
 * It then deletes the original and renames the output onto its path. The thread's completion
 * listener reports the original path, which by then names the resampled file, and clears the
 * thread field.
 */
package com.obtalin.audio;

import android.media.AudioFormat;

import com.obtalin.template.OnCompletionListener;
import com.utils.BaseThread;
import com.utils.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class AudioResample {

    private String mPath = "";
    private int mOutputResample = 44100;
    private Mp3Encoder mMP3Encoder = null;
    private BaseThread mThead = null;
    private OnCompletionListener<String> onCompletionListener = null;

    /**
     * The fields set here are read by resampleRunnable on the worker thread, so they are assigned
     * before start.
     */
    public void resample(String mp3path, int optResample, OnCompletionListener<String> listener) {
        mPath = mp3path;
        mOutputResample = optResample;
        onCompletionListener = listener;

        mThead = new BaseThread();
        mThead.setRunnable(resampleRunnable);
        mThead.setOnThreadCompletionListener(new OnCompletionListener<Long>() {
            @Override
            public void onCompletion(Long threadID) {
                onCompletionListener.onCompletion(mPath);
                mThead = null;
            }
        });
        mThead.start();
    }

    private Runnable resampleRunnable = new Runnable() {

        @Override
        public void run() {
            AudioDecoder codec = new AudioDecoder();
            codec.decode(mPath);
            int sampleRate = codec.mAudioInfo.sampleRate;
            // When the decoded rate already equals the target, the run ends before any output file
            // is created, so the source file is left as it is.
            if (sampleRate == mOutputResample) {
                LogUtils.d("AudioResample", "Not need resample");
                return;
            }

            mMP3Encoder = new Mp3Encoder(sampleRate, codec.mAudioInfo.channels);

            mMP3Encoder.setOutputSamplerate(mOutputResample);
            mMP3Encoder.setQuality(0);

            String newFilename = mPath + ".mp3";
            File file = new File(newFilename);
            // An old output at "<path>.mp3" is removed so createNewFile can succeed. If creation
            // fails, bOK stays false and nothing is encoded or renamed.
            if (file.exists()) {
                file.delete();
            }
            boolean bOK = false;
            try {// 生成文件
                bOK = file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (bOK) {
                // 写入数据到文件
                FileOutputStream fileOutputStream = null;
                try {
                    fileOutputStream = new FileOutputStream(newFilename);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                long t1 = System.currentTimeMillis();
                LogUtils.d("AudioResample", "Resample begin");
                int all = 0;
                byte[] mp3 = null;
                byte[] data = new byte[10000];
                // The loop ends when the decoder returns no more bytes or the thread stops
                // running. Either way the output written so far then replaces the original.
                while (mThead.isRunning()) {
                    // Zeroing keeps bytes from the previous read out of the buffer tail when a
                    // read returns fewer than 10000 bytes.
                    Arrays.fill(data, (byte) 0);
                    int read = codec.read(data, data.length);
                    if (read <= 0) {
                        break;
                    }
                    byte[] pcm = data;
                    // Non-stereo data is widened by copying each 16-bit sample (two bytes) into
                    // both the left and right slots. For read = 4, bytes a0 a1 b0 b1 become a0 a1
                    // a0 a1 b0 b1 b0 b1, and read becomes 8.
                    if (codec.mAudioInfo.channelOut != AudioFormat.CHANNEL_IN_STEREO) {
                        byte[] stereo = new byte[read * 2];
                        for (int i = 0; i + 1 < read; i += 2) {
                            stereo[i * 2] = data[i];
                            stereo[i * 2 + 1] = data[i + 1];
                            stereo[i * 2 + 2] = data[i];
                            stereo[i * 2 + 3] = data[i + 1];
                        }
                        pcm = stereo;
                        read = stereo.length;
                    }

                    // The 44100-byte MP3 buffer is allocated on the first pass. It is only zeroed
                    // afterwards, since its length always matches.
                    int mp3need_bufsize = 44100;
                    if (mp3 != null && mp3.length == mp3need_bufsize) {
                        Arrays.fill(mp3, (byte) 0);
                    } else {
                        mp3 = new byte[mp3need_bufsize];
                    }
                    // read / 2 is the number of 16-bit values in pcm, the count handed to the
                    // encoder.
                    int size = mMP3Encoder.encodeInterleaved(pcm, read / 2, mp3);
                    if (size > 0) {
                        all += size;
                        LogUtils.d("AudioResample", "Resample input=>" + data.length
                                + " output=>" + size + ", all=>" + all);
                        try {
                            fileOutputStream.write(mp3, 0, size);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                try {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The new file is renamed onto the original path. The old file is deleted first.
                File oldFile = new File(mPath);
                oldFile.delete();
                file.renameTo(oldFile);
                codec.gc();
                long t2 = System.currentTimeMillis();
                // Integer division truncates to whole seconds, so a 1900 ms run logs 1.
                LogUtils.e("AudioResample", "Resample end, use seconds=>" + ((t2 - t1) / 1000));
            }
        }
    };
}

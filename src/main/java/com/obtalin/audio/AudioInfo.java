/*
 * Shared defaults for 44.1 kHz 16-bit PCM capture and playback: mono input, stereo output and a
 * mono playback track. Also a mutable stream description whose constructor starts from those
 * defaults, with duration set to zero.
 */
package com.obtalin.audio;

import android.media.AudioFormat;

public class AudioInfo {
    public static final int DEFAULT_SAMPLING_RATE = 44100;
    public static final int DEFAULT_CHANNEL_CONFIG_IN = AudioFormat.CHANNEL_IN_MONO;
    public static final int DEFAULT_CHANNEL_CONFIG_OUT = AudioFormat.CHANNEL_OUT_STEREO;
    public static final int DEFAULT_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    public static final int DEFAULT_TRACK_CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO;

    public int sampleRate;
    public int channels;
    public int channelIn;
    public int channelOut;
    public long duration;
    public int bitrate;

    public AudioInfo() {
        sampleRate = DEFAULT_SAMPLING_RATE;
        channels = AudioFormat.CHANNEL_INVALID;
        channelIn = DEFAULT_CHANNEL_CONFIG_IN;
        channelOut = DEFAULT_CHANNEL_CONFIG_OUT;
        duration = 0;
        bitrate = AudioFormat.ENCODING_PCM_16BIT;
    }
}

/*
 * Static entry points that forward mixing and mono-to-stereo conversion to AudioToolbox, and
 * create an Mp3Encoder from the sample rate and channel count, which are passed in that order.
 */
package com.obtalin.audio;

public class AudioEngine {
    public static final int REVERB_DEF_TYPE = 5;

    public static int mixAudio(float[] data1, float[] data2, float[] output, int samples) {
        return AudioToolbox.mixAudio(data1, data2, output, samples);
    }

    public static int monoToStereo(float[] mono, float[] stereo, int samples) {
        return AudioToolbox.monoToStereo(mono, stereo, samples);
    }

    public static Mp3Encoder createMp3Encoder(int numChannels, int sampleRate, int outSampleRate, int quality) {
        return new Mp3Encoder(sampleRate, numChannels);
    }
}

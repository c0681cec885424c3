/*
 * Plain data for one word in a waveform display: its timing, bar height, screen position and
 * optional link to a lyric word index.
 */
package com.obtalin.songlyric;

import android.graphics.Rect;

/**
 * 浪词：记录单词的时间、波形高度及显示位置
 */
public class WaveWord {
    // 单词开始时间
    public int startTime = 0;
    // 单词时长
    public int lastTime = 0;
    // 单词波形高度
    public int level = 0;
    // 在UI显示位置
    public int position = 0;
    // 对应某个单词文字下标，若非关键单词，则此值为-1
    public int wordIndex = -1;
    // 单词结束时间
    public int nextStartTime = 0;

    // 单词矩形框
    public Rect drawRect = null;

    public WaveWord() {
    }

    /**
     * Maps t, l, lv and pos to startTime, lastTime, level and position; nextStartTime stays 0 and
     * the word is marked as not linked.
     */
    public WaveWord(int t, int l, int lv, int pos) {
        startTime = t;
        lastTime = l;
        level = lv;
        position = pos;
        wordIndex = -1;
        drawRect = null;
    }
}

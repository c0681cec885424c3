package com.obtalin.songlyric;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Score of one lyric sentence in the pitch view: each pitch note of the sentence collects the
 * percentage of it that was sung on pitch; commit turns them into the sentence score (0-100,
 * weighted by note length), revert clears them again.
 */
public class SentenceScore {
    public int index;
    public int duration;
    public int score;
    private final Map<WaveWord, Integer> noteScores = new LinkedHashMap<WaveWord, Integer>();

    public void addNoteScore(WaveWord note, int percent) {
        Integer old = noteScores.get(note);
        noteScores.put(note, Math.min(100, (old == null ? 0 : old) + percent));
    }

    public void commit() {
        long sum = 0, total = 0;
        for (Map.Entry<WaveWord, Integer> e : noteScores.entrySet()) {
            int length = e.getKey().lastTime - e.getKey().startTime;
            sum += (long) length * e.getValue();
            total += length;
        }
        score = total > 0 ? (int) (sum / total) : 0;
    }

    public void revert() {
        for (Map.Entry<WaveWord, Integer> e : noteScores.entrySet()) {
            e.setValue(0);
        }
        score = 0;
    }
}

package com.obtalin.provider;

import com.obtalin.model.SongSummary;

/** Something that stands for a song, e.g. a list item built on one. */
public interface SongSummaryProvider {
    SongSummary getSongSummary();
}

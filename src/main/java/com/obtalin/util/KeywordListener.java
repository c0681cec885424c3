package com.obtalin.util;

/**
 * A search tab that takes the keyword typed in the search screen; type 1 for the tab that searches
 * chorus songs, else 0.
 */
public interface KeywordListener {
    void setKeyword(int type, String keyword);
}

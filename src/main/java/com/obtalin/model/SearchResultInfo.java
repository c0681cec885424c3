/*
 * Mutable holder that pairs a search word with an untyped result list and a long time value.
 */
package com.obtalin.model;

import java.util.List;

public class SearchResultInfo {

    public String word;
    public List<?> result;
    public long time;
}

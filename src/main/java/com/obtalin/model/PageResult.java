package com.obtalin.model;

/** How a page of a list came back: whether more pages follow, and a message to show. */
public class PageResult {
    public boolean hasMore;
    public String message;
}

package com.obtalin.model;

/** An item to put into a list at a position. */
public class ListData {
    public Object item;
    public int position;
}

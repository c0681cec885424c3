package com.obtalin.im.gallery;

/**
 * The picker types of the IM gallery screen.
 */
public class GalleryAdapter {
    public interface OnItemPickListener<T> {
        void onItemPicked(T item);
    }

    /** A picture shown in the gallery. */
    public static class Item {
    }
}

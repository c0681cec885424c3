package com.obtalin.util;

/**
 * Open and close states of a room's side views.
 */
public class ViewStateHelper {
    public interface ViewStateListener {
        void onOpenStateChanged(int mode);

        void onCloseStateChanged(int state);
    }
}

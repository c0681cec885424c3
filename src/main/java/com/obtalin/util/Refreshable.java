package com.obtalin.util;

/** A list page its host can tell to load its data again (a pull, or its tab tapped again). */
public interface Refreshable {
    void tryToInitView();
}

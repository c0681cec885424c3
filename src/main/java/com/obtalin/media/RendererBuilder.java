package com.obtalin.media;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Gives an AdvancedPlayer's MediaPlayer the media it is to play.
 */
public interface RendererBuilder {
    void buildRenderers(MediaPlayer player) throws IOException;
}

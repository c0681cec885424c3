/*
 * Sets the data source of a given MediaPlayer to one uri, passing a header map that carries the
 * user agent; a failing setDataSource reaches the caller as IOException.
 */
package com.obtalin.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.obtalin.media.RendererBuilder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays a file or http(s) uri, sending the given user agent with http requests.
 */
public class ExtractorRendererBuilder implements RendererBuilder {
    private final Context mContext;
    private final String mUserAgent;
    private final Uri mUri;

    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
        mContext = context;
        mUserAgent = userAgent;
        mUri = uri;
    }

    @Override
    public void buildRenderers(MediaPlayer player) throws IOException {
        // A new map per call, holding only the User-Agent header.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", mUserAgent);
        player.setDataSource(mContext, mUri, headers);
    }
}

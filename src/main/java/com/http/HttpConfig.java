package com.http;

/** Names shared by the upload code and the screens that show upload progress. */
public class HttpConfig {
    /** Preferences holding, per recording file path, the saved state of its block upload. */
    public static final String UPLOAD_PREFS = "upload_prefs";
}

// Stand-in for the Umeng social share SDK's config: only whether cached share images may be used (they may).
package com.umeng.socialize.bean;

public class SocializeConfig {
    private static final SocializeConfig config = new SocializeConfig();
    private boolean cacheValid = true;

    public static SocializeConfig getSocializeConfig() {
        return config;
    }

    public boolean getCacheValidStatus() {
        return cacheValid;
    }
}

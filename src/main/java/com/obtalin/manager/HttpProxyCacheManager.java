/*
 * Rewrites media URLs so that they play through a local caching proxy, which is built lazily from
 * the context and directory given to init. init must run before getProxyUrl receives an http URL,
 * since getProxy returns null until both are set. enableCache switches the rewriting off, and
 * clearCache acts on the same directory.
 */
package com.obtalin.manager;

import android.content.Context;

import com.danikula.videocache.HttpProxyCacheServer;
import com.obtalin.util.HttpUtil;
import com.obtalin.util.Util;
import com.utils.FileUtils;

import java.io.File;

public class HttpProxyCacheManager {
    public static int CACHES_MAX_SIZE = 200 * 1024 * 1024;
    private static HttpProxyCacheManager _inst_;
    /**
     * Works with the synchronized block in getProxy so the server is built at most once and other
     * threads see it fully built.
     */
    private static volatile HttpProxyCacheServer httpProxyCacheServer;
    private static Context mContext;
    private static String mCacheDir;
    private static boolean mUseCache = true;

    public static HttpProxyCacheManager inst() {
        if (_inst_ == null) {
            _inst_ = new HttpProxyCacheManager();
        }
        return _inst_;
    }

    private HttpProxyCacheManager() {
    }

    public static void init(Context context, String cacheDir) {
        mContext = context;
        mCacheDir = cacheDir;
    }

    private static HttpProxyCacheServer getProxy() {
        if (httpProxyCacheServer == null) {
            synchronized (HttpProxyCacheManager.class) {
                if (httpProxyCacheServer == null && mContext != null && !Util.isEmptyStr(mCacheDir)) {
                    File file = new File(mCacheDir);
                    HttpProxyCacheServer.Builder builder = new HttpProxyCacheServer.Builder(mContext);
                    // Built with a fixed 300 MB size limit.
                    httpProxyCacheServer = builder
                            .cacheDirectory(file)
                            .maxCacheSize(300L * 1024 * 1024)
                            .build();
                }
            }
        }
        return httpProxyCacheServer;
    }


    public static String getProxyUrl(String url) {
        // Non-http URLs, and any URL while caching is disabled, are returned unchanged.
        return mUseCache && HttpUtil.isHttpUrl(url) ? getProxy().getProxyUrl(url) : url;
    }

    public static void enableCache(boolean enable) {
        mUseCache = enable;
    }

    public static void clearCache() {
        FileUtils.delDirChildFiles(mCacheDir);
    }

}

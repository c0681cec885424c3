/*
 * Sets up process-wide services when the app starts and tears them down on stop or logout.
 * onCreate sets logging by the debuggable flag, installs leak and crash tools, stores the instance
 * in a static field and fixes the storage root through AppCacheDir.initAppHome. It then calls
 * initApp, which creates the helper singletons, image loader, downloader, service binding and
 * shared display options. Other code reaches the instance through getContext, and reaches the
 * image options and MediaStore through getters, which stay null until initApp has run. logout
 * clears user state and relaunches the app, while stopApp stops playback and tasks, closes
 * activities, unbinds the service and detaches the log file.
 */
package com.obtalin;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.util.Base64;

import com.aspsine.multithreaddownload.DownloadConfiguration;
import com.aspsine.multithreaddownload.DownloadManager;
import com.obnotix.Breakpad;
import com.crashlytics.android.Crashlytics;
import com.database.DbHelper;
import com.facebook.FacebookSdk;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.obtalin.activity.UserHandlerActivity;
import com.obtalin.audio.Reverber;
import com.obtalin.controller.LoginController;
import com.obtalin.im.IMProtoControler;
import com.obtalin.im.utils.ChatMsgHelper;
import com.obtalin.im.utils.ChatRecordHelper;
import com.obtalin.im.utils.IMMsgManager;
import com.obtalin.im.utils.PhotoUtils;
import com.obtalin.manager.ActivityManager;
import com.obtalin.manager.CacheManager;
import com.obtalin.manager.Downloader;
import com.obtalin.manager.GoogleAnalyticsManager;
import com.obtalin.manager.HttpProxyCacheManager;
import com.obtalin.manager.PluginManager;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.MediaStore;
import com.obtalin.player.AdvancedPlayer;
import com.obtalin.service.AppService;
import com.obtalin.task.LoadFaceInfoTask;
import com.obtalin.task.SaveAreaInfoTask;
import com.obtalin.util.AppImageDownloader;
import com.obtalin.util.HistoryRecorder;
import com.obtalin.util.LocationHelper;
import com.obtalin.util.NotificationHelper;
import com.obtalin.util.TipHelper;
import com.obtalin.util.Util;
import com.obtalin.util.VolleyHelper;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.task.TaskManager;
import com.utils.FileUtils;
import com.utils.LogUtils;
import com.utils.Utils;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class AppApplication extends Application {
    private static String TAG = AppApplication.class.getSimpleName();
    /**
     * Set in onCreate from the application context; getContext returns null before that.
     */
    private static AppApplication mApplication;
    private DisplayImageOptions mOptions;
    private DisplayImageOptions mAvatarOptions;
    protected boolean mServiceStart = false;
    private MediaStore mediaStore;
    private RefWatcher mRefWatcher;

    @Override
    public void onCreate() {
        // The level choice comes first so that every later log call in startup already uses it.
        if (AppApplication.isDebugable(this)) {
            LogUtils.initConfig(this);
        } else {
            LogUtils.initConfig(this, LogUtils.ERROR, LogUtils.WARN);
        }

        LogUtils.d(TAG, "onCreate,in...");
        super.onCreate();

        mRefWatcher = LeakCanary.install(this);
        Fabric.with(this, new Crashlytics());

        LifeCycle.Track(TAG, this);

        // Must be set before initApp, whose bindService(getContext()) reads this field.
        mApplication = (AppApplication)getApplicationContext();
        LogUtils.d(TAG, FileUtils.getSDCardDir());

        // Fixes the static home path that most AppCacheDir getters prefix, so it must run before
        // initApp, which asks for the dump and media folders.
        AppCacheDir.initAppHome(this);

        openLog();

        initApp();
        LogUtils.d(TAG, "onCreate,out...");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex here, before onCreate, makes classes in secondary dex files loadable
        // by the time onCreate runs.
        MultiDex.install(this);
    }

    /**
     * Casts the application context, so it works only in a process whose Application is this
     * class; the watcher is set in onCreate.
     */
    public static RefWatcher getRefWatcher(Context context) {
        AppApplication application = (AppApplication) context.getApplicationContext();
        return application.mRefWatcher;
    }

    @Override
    public void onLowMemory() {
        LogUtils.d(TAG, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        LogUtils.d(TAG, "onTrimMemory:%d", level);
        super.onTrimMemory(level);
    }

    @Override
    public void onTerminate() {
        LogUtils.d(TAG, "onTerminate");
        // Undoes the Track call made in onCreate.
        LifeCycle.UnTrack(this);
        LifeCycle.ListTrackObject();
        super.onTerminate();
    }

    /**
     * Hashes each signing certificate of the com.obtalin package with SHA and logs it as Base64.
     * Returns the last one's hash, or an empty string if the package or algorithm is not found.
     * Base64.DEFAULT ends the string with a newline.
     */
    public String checkSignature() {
        String releaseSign = "";
        try {
            PackageInfo inf = getPackageManager().getPackageInfo("com.obtalin", PackageManager.GET_SIGNATURES);
            for (Signature signature : inf.signatures) {
                // A fresh digest per signature, so each hash covers only that one certificate.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                releaseSign = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                LogUtils.d("AppSignKeyHash", releaseSign);

            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
        }

        return releaseSign;
    }

    public void initApp() {
        // Calling getDeviceId_2 here computes the device id early and caches it in g_dev.
        LogUtils.d(TAG,"initApp,os.sdk.level:%d,dev:%s", Build.VERSION.SDK_INT, getDeviceId_2());

        AppData.getInstance().init(this);
        GoogleAnalyticsManager.getInstance().init(this);

        FacebookSdk.sdkInitialize(getApplicationContext());

        initImageLoader(this.getApplicationContext());
        VolleyHelper.init(getApplicationContext());


        // The task queue is initialised before the face and area tasks are queued on it.
        TaskManager.getInstance().init(0);

        // 加载表情
        TaskManager.getInstance().addTask(new LoadFaceInfoTask());

        ChatRecordHelper.createInstance();
        NotificationHelper.createInstance(this);
        ChatMsgHelper.createInstance();
        IMMsgManager.createInstance();

        HistoryRecorder.createInstance(this);
        DbHelper.createInstance(this);
        CacheManager.createInstance(this);
        LocationHelper.createInstance(this);
        PhotoUtils.getInstance().init(this);

        // Called only for its logging; the returned hash is discarded.
        checkSignature();

        initDownloader();

        // 初始化地区
        if (!Configure.ins().isAreaInfoInit()) {
            TaskManager.getInstance().addTask(new SaveAreaInfoTask());
        }

        // Binds with BIND_AUTO_CREATE so AppService is created if needed; stopApp undoes this with
        // unbindService.
        bindService(getContext());

        initPhoneStateListener();

        mediaStore = new MediaStore(this);

        // Ordinary images show default_image while loading, for an empty URI and on failure, are
        // cached in memory and on disk, and follow EXIF orientation.
        mOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_image)
                .showImageOnFail(R.drawable.default_image)
                .showImageOnLoading(R.drawable.default_image)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        // Avatars follow the same pattern with default_avatar, but without the EXIF option.
        mAvatarOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_avatar)
                .showImageOnFail(R.drawable.default_avatar)
                .showImageOnLoading(R.drawable.default_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Passing null gives the home "dump/" folder with no sub folder.
        Breakpad.init(AppCacheDir.getAppDump(null));

        // The proxy cache is placed in the home ".media/" folder.
        HttpProxyCacheManager.init(this, AppCacheDir.getMediaCacheDir());

        Reverber.initCustomPresetOptionArray();
    }

    /**
     * Pauses by clearing play-when-ready instead of stopping. Returns true only when it paused a
     * player that was playing and set to play, and false when there is no player or it was already
     * paused.
     */
    public boolean pauseMusicIfPlaying() {
        boolean pause = false;

        AdvancedPlayer player = getMediaStore().getCurrentPlayer();
        if (player != null && player.isPlaying() && player.getPlayWhenReady()) {
            player.setPlayWhenReady(false);
            pause = true;
        }

        return pause;
    }

    private void initDownloader() {
        Downloader.createInstance();

        DownloadConfiguration configuration = new DownloadConfiguration();
        configuration.setDownloadDir(com.aspsine.multithreaddownload.util.FileUtils.getDefaultDownloadDir(getApplicationContext()));
        // Caps the downloader at 10 threads.
        configuration.setMaxThreadNum(10);

        DownloadManager.getInstance().init(getApplicationContext(), configuration);
    }

    public void logout() {
        // Configuration is cleared and activities closed before the controllers log out; restart
        // at the end relaunches the launcher activity.
        Configure.ins().clear();

        ActivityManager.getInstance().popAllActivity();

        // 登出控制器
        LoginController.getInstance().logout();

        // 清楚 IM
        IMProtoControler.getInstance().logout();
        IMMsgManager.getInstance().clear();
        ChatMsgHelper.getInstance().gc();

        // 插件通知登出
        PluginManager.getInstance().clear();

        // 停止播放
        getMediaStore().getPlayerEngineInterface().stop();

        // 清除用户信息
        UserInfoManager.getInstance().cleanMyInfo();

        // 重新启动应用
        restart();
    }

    public void restart() {
        // Needs the package to declare a launcher activity, because the lookup returns null
        // without one.
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        // CLEAR_TOP finishes any activities above an existing launcher activity and brings it to
        // the top.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    public MediaStore getMediaStore() {
        return mediaStore;
    }

    public DisplayImageOptions getImageOptions() {
        return mOptions;
    }

    public DisplayImageOptions getAvatarOptions() {
        return mAvatarOptions;
    }

    public void stopApp() {
        LogUtils.d(TAG, "stopApp");

        // Playback stops first, the stores and helpers are released next, and unbinding and
        // closing the log come last.
        mediaStore.getPlayerEngineInterface().stop();

        GoogleAnalyticsManager.getInstance().gc();

        TipHelper.clear();

        // 停止任务并清除
        TaskManager.getInstance().delAllTask();

        // 退出所有Activity
        ActivityManager.getInstance().popAllActivity();

        UserInfoManager.getInstance().gc();

        IMMsgManager.getInstance().gc();
        ChatMsgHelper.getInstance().gc();
        ChatRecordHelper.getInstance().clear();
        DbHelper.getInstance().gc();

        unbindService(getContext());

        closeLog();
    }

    /**
     * Opens UserHandlerActivity in a fresh task, with data added as the "data" extra when it is
     * given; with no context the application itself starts it.
     */
    public void restart(Context context, String data) {
        LogUtils.d(TAG, "restart, data:%s", data);

        Intent intent = new Intent(this, UserHandlerActivity.class);
        // CLEAR_TASK together with NEW_TASK finishes the activities already in the task before
        // this one starts.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (data != null) {
            intent.putExtra("data", data);
        }

        if (context == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            context.startActivity(intent);
        }
    }

    void openLog() {
    }

    void closeLog() {
        LogUtils.deatchLogFile();
    }

    public static AppApplication getContext() {
        return mApplication;
    }

    public boolean isLogined() {
        return UserInfoManager.getInstance().getMyInfo() != null;
    }

    public boolean isServiceStart() {
        return mServiceStart;
    }

    public void bindService(Context context) {
        LogUtils.i(TAG, "startShowService,in....");

        Intent service = new Intent(context, AppService.class);
        // ret is false when the service could not be bound; it is only logged.
        boolean ret = context.bindService(service, _serviceConnection, Context.BIND_AUTO_CREATE);

        LogUtils.i(TAG, "startShowService,%b,out..", ret);
    }

    public void unbindService(Context context) {
        Intent service = new Intent(context, AppService.class);
        // Uses the shared connection, so it must follow a successful bindService; the platform
        // throws IllegalArgumentException for a connection that is not bound.
        context.unbindService(_serviceConnection);
    }

    /**
     * Both callbacks do nothing: the binding serves only to keep AppService alive while it is
     * bound.
     */
    private ServiceConnection _serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    public void initImageLoader(Context context) {
        File cacheDir = new File(AppCacheDir.getImageCacheDir(context));
        LogUtils.d("image cacheDir", cacheDir.getPath());

        // Loads on 3 threads below normal priority and serves the newest request first (LIFO). It
        // keeps one decoded size per URI in memory, decoding to at most 200x200, and names disk
        // files by MD5 in the image cache directory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(3)
                .imageDownloader(new AppImageDownloader(context))
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCacheExtraOptions(200, 200)
                .memoryCache(new UsingFreqLimitedMemoryCache(1 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .diskCacheSize(50 * 1024 * 1024)
                .diskCacheFileCount(100)
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .defaultDisplayImageOptions(defaultDisplayOption())
                .build();

        ImageLoader.getInstance().init(config);

    }

    /**
     * Defaults for display calls that pass no options: images are scaled down by powers of two and
     * decoded as RGB_565, at 2 bytes per pixel with no alpha. The Handler belongs to the thread
     * running this method, which is the main thread during onCreate.
     */
    private DisplayImageOptions defaultDisplayOption() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showImageForEmptyUri(R.drawable.default_image)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())
                .build();
    }

    /**
     * Process-wide cache for getDeviceId_2, filled on the first call.
     */
    static String g_dev = "";

    /**
     * Returns the cached id, or else the platform ANDROID_ID. If that is empty it tries a hidden
     * file on external storage, then the UUID kept in Configure, then a new random UUID saved both
     * to the file and to Configure. For example, on a device with no ANDROID_ID and no file,
     * Configure's UUID is copied to the file; if that is empty too, a random UUID replaces it.
     */
    public String getDeviceId_2() {
        if (!Util.isEmptyStr(g_dev)) {
            return g_dev;
        }

        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        if (Util.isEmptyStr(android_id)) {
            String obtalin_uuid = AppCacheDir.getHideDirOnSDCard(".obtalin_uuid");

            File fOnSDCard = new File(obtalin_uuid);
            android_id = FileUtils.read(fOnSDCard);

            if (Util.isEmptyStr(android_id)) {
                android_id = Configure.ins().getUUID();
                FileUtils.write(fOnSDCard, android_id);
            }

            if (Util.isEmptyStr(android_id)) {
                android_id = UUID.randomUUID().toString();
                FileUtils.write(fOnSDCard, android_id);

                Configure.ins().setUUID(android_id);
            }
        }

        LogUtils.d(TAG, "getDeviceId:%s", android_id);
        g_dev = android_id;

        return g_dev;
    }

    static final String CRYPTO_KEY = "android-device";
    /**
     * Cache for getAndroidIdCrypto, filled on the first call.
     */
    static String g_devCrypto = "";

    /**
     * Encrypts the device id with Utils.authCrypto under CRYPTO_KEY, then URL-encodes the result
     * as UTF-8 so it can be placed in a query string.
     */
    public String getAndroidIdCrypto() {
        if (!Util.isEmptyStr(g_devCrypto)) {
            return this.g_devCrypto;
        }

        String deviceId = getDeviceId_2();
        String deviceCrypto = Utils.authCrypto(deviceId, true, CRYPTO_KEY, 0);

        String devEncode = null;
        try {
            devEncode = URLEncoder.encode(deviceCrypto, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        g_devCrypto = devEncode;

        return g_devCrypto;
    }

    private void initPhoneStateListener() {
    }


    public static boolean isDebugable(Context ctx) {
        boolean debugable = false;

        try {
            ApplicationInfo info = ctx.getApplicationInfo();
            // FLAG_DEBUGGABLE mirrors android:debuggable in the manifest; any exception leaves the
            // result false.
            debugable = (0 != (info.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return debugable;
    }
}

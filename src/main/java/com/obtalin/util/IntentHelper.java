/*
 * Builds and launches intents for the app's screens. Each launcher takes the current activity from
 * ActivityManager as the intent's context. Most pass the intent to ActivityManager.startActivity,
 * but startLevelActivity, startToSing and startWebActivity call startActivity on that activity
 * directly. Shorter overloads fill in defaults and delegate to the fullest form. The extra keys
 * written here must be read under the same names and types by the receiving screens.
 */
package com.obtalin.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.obtalin.AppApplication;
import com.obtalin.AppData;
import com.obtalin.R;
import com.obtalin.activity.EvaluateSongActivity;
import com.obtalin.activity.LyricMarketActivity;
import com.obtalin.activity.MainActivity;
import com.obtalin.activity.SingSongActivity;
import com.obtalin.activity.SongInfoActivity;
import com.obtalin.activity.UserInfoActivity;
import com.obtalin.activity.WebViewActivity;
import com.obtalin.activity.WorkActivity;
import com.obtalin.im.ChatActivity;
import com.obtalin.manager.ActivityManager;
import com.obtalin.manager.DownloadMgr;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.SingRecordData;
import com.obtalin.model.SongInfo;

import java.util.List;

public class IntentHelper {

    public static void startChatActivity(int uid,String name){

        // Chatting with yourself is refused with a short toast, and nothing is launched.
        if(uid == UserInfoManager.getInstance().getMyUid()){
            TipHelper.showShort(R.string.forbid_chat_yourself);
            return;
        }
        Activity activity = ActivityManager.getInstance().currentActivity();
        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra("uid", uid);
        intent.putExtra("name", name);
        ActivityManager.startActivity(intent);
    }

    public static void startLevelActivity(){
        Activity activity = ActivityManager.getInstance().currentActivity();
        Intent intent = new Intent(activity,WebViewActivity.class);
        // The page URL carries the platform, the current token and the value of getAndroidIdCrypto
        // as query values. tokenInfo must already be set, or this line throws
        // NullPointerException.
        String curUrl = String.format("https://musicapp.example/app/level/index.php?os=%s&token=%s&uuid=%s", "android", AppData.getInstance().tokenInfo.token, AppApplication.getContext().getAndroidIdCrypto());
        intent.putExtra("ACTION_WEBVIEW_URL", curUrl);
        intent.putExtra("ACTION_WEBVIEW_TITLE", activity.getString(R.string.experience_desc));
        activity.startActivity(intent);
    }

    public static void startToSing(){
        Activity activity = ActivityManager.getInstance().currentActivity();
        Intent intent = new Intent(activity,MainActivity.class);
        intent.putExtra("position",2);
        activity.startActivity(intent);
    }


    public static void startWebActivity(String title, String url){
        Activity activity = ActivityManager.getInstance().currentActivity();
        Intent intent = new Intent(activity,WebViewActivity.class);
        intent.putExtra("ACTION_WEBVIEW_TITLE", title);
        intent.putExtra("ACTION_WEBVIEW_URL", url);
        activity.startActivity(intent);
    }

    public static void startUserInfoActivity(int uid,String name){
        Activity context = ActivityManager.getInstance().currentActivity();
        Intent intent = new Intent(context,UserInfoActivity.class);
        intent.putExtra("uid",uid);
        intent.putExtra("name", name);
        ActivityManager.startActivity(intent);
    }

    public static void startSongInfoActivity(int songId,boolean isChorus){
        // Defaults: not from an event, and issue 1.
        startSongInfoActivity(songId, false, 1, isChorus);
    }

    public static void startSongInfoActivity(int songId,boolean fromEvent, int issue, boolean isChorus){
        Activity context = ActivityManager.getInstance().currentActivity();
        Intent intent = new Intent(context,SongInfoActivity.class);
        intent.putExtra("songId",songId);
        intent.putExtra("fromEvent",fromEvent);
        intent.putExtra("issue",issue);
        intent.putExtra("isChorus",isChorus);
        ActivityManager.startActivity(intent);
    }

    public static void startSongInfoActivity(int songId,boolean fromEvent,int issue){
        // Defaults isChorus to false.
        startSongInfoActivity(songId, fromEvent, issue, false);
    }

    public static void startEvaluateActivity(int type,int mode){
        Activity context = ActivityManager.getInstance().currentActivity();
        Intent intent = new Intent(context,EvaluateSongActivity.class);
        intent.putExtra("type",type);
        intent.putExtra("mode",mode);
        ActivityManager.startActivity(intent);
    }

    public static Intent getCropImageIntent(Uri uri,Uri cropImageUri, int cropSize) {
        // Builds, but does not start, an intent for the system crop action; the caller starts it.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("crop", "true");
        // A cropSize of zero or less leaves the output size to the crop handler. Otherwise the
        // output is cropSize square, which matches the fixed 1:1 aspect.
        if(cropSize > 0){
            intent.putExtra("outputX", cropSize);
            intent.putExtra("outputY", cropSize);
        }
        // With return-data false, the cropped image is not returned in the result intent; it is
        // written to cropImageUri as JPEG instead.
        intent.putExtra("return-data", false);
        intent.putExtra("scale", true);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, cropImageUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        return intent;
    }

    public static void startSingSongActivity(SongInfo songInfo, int singMode){
        // Default form: no new chorus and no explicit lyric cut path.
        startSingSongActivity(songInfo, singMode, false, null);
    }

    //开始演唱歌曲界面
    public static void startSingSongActivity(SongInfo songInfo, int singMode, boolean iscreatechorus, String path) {
        Activity activity = ActivityManager.getInstance()
                .currentActivity();
        Intent intent = new Intent(activity, SingSongActivity.class);
        // Local paths for the music, lyric and original tracks are resolved through DownloadMgr
        // before launch.
        String musicFilePath = DownloadMgr.getInstance()
                .getChosenSongPathExist(songInfo.music);
        String musicLyricPath = DownloadMgr.getInstance()
                .getChosenSongPathExist(songInfo.lyric);
        String originaPath = DownloadMgr.getInstance().getChosenSongPathExist(songInfo.original);

        SingRecordData singRecordData = new SingRecordData();
        singRecordData.musicID = songInfo.id;
        singRecordData.musicName = songInfo.name;
        singRecordData.musicFilePath = musicFilePath;
        singRecordData.originaPath = originaPath;
        singRecordData.musicLyricPath = musicLyricPath;
        singRecordData.recordModel = singMode;
        singRecordData.isCreateChorus = iscreatechorus;

        intent.putExtra("SingRecordData", singRecordData);
        intent.putExtra("mode", singMode);

        // chorus modes carry the lyric cut
        if (singMode >= SingRecordData.RECORD_MODEL_CHORUS) {
            // An explicit path takes priority over songInfo.lyricCutInfo, and only one of the two
            // is set. Below the chorus modes neither is set.
            if (path != null) {
                singRecordData.lyricCutPath = path;
            } else {
                singRecordData.lyricCutInfo = songInfo.lyricCutInfo;
            }
        }
        // The song's concert count is increased on every call, before the screen is launched.
        SongDataMgr.getInstance().addConcertCount(songInfo.id);
        ActivityManager.startActivity(intent);
    }

    public static void startLyricMarketActivity(SongInfo info, boolean isCut){
        Activity activity = ActivityManager.getInstance()
                .currentActivity();
        Intent intent = new Intent(activity,LyricMarketActivity.class);
        intent.putExtra("info",info);
        intent.putExtra("isCut", isCut);
        ActivityManager.startActivity(intent);
    }

    public static void startLyricMarketActivity(SongInfo info){
        startLyricMarketActivity(info, true);
    }

    public static boolean isApplicationInBackground(final Context context) {
        android.app.ActivityManager am = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is inspected. The app counts as in the background when that task's top
        // activity belongs to another package; an empty task list returns false.
        List<android.app.ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
        if (!taskList.isEmpty()) {
            ComponentName topActivity = taskList.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public static void startWorkActivity(long musicId){
        // Defaults from to an empty string.
        startWorkActivity(musicId, "");
    }

    public static void startWorkActivity(long musicId, String from){
        Activity activity = ActivityManager.getInstance().currentActivity();
        Intent i = new Intent(activity, WorkActivity.class);
        // songId is written as a long here but as an int by startSongInfoActivity, so each
        // receiving screen must read it with the matching type.
        i.putExtra("songId", musicId);
        i.putExtra("from", from);
        ActivityManager.startActivity(i);
    }
}

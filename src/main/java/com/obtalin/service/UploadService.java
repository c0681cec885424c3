/*
 * Uploads a finished singing recording (audio, or a video "MV") to the app's server, then records
 * the result locally and notifies the user. onStartCommand reads an UploadDesc and a
 * SingRecordData from the start intent, and upload() builds the request parameters. Audio goes out
 * in one UploadThread that sends the file with the parameters. For MV mode, FileUploadManager
 * sends the file first; the fileAuth it returns is added to the parameters, and a second
 * UploadThread posts those parameters. onUploadCompletion handles the reply, and the fields
 * isUploading, bCancel, bUploaded, mUploadID and uploadThread are shared state between the dialog
 * callbacks, the upload callbacks and the binder.
 */
package com.obtalin.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.database.DbHelper;
import com.database.table.LocalSongTable;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.http.FileUploadManager;
import com.http.HttpClientUploader;
import com.http.HttpJsonResponse;
import com.http.HttpUploader;
import com.obtalin.R;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.event.ClientEvent;
import com.obtalin.fragments.UploadDialog;
import com.obtalin.im.model.ChatInfo;
import com.obtalin.im.utils.ChatMsgHelper;
import com.obtalin.manager.ActivityManager;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.SingRecordData;
import com.obtalin.model.SongInfo;
import com.obtalin.model.UploadDesc;
import com.obtalin.model.UploadStateData;
import com.obtalin.model.UserInfo;
import com.obtalin.template.OnCompletionListener;
import com.obtalin.template.OnProgressListener;
import com.obtalin.template.OnUploadStateListener;
import com.obtalin.url.URLParam;
import com.obtalin.util.Alert;
import com.obtalin.util.HttpUtil;
import com.obtalin.util.LocationHelper;
import com.obtalin.util.LyricUtils;
import com.obtalin.util.TipHelper;
import com.obtalin.util.Util;
import com.utils.BaseThread;
import com.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own progress listener, so both UploadThread and the MV file upload report progress
 * through onProgress below.
 */
public class UploadService extends Service implements OnProgressListener<Long, Long>{

    /**
     * Handed to every bound client; it reads the live progress and isUploading fields of this
     * instance.
     */
    private MyBinder binder = new MyBinder();
    /**
     * Set from the recordModel bit mask in upload(); chooses between the direct audio path and the
     * two-step MV path.
     */
    private boolean mIsMvMode = false;
    private SingRecordData singRecordData = null;
    private UserInfo myInfo = null;
    /**
     * File handle returned by the server after an MV file upload; while non-empty, a later MV
     * upload in the same service instance skips sending the file again.
     */
    private String mMvFileAuth = "";

    private AlertDialog mDlg;
    private UploadThread uploadThread = null;
    /**
     * Set once a completion has been handled so that repeated completion callbacks do nothing; it
     * is not reset inside this class.
     */
    private boolean bUploaded = false;
    /**
     * Raised by the dialog's cancel button so that a completion arriving afterwards shows no
     * result dialog.
     */
    private boolean bCancel = false;
    private UploadDialog uploadDialog = null;
    /**
     * Id returned by FileUploadManager for the MV file transfer, kept for cancelling; -1 means no
     * transfer is tracked.
     */
    private int mUploadID = -1;
    private AlertDialog alertDialog = null;
    /**
     * Request parameters kept so the MV file callback can add fileAuth to them before the data
     * post.
     */
    private URLParam mCurUrlParam = null;
    /**
     * Last fix from the location listener; stays null until a fix arrives.
     */
    private BDLocation mLocation;

    private UploadDesc uploadDesc = null;
    /**
     * True from the start of upload() until completion, failure or cancel; start commands that
     * arrive while it is set are ignored.
     */
    private boolean isUploading = false;
    /**
     * Percentage from 0 to 99 written by onProgress and read through the binder.
     */
    private int progress;

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        uploadDialog = new UploadDialog();
        // The transfer-to-background button gets a listener with no action.
        uploadDialog.setTransferBgListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        uploadDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancel acts only during an active upload: it stops the data thread, cancels any
                // tracked MV file transfer, closes the dialog and stops the service.
                if (isUploading) {
                    // Raised before the thread is stopped, so a completion callback triggered by
                    // the stop finds it set and skips the result handling.
                    bCancel = true;
                    if (uploadThread != null) {
                        uploadThread.over();
                    }

                    if (mUploadID >= 0) {
                        FileUploadManager.inst().cancel(mUploadID);
                        mUploadID = -1;
                    }

                    if (uploadDialog != null) {
                        uploadDialog.dismissAllowingStateLoss();
                    }

                    isUploading = false;
                    stopSelf();
                }
            }
        });
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        LogUtils.d("onStartCommand");
        // A second start while uploading keeps the running job and drops the new intent's data.
        if (isUploading) {
            LogUtils.d("uploading");
            return super.onStartCommand(intent, flags, startId);
        }

        LogUtils.d("start Upload");
        // Locating starts here but upload() runs at once, so the location parameter is only sent
        // if the listener has already stored a fix.
        LocationHelper.getInstance().addLocationListener(mLocationListener);
        LocationHelper.getInstance().startLocate();

        // The intent may be null, for example when the system restarts the service; both values
        // are then null and only an error tip is shown.
        uploadDesc = intent != null ? (UploadDesc)intent.getSerializableExtra("uploadDesc") : null;
        singRecordData = intent != null ? (SingRecordData)intent.getParcelableExtra("singRecordData") : null;

        if (uploadDesc != null && singRecordData != null) {
            upload(uploadDesc);
        } else {
            TipHelper.showLong(R.string.error);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void upload(UploadDesc uploadDesc) {

        uploadDialog.show();
        isUploading = true;
        String uri = singRecordData.finalMp3Path;
        // Video mode is a bit in recordModel, e.g. a model with the RECORD_MODEL_VIDEO bit set
        // gives a result above zero and selects MV mode.
        mIsMvMode = (singRecordData.recordModel&SingRecordData.RECORD_MODEL_VIDEO)>0;
        URLParam urlParam = new URLParam();
        boolean isCreateChorus = singRecordData.isCreateChorus;
        // The server command follows two flags: chorus creation plus video gives
        // song.createMvChorus, chorus only song.createChorus, video only song.uploadMv, and
        // neither song.uploadSong.
        String cmd = isCreateChorus?(mIsMvMode?"song.createMvChorus":"song.createChorus"):(mIsMvMode?"song.uploadMv":"song.uploadSong");
        urlParam.addParam("cmd", cmd);
        urlParam.addParam("melodyId", String.valueOf(singRecordData.musicID));
        urlParam.addParam("title", uploadDesc.title);
        try {
            // The description is replaced in place with its UTF-8 URL-encoded form, and that
            // encoded text is also what the invite message uses later; on an encoding exception
            // the original text is kept.
            uploadDesc.desc = URLEncoder.encode(uploadDesc.desc, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        urlParam.addParam("desc", uploadDesc.desc);
        urlParam.addParam("singWithMic", singRecordData.headsetOn);
        urlParam.addParam("singScore", singRecordData.recordScore);
        urlParam.addParam("eqIndex", singRecordData.reverbType);
        // Volumes are sent at half scale, e.g. a recordVolume of 80 is sent as 40.0.
        urlParam.addParam("micVol", singRecordData.recordVolume * 50f / 100);
        urlParam.addParam("musicVol", singRecordData.musicVolume * 50f / 100);
        urlParam.addParam("musicPitch", singRecordData.musicPitch);
        urlParam.addParam("length", singRecordData.recordDuration);
        urlParam.addParam("shareToRC", uploadDesc.shareToRc ? "1" : "0");
        if ( isCreateChorus ) {
            // Creating a chorus needs the lyric cut info for the song; without it the upload ends
            // at once with an error tip and the service stops.
            String chorusInfo = LyricUtils.getCompleteLyricCutInfo(singRecordData.musicID);
            if (chorusInfo == null) {
                uploadDialog.dismissAllowingStateLoss();
                isUploading = false;
                TipHelper.showLong(R.string.error);
                stopSelf();
                return;
            }
            urlParam.addParam("chorusInfo", chorusInfo);
        } else {
            // A non-creating upload reports 1 when recordModel is at or above RECORD_MODEL_CHORUS,
            // otherwise 0.
            urlParam.addParam("isChorus", singRecordData.recordModel < SingRecordData.RECORD_MODEL_CHORUS ? 0 : 1 );
        }
        // Sent as "latitude,longitude" taken from the stored fix.
        if ( mLocation != null )
        {
            StringBuilder sbLocation = new StringBuilder();
            sbLocation.append(mLocation.getLatitude()).append(",").append(mLocation.getLongitude());
            urlParam.addParam("location", sbLocation.toString());
        }
        String no_location = getResources().getString(R.string.not_show_location);
        // A place equal to the "don't show location" label counts as no place and is left out.
        if ( !TextUtils.isEmpty(uploadDesc.place) && !uploadDesc.place.equals(no_location) ) {
            urlParam.addParam("place", uploadDesc.place);
        }
        // The device name joins manufacturer and model: the model is cut after its first "_" (or,
        // if none, its first "-"), unless that separator is the last character. For example "HTC"
        // with "HTC_One" gives "HTC One"; a model that already contains the manufacturer
        // (case-sensitive) is used alone, e.g. "HUAWEI P20".
        StringBuilder sbDevice = new StringBuilder(Build.MANUFACTURER);
        String model = Build.MODEL;
        if ( model != null ) {
            int pos = model.indexOf("_");
            if ( pos < 0 ) pos = model.indexOf("-");
            if ( pos >= 0 && model.length() > pos + 1 )
            {
                model = model.substring(pos + 1);
            }

            if ( model.contains(sbDevice.toString()) ) {
                sbDevice = new StringBuilder(model);
            } else {
                sbDevice.append(' ').append(model);
            }
        }
        urlParam.addParam("device", sbDevice.toString());

        if ( !mIsMvMode )
        {
            doUploadSong(urlParam, uri);
        }
        else
        {
            // A fileAuth kept from an earlier MV file upload lets this run skip the file step and
            // post data with the stored mCurUrlParam.
            if ( !Util.isEmptyStr(mMvFileAuth) ) {
                doUploadSongMvData();
            } else {
                doUploadSongMvFile(urlParam, uri);
            }
        }
    }

    private void doUploadSongMvFile(URLParam urlParam, String uri) {
        // Stored before the transfer starts because the success callback adds fileAuth to this
        // same object.
        mCurUrlParam = urlParam;
        // Progress of the file transfer is sent to this service's onProgress, so the dialog shows
        // it just like the audio path.
        mUploadID = FileUploadManager.inst().upload(this, uri, new OnUploadStateListener() {

            @Override
            public void onProgress(long curSize, long allSize) {
                UploadService.this.onProgress(curSize, allSize);
            }

            @Override
            public void onSuccess(String result) {
                LogUtils.i("OnUploadStateListener => onSuccess " + result);
                HttpJsonResponse jsonResponse = new HttpJsonResponse(result);
                if (jsonResponse.isSuccess() && jsonResponse.has("data")) {
                    JSONObject jsonObject = jsonResponse.optJSONObject("data");
                    // The server's file handle is kept both in mMvFileAuth and in the stored
                    // parameters.
                    mMvFileAuth = jsonObject.optString("fileAuth");
                    if (null != mCurUrlParam && !Util.isEmptyStr(mMvFileAuth)) {
                        mCurUrlParam.addParam("fileAuth", mMvFileAuth);
                    }
                    // The data post follows every success reply that has a data object, whether or
                    // not fileAuth was empty.
                    doUploadSongMvData();
                } else {
                    onUploadMvFileError();
                    TipHelper.showShort(result);
                }
            }

            @Override
            public void onFail(int error, String message) {
                LogUtils.i("OnUploadStateListener => onFail index " + error + " result " + message);
                onUploadMvFileError();
                TipHelper.showLong(message);
            }

            @Override
            public void onException(int i, Exception e) {
                onUploadMvFileError();
            }

            @Override
            public void onExists(List<UploadStateData> uploadedData) {
                // An already-existing upload and a cancel are only logged; neither ends the upload
                // state here.
                LogUtils.i("OnUploadStateListener => onExists");
            }

            @Override
            public void onCancel() {
                LogUtils.i("OnUploadStateListener => onCancel");
            }
        });
    }

    private void onUploadMvFileError(){
        // Resets the upload state right away, but the service stops only when the user confirms
        // the alert.
        mUploadID = -1;

        if (uploadDialog != null) {
            uploadDialog.dismissAllowingStateLoss();
        }

        isUploading = false;

        alertDialog = Alert.show(getString(R.string.title_tip), getString(R.string.upload_mv_file_error), getString(R.string.ok),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                            alertDialog = null;
                        }

                        stopSelf();
                    }
                });
    }

    private void doUploadSongMvData() {
        String params = "";
        if (mCurUrlParam != null )
        {
            // Without stored parameters the post goes out with an empty parameter string.
            params = mCurUrlParam.outputBase64Encode(true, true);
        }
        uploadThread = new UploadThread();
        // An empty file path makes UploadThread use NoFileUploader, which posts only the encoded
        // parameters, since the MV file has already been sent.
        uploadThread.init("http://api.singapp.example/?param=", "", params);
        uploadThread.setOnThreadCompletionListener(new OnCompletionListener<Long>() {
            @Override
            public void onCompletion(Long data) {
                onUploadCompletion();
            }
        });
        uploadThread.setOnProgressListener(this);
        uploadThread.start();
    }

    private void doUploadSong(URLParam urlParam, String uri) {
        String params = "";
        params = urlParam.outputBase64Encode(true, true);
        uploadThread = new UploadThread();
        // A non-empty path makes UploadThread send the recording file together with the encoded
        // parameters.
        uploadThread.init("http://api.singapp.example/?param=", uri, params);
        uploadThread.setOnThreadCompletionListener(new OnCompletionListener<Long>() {
            @Override
            public void onCompletion(Long data) {
                onUploadCompletion();
            }
        });
        uploadThread.setOnProgressListener(this);
        uploadThread.start();
    }

    private void onUploadCompletion()
    {
        // Guards against handling a completion twice.
        if (bUploaded)
            return;

        String result = "";
        if (uploadThread != null)
        {
            // The thread's result is taken and the reference cleared, so the cancel button can no
            // longer stop a finished thread.
            result = uploadThread.result;
            uploadThread = null;
        }

        if ( isUploading ) {
            uploadDialog.dismissAllowingStateLoss();
            isUploading = false;
        }
        // Any tracked MV file transfer is cancelled and forgotten before the reply is examined.
        FileUploadManager.inst().cancel(mUploadID);
        mUploadID = -1;

        // After a user cancel, nothing more happens here; the cancel handler has already stopped
        // the service.
        if (!bCancel)
        {
            bUploaded = true;
            HttpJsonResponse jsonResponse = new HttpJsonResponse(result);
            if ( jsonResponse.isSuccess() ) {
                ContentValues cv = new ContentValues();
                // A reply without songId gives 0, which is then stored locally and used in the
                // share link.
                int songId = jsonResponse.optInt("songId", 0);
                cv.put("publish", 1);
                cv.put("song_id", songId);

                // Each invited user gets a chat message of type 11 with a JSON body carrying the
                // song id, description, artist, cover and song name.
                if (uploadDesc.invitePeople != null && uploadDesc.invitePeople.size() > 0) {
                    JSONObject json = new JSONObject();
                    try {
                        SongInfo song = DbHelper.getInstance().querySongInfo(singRecordData.musicID);
                        json.put("songID", String.valueOf(songId));
                        json.put("desc", uploadDesc.desc);
                        json.put("oriArtist", song.artist);
                        json.put("imageUrl", song.icon);
                        json.put("songName", singRecordData.musicName);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A JSON error ends handling here, so the local table is not updated and
                        // no result dialog is shown.
                        return;
                    }
                    String str = json.toString();
                    for (int uid : uploadDesc.invitePeople) {
                        ChatInfo chatInfo = new ChatInfo();
                        chatInfo.type = 11;
                        UserInfo userInfo = UserInfoManager.getInstance().getCacheUserInfo(uid);
                        chatInfo.uid = uid;
                        // A user missing from the cache gets an empty name.
                        chatInfo.name = userInfo != null ? userInfo.getNick() : "";
                        chatInfo.content = str;
                        ChatMsgHelper.getInstance().sendMsg(chatInfo);
                    }
                }

                // Marks the local song row, matched by music id and final audio path, as published
                // with the server's song id.
                LocalSongTable
                        .update(cv, singRecordData.musicID, singRecordData.finalMp3Path);

                // Optional share opens the share dialog over the current activity with a link
                // built from the song id.
                if ( uploadDesc.shareToFb ) {
                    String url = "http://singapp.example/song/" + jsonResponse.optInt("songId", 0);
                    // Create the content
                    ShareLinkContent content =
                            new ShareLinkContent.Builder().setContentTitle(getString(R.string.app_name))
                                    .setContentUrl(Uri.parse(url)).build();
                    ShareDialog.show(ActivityManager.getInstance().currentActivity(), content);
                }
                // The service stays alive until the user confirms the success dialog.
                alertDialog = Alert.show(getString(R.string.title_tip), getString(
                        R.string.commit_success), getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (alertDialog != null) {
                            alertDialog.dismiss();
                            alertDialog = null;
                        }

                        UploadService.this.stopSelf();

                        // The success event is posted after the stop request, once the dialog is
                        // closed.
                        EventBus.getDefault().post(new ClientEvent(ClientEvent.B_UPLOAD_SUCCESS, null));
                    }
                });
            }else{
                String msg = getString(R.string.upload_faild) + "(";
                // A negative result code is shown as a network error and any other failure as a
                // server error.
                if ( jsonResponse.result < 0 ) {
                    msg += getString(R.string.net_error);
                } else{
                    msg += getString(R.string.server_error);
                }
                msg += ")";
                alertDialog = Alert.show("", msg, getString(R.string.retry_now),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (alertDialog != null) {
                                    alertDialog.dismiss();
                                    alertDialog = null;
                                }

                                UploadService.this.stopSelf();

                                // The retry event is posted after the stop request, so the retry
                                // can start the service again once isUploading is cleared.
                                EventBus.getDefault().post(new ClientEvent(ClientEvent.B_UPLOAD_RETRY, null));

                            }
                        });
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        LogUtils.d("onDestroy");
        LocationHelper.getInstance().removeLocationListener(mLocationListener);
        super.onDestroy();
    }

    @Override
    public void onProgress(Long progress, Long total) {
        // A finished or empty transfer is shown as 99% rather than 100; this also avoids dividing
        // by zero, e.g. 0 of 0 becomes 99 of 100.
        if ( progress >= total ) {
            progress = 99L;
            total = 100L;
        }
        // Integer percentage, e.g. 512 of 1024 bytes gives 50.
        this.progress = (int)(progress * 100 / total);
        if ( uploadDialog != null ) {
            uploadDialog.setProgress(this.progress);
        }
    }

    /**
     * Read-only view of the upload state for bound clients.
     */
    public class MyBinder extends Binder{

        public int getProgress() {
            return progress;
        }

        public boolean isUploading() {
            return isUploading;
        }
    }


    private BDLocationListener mLocationListener = new BDLocationListener() {

        @Override
        public void onReceiveLocation(BDLocation location) {
            mLocation = location;
            // One fix is enough, so locating stops after the first delivery.
            LocationHelper.getInstance().stopLocate();
        }
    };

     /**
      * Uploader for posts with no file: it sends only the encoded parameters to a fixed address
      * and returns the response text.
      */
     class NoFileUploader implements HttpUploader
    {

        private String uploadUrl;
        private String paramStr;

        public String result = "";

        public NoFileUploader()
        {
        }

        @Override
        public boolean init(String uploadUrl_, String uri_, String fileName_,
                            String params_, OnProgressListener<Long, Long> progressListener)
        {
            // Only the parameter string is kept; the url, file name and progress listener are not
            // used, so this path reports no progress.
            paramStr = params_;
            return true;
        }

        @Override
        public String upload()
        {
            try
            {
                // On any exception the stack trace is printed and the empty result is returned.
                result = HttpUtil.readContentFromPost("http://api.singapp.example/?param=", paramStr);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void cancel()
        {

        }

        @Override
        public boolean isCancel()
        {
            return false;
        }
    };

    /**
     * Background worker that runs one upload through a FutureTask and stores the response in
     * result for onUploadCompletion.
     */
    class UploadThread extends BaseThread
    {
        private String uploadUrl;
        private String uri;
        private String params;
        private long fileSize = 0;
        public  String result = "";

        HttpUploader uploader = null;

        public void init(String uploadUrl_, String uri_, String params_)
        {
            uploadUrl = uploadUrl_;
            uri = uri_;
            params = params_;
            // Seeds result with a code of -1, so if call() throws before upload returns, the
            // completion handler still has a response to parse.
            result = "{\"code\":-1}";
            // The FutureTask runs only once, which is why each upload builds a new UploadThread.
            setRunnable(future);
        }

        Callable<String> callable = new Callable<String>()
        {
            @Override
            public String call() throws Exception
            {
                // The choice of uploader depends only on whether a file path was given.
                if (Util.isEmptyStr(uri))
                    uploader = new NoFileUploader();
                else
                {
                    File file = new File(uri);
                    fileSize = file.length();
                    uploader = new HttpClientUploader();
                }

                uploader.init(uploadUrl, uri, "song", params, new OnProgressListener<Long, Long>(){

                    @Override
                    public void onProgress(Long progress, Long total) {
                        // Progress is measured against the file size read before the upload, not
                        // the total given by the uploader.
                        tiggerProgress(progress.intValue(), (int) fileSize);
                    }
                });
                result = uploader.upload();

                // Cleared after the upload so over() does not cancel a finished uploader.
                uploader = null;
                return result;
            }
        };

        FutureTask<String> future = new FutureTask<String>(callable);

        @Override
        public void over()
        {
            if (future != null)
                future.cancel(true);
            if (uploader != null)
                uploader.cancel();
            super.over();
        }
    }


}

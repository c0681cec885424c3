/*
 * Keeps this app's Google Cloud Messaging registration token and checks whether Google Play
 * services can be used on the device. checkGooglePlayServicesEnabled reports its result to
 * GoogleAnalyticsManager as a screen hit and shows a tip when an update is required.
 * fetchGooglePlayRegId starts GcmRegistrationService from the current activity. The token reaches
 * this class only through setToken, and only sendRegistrationIdToBackend passes it to
 * IMProtoControler. The token is the one piece of state the methods share, held on the single
 * instance that inst() creates lazily.
 */
package com.obtalin.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.http.HttpJsonResponse;
import com.obtalin.R;
import com.obtalin.im.IMProtoControler;
import com.obtalin.service.GcmRegistrationService;
import com.obtalin.util.HttpUtil;
import com.obtalin.util.TipHelper;
import com.obtalin.util.Util;
import com.task.HttpJsonTask;
import com.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

//google cloud manager
public class GcmManager implements HttpJsonTask.HttpResponseHandler {
    public static final String TAG = "GcmManager";
    public static final String API_KEY = "YOUR_GCM_SERVER_API_KEY";
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 4097;

    /**
     * Kept for the life of the process, so every caller reads and writes the same token.
     */
    private static GcmManager instance = null;
    private GoogleCloudMessaging gcm = null;
    /**
     * Starts empty, which sendRegistrationIdToBackend treats as no token and skips.
     */
    private String token = "";

    public static GcmManager inst() {
        if(instance == null) {
            instance = new GcmManager();
        }
        return instance;
    }

    private GcmManager() {
        // The token is still empty when this runs, so this first call sends nothing to the IM
        // service.
        sendRegistrationIdToBackend();
    }

    public boolean checkGooglePlayServicesEnabled() {
        // The activity that ActivityManager reports as current serves as the Context for the
        // availability check.
        Context ctx = ActivityManager.getInstance().currentActivity();
        GoogleApiAvailability gaPI = GoogleApiAvailability.getInstance();
        boolean isInstalled = true;
        // Any code other than SUCCESS makes the method return false, whether or not the user can
        // resolve it.
        int resultCode = gaPI.isGooglePlayServicesAvailable(ctx);

        if(resultCode != ConnectionResult.SUCCESS) {
            isInstalled = false;
            //记录GA
            String version = getResultString(resultCode).toLowerCase().replace("_", " ");
            GoogleAnalyticsManager.getInstance().gaSendViewHit("Google play " + version);

            //提示级别为suggest升级/安装
            if (gaPI.isUserResolvableError(resultCode)) {
                if (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                    TipHelper.showShort(R.string.google_play_service_need_update);
                }

            }
        }else {
            GoogleAnalyticsManager.getInstance().gaSendViewHit("Google play install");
        }

        return isInstalled;
    }

    /**
     * Maps a ConnectionResult code to its constant name. An unlisted code falls to the default, so
     * 99 gives "UNKNOWN_ERROR_CODE(99)", which the caller lowercases to "unknown error code(99)".
     */
    static String getResultString(int resultCode)
    {
        String s = "";
        switch (resultCode)
        {

            case ConnectionResult.SUCCESS:
                s = "SUCCESS";
                break;

            case ConnectionResult.API_UNAVAILABLE:
                s = "API_UNAVAILABLE";
                break;

            case ConnectionResult.CANCELED:
                s = "CANCELED";
                break;

            case ConnectionResult.DEVELOPER_ERROR:
                s = "DEVELOPER_ERROR";
                break;

            case ConnectionResult.INTERNAL_ERROR:
                s = "INTERNAL_ERROR";
                break;

            case ConnectionResult.INTERRUPTED:
                s = "INTERRUPTED";
                break;

            case ConnectionResult.INVALID_ACCOUNT:
                s = "INVALID_ACCOUNT";
                break;

            case ConnectionResult.LICENSE_CHECK_FAILED:
                s = "LICENSE_CHECK_FAILED";
                break;

            case ConnectionResult.NETWORK_ERROR:
                s = "NETWORK_ERROR";
                break;

            case ConnectionResult.RESOLUTION_REQUIRED:
                s = "RESOLUTION_REQUIRED";
                break;

            case ConnectionResult.SERVICE_DISABLED:
                s = "SERVICE_DISABLED";
                break;

            case ConnectionResult.SERVICE_INVALID:
                s = "SERVICE_INVALID";
                break;

            case ConnectionResult.SERVICE_MISSING:
                s = "SERVICE_MISSING";
                break;

            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                s = "SERVICE_VERSION_UPDATE_REQUIRED";
                break;

            case ConnectionResult.SIGN_IN_FAILED:
                s = "SIGN_IN_FAILED";
                break;

            case ConnectionResult.SIGN_IN_REQUIRED:
                s = "SIGN_IN_REQUIRED";
                break;

            case ConnectionResult.TIMEOUT:
                s = "TIMEOUT";
                break;
            case ConnectionResult.SERVICE_UPDATING:
                s = "SERVICE_UPDATING";
                break;
            case ConnectionResult.SERVICE_MISSING_PERMISSION:
                s = "SERVICE_MISSING_PERMISSION";
                break;

            default:
                s = "UNKNOWN_ERROR_CODE("+resultCode+")";
        }
        return s;
    }

    public void fetchGooglePlayRegId() {
        // Needs a current activity, because the activity both builds the Intent and starts the
        // service.
        Activity act = ActivityManager.getInstance().currentActivity();

        Intent intent = new Intent(act, GcmRegistrationService.class);
        act.startService(intent);
    }


    // 为了测试单个Google Play Service实例的发送
    public void testPostToGCMServer() {


        HttpURLConnection conn = null;
        try {
            // Builds the body {"to":"/topics/global","data":{"message":"gcm test
            // msg"},"registration_ids":...}, where the last field is a string holding the current
            // token wrapped in brackets and quotes.
            JSONObject jGcmData = new JSONObject();
            JSONObject jData = new JSONObject();
            jData.put("message", "gcm test msg");

            jGcmData.put("to", "/topics/global");
            jGcmData.put("data", jData);
            jGcmData.put("registration_ids", "[\""+token+"\"]");

            URL url = new URL("https://android.googleapis.com/gcm/send");
            conn = (HttpURLConnection) url.openConnection();

            conn.setRequestProperty("Authorization", "key=" + API_KEY);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestMethod("POST");
            // Must be set before getOutputStream so that the connection accepts a request body.
            conn.setDoOutput(true);

            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(jGcmData.toString().getBytes());
            outputStream.close();

            // Reading the reply completes the request; the response text is then logged.
            InputStream inputStream = conn.getInputStream();
            String resp = HttpUtil.is2str(inputStream);
            inputStream.close();
            LogUtils.println(resp);
            LogUtils.println("Check your device/emulator for notification or logcat for " +
                    "confirmation of the receipt of the GCM message.");
        } catch (IOException e) {
            // getInputStream also throws an IOException on an HTTP error status, which is why the
            // hint mentions both the key and the token.
            LogUtils.println("Unable to send GCM message.");
            LogUtils.println(
                    "Please ensure that API_KEY has been replaced by the server "
                            + "API key, and that the device's registration token is correct (if specified).");
            e.printStackTrace();
        } catch (JSONException je) {
            je.printStackTrace();
        } finally {
            // Runs on success and on both kinds of failure, so the connection is released in every
            // case.
            if (conn != null) {
                conn.disconnect();
            }
        }



    }

    // 发送token到IM服务
    public void sendRegistrationIdToBackend() {
        // An empty token is never forwarded. Call this after setToken so that a new token reaches
        // the IM service.
        if(!Util.isEmptyStr(token)) {
            IMProtoControler.getInstance().setDeviceToken(token);
        }
    }


    @Override
    public void onHttpTaskResponse(int taskName, int retCode, JSONObject jsonData) {
        // Handles only task id 4001 and wraps the reply in HttpJsonResponse to test whether it
        // succeeded.
        if(4001 == taskName) {
            HttpJsonResponse resp = new HttpJsonResponse(jsonData);
            if(resp.isSuccess()) {
            }
        }
    }

    public String getToken() {
        return token;
    }

    /**
     * Only stores the token and does not forward it; sendRegistrationIdToBackend must be called
     * afterwards.
     */
    public void setToken(String token) {
        this.token = token;

    }
}

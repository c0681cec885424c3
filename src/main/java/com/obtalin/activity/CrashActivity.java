/*
 * Shows the app's version name and the last 500 lines of the device log, read by running logcat on
 * an AsyncTask. readLog shows a non-cancelable progress dialog, starts LogTask and posts a
 * 3-second timeout on the title view. If the task has not finished by then, the timeout dismisses
 * the dialog and cancels the task. On success onPostExecute puts the text into tv_about and
 * dismisses the dialog; on cancellation onCancelled destroys the logcat process instead.
 */
package com.obtalin.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.obtalin.R;
import com.obtalin.util.IoUtils;
import com.utils.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class CrashActivity extends BaseActivity {

    /**
     * This field is shared with the timeout runnable and is nulled once the dialog is dismissed.
     * LogTask keeps its own reference to the same dialog.
     */
    ProgressDialog progress = null;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_crash);

        findTextViewById(R.id.action_title).setText(R.string.crash_info);
        findTextViewById(R.id.tv_version).setText(getString(R.string.version, getVersionName()));

        readLog();
    }

    public void readLog() {
        progress = new ProgressDialog(this);
        progress.setMessage("getting log...");
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.show();
        final AsyncTask task = new LogTask(this, progress).execute();

        findTextViewById(R.id.action_title).postDelayed(new Runnable() {
            @Override
            public void run() {
                // A FINISHED status means onPostExecute has already run and dismissed the dialog,
                // so the timeout does nothing.
                if (task.getStatus() != AsyncTask.Status.FINISHED) {
                    if (progress != null) {
                        progress.dismiss();
                    }
                    progress = null;
                    // cancel(true) interrupts the background thread, and onCancelled then runs on
                    // the UI thread in place of onPostExecute.
                    task.cancel(true);
                }
            }
        }, 3000);
    }

    private String getVersionName() {
        // This value is returned when the package lookup throws.
        String versionName = "V1.0";
        try {
            // 获取packagemanager的实例
            PackageManager packageManager = getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(
                    getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (Exception e) {
        }
        return versionName;
    }

    class LogTask extends AsyncTask<Void, Void, Void> {

        Activity activity;
        ProgressDialog progress;
        String logText;
        Process process;

        LogTask(Activity activity, ProgressDialog progress) {
            this.activity = activity;
            this.progress = progress;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                LogUtils.e("crash", "doInBackground begin");
                // -d dumps the buffer and exits, -t 500 limits output to the last 500 lines, and
                // -v threadtime prints the date, time, process and thread ids.
                process = Runtime.getRuntime().exec(
                        new String[]{"logcat", "-d", "-t", "500", "-v",
                                "threadtime"});
                // The whole output is read before the process is destroyed, because destroying it
                // first would cut the stream short.
                logText = readFromLogcat(process.getInputStream());
                process.destroy();

                LogUtils.e("crash", "doInBackground end:" + logText);

            } catch (Exception e) {
                e.printStackTrace();
                // Toast must run on the main thread, so the error text is posted there; logText
                // stays null, and onPostExecute still runs.
                final String message = e.toString();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, message, Toast.LENGTH_LONG)
                                .show();
                    }
                });
            }
            return null;
        }

        /**
         * Reads the stream in 1024-character chunks until read returns -1, appending each chunk.
         * On an IOException it returns whatever text it has gathered so far.
         */
        public String readFromLogcat(InputStream is) {
            // 将InputStream转换为InputStreamReader
            InputStreamReader streamReader = null;
            try {
                streamReader = new InputStreamReader(is, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // 将输入流转换成字符串
            BufferedReader bufferedReader = new BufferedReader(streamReader);
            int count = 0;
            String result = "";
            do {
                try {
                    char[] buff = new char[1024];
                    count = bufferedReader.read(buff, 0, 1024);
                    if (count > 0)
                        result += new String(buff, 0, count);
                } catch (IOException e) {
                    e.printStackTrace();
                    return result;
                }
            } while (count > 0);

            IoUtils.closeQuietly(bufferedReader);
            return result;
        }

        @Override
        protected void onCancelled() {
            LogUtils.e("crash", "onCancelled");

            // Kills the logcat child process started in doInBackground.
            process.destroy();
        }

        @Override
        protected void onPostExecute(Void result) {
            LogUtils.e("crash", "onPostExecute");
            // onPostExecute runs on the UI thread, so it can write the log text into the view
            // directly.
            findTextViewById(R.id.tv_about).setText(logText);

            // This is the task's own reference to the dialog, which is separate from the activity
            // field that the timeout clears.
            if (progress != null) {
                progress.dismiss();
            }
            progress = null;
            LogUtils.e("crash", "onPostExecute over");

        }
    }
}

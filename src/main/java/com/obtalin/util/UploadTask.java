/*
 * start runs the task on a new thread, and run builds a multipart body of the form fields and the
 * file and posts it with its own HTTP client. It reports through a main-looper handler: onStart
 * first, then any onProgress, then onSuccess or onFailure. The client's connection manager is shut
 * down on every path.
 */
package com.obtalin.util;

import android.os.Handler;
import android.os.Looper;

import com.http.FileBodyWithProgress;
import com.obtalin.template.OnProgressListener;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Uploads one file with form fields as a multipart POST on its own thread. The listener hears of
 * it on the main thread, with the file's name as code; success needs HTTP 200 and API code 0.
 */
public class UploadTask implements Runnable {
    public interface UploadListener {
        void onStart(String code);

        void onProgress(String code, long progress, long totalLength);

        void onSuccess(String code, String result);

        void onFailure(String code, int httpCode, Exception e);
    }

    /**
     * Made on the constructing thread but bound to the main looper, so each listener call runs on
     * the UI thread in posting order.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String url;
    private final String fileField;
    private final File file;
    private final Map<String, String> form;
    private final UploadListener listener;
    private final String code;

    public UploadTask(String url, String fileField, File file, Map<String, String> form, UploadListener listener) {
        this.url = url;
        this.fileField = fileField;
        this.file = file;
        this.form = form;
        this.listener = listener;
        // Callers tell concurrent uploads apart by this file name.
        this.code = file.getName();
    }

    /**
     * Each call starts another thread, and so another upload with its own callbacks.
     */
    public void start() {
        new Thread(this, "UploadTask").start();
    }

    @Override
    public void run() {
        post(new Runnable() {
            public void run() {
                listener.onStart(code);
            }
        });
        // Stays 0 if the request fails before a response arrives, and onFailure then gets it as
        // httpCode.
        int status = 0;
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            for (Map.Entry<String, String> field : form.entrySet()) {
                entity.addPart(field.getKey(), new StringBody(field.getValue(), Charset.forName("UTF-8")));
            }
            // Read once up front; the second value the body passes to onProgress is not used.
            final long total = file.length();
            entity.addPart(fileField, new FileBodyWithProgress(file, new OnProgressListener<Long, Long>() {
                @Override
                public void onProgress(final Long current, Long ignored) {
                    post(new Runnable() {
                        public void run() {
                            listener.onProgress(code, current, total);
                        }
                    });
                }
            }));
            HttpPost request = new HttpPost(url);
            request.setEntity(entity);
            HttpResponse response = client.execute(request);
            status = response.getStatusLine().getStatusCode();
            final String result = EntityUtils.toString(response.getEntity());
            // Example: status 200 with body {"code":3}, or with no code key (read as -1), fails
            // with a null exception; a body that isn't JSON throws and fails with status 200.
            if (status == 200 && new JSONObject(result).optInt("code", -1) == 0) {
                post(new Runnable() {
                    public void run() {
                        listener.onSuccess(code, result);
                    }
                });
                // Skips fail, but finally still shuts the client down.
                return;
            }
            fail(status, null);
        } catch (Exception e) {
            fail(status, e);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * A null e means a response came but wasn't a success.
     */
    private void fail(final int status, final Exception e) {
        post(new Runnable() {
            public void run() {
                listener.onFailure(code, status, e);
            }
        });
    }

    private void post(Runnable r) {
        handler.post(r);
    }
}

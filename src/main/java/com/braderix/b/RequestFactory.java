package com.braderix.b;

import com.http.HttpJsonResponse;
import com.obtalin.task.TaskConst;
import com.obtalin.url.URLParam;
import com.task.HttpJsonTask;
import com.task.TaskManager;

import org.json.JSONObject;

/**
 * A request to the API server that a screen builds, fills with parameters and hands over to be
 * sent. Subclasses say which command and parameters go out; the listener hears how it ended.
 */
public abstract class RequestFactory implements HttpJsonTask.HttpResponseHandler {
    protected String[] params;
    private RequestListener listener;

    public static RequestFactory create(Class<? extends RequestFactory> type) {
        try {
            return type.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException(type.getName(), e);
        }
    }

    public void setParams(String[] params) {
        this.params = params;
    }

    public void setListener(RequestListener listener) {
        this.listener = listener;
    }

    /** The command and parameters of the request. */
    protected abstract URLParam buildParam();

    /** Sends the request; the answer comes back on the main thread. */
    public void send() {
        HttpJsonTask task = new HttpJsonTask(TaskConst.HTTP_LOGIN_RC, buildParam().outputBase64Encode(false, true));
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    @Override
    public void onHttpTaskResponse(int taskid, int retCode, JSONObject data) {
        HttpJsonResponse response = new HttpJsonResponse(data);
        if (listener != null) {
            if (response.isSuccess()) {
                listener.onSuccess(this);
            } else {
                listener.onFailed(this, response.result, response.message);
            }
            listener.onFinish(this);
        }
    }

    public interface RequestListener {
        void onSuccess(RequestFactory request);

        void onFailed(RequestFactory request, int errorCode, String message);

        void onFinish(RequestFactory request);
    }
}

/*
 * Runs one HTTP request on a task thread and delivers the JSON result to a callback the caller
 * supplies. doTask, invoked through Task.run, sends _param to _strUrl with _method, stores the
 * body and status in _data and _retCode, fires the callback, then reports timing or a failure to
 * GoogleAnalyticsManager. A HttpResponseHandler is called on the main thread through MyHandle,
 * while a HttpThreadResponseHandler is called directly on the request thread. Both routes check a
 * weak reference to a host object and skip the callback once it is gone, and cancelTask clears
 * every handler.
 */
package com.task;

import android.os.Handler;
import android.os.Message;

import com.http.HttpJsonClient;
import com.obtalin.AppApplication;
import com.obtalin.manager.GoogleAnalyticsManager;
import com.obtalin.util.HttpUtil;
import com.utils.LogUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class HttpJsonTask extends Task {

    protected HttpJsonClient _httpJsonClient = new HttpJsonClient();
    protected String _strUrl = null;
    protected String _method = null;
    protected JSONObject _data;
    protected int _retCode;
    protected HttpResponseHandler _handler;

    protected MyHandle _EventHandler;
    protected WeakReference<Object> _handlerLife;//回调接口弱引用（用于线程中的回调）
    protected HttpThreadResponseHandler _handlerThread;//异步任务回调接口（主线程和线程切换时回调）
    protected String _param;
    protected Object tag;// 一次请求可能用到多个同一类型的任务类,有可能需要用到一个标签来区分数据

    public static final String TAG = "HttpJsonTask";

    /**
     * 提供该接口,为了可以用一个同一类型的任务,来区分数据
     * @param tag
     */
    public void setTag(Object tag) {
		this.tag = tag;
	}
	
	public Object getTag() {
		return tag;
	}

	public static interface HttpResponseHandler {

        public void onHttpTaskResponse(int taskid, int retCode, JSONObject data);
    }

    public static interface HttpThreadResponseHandler {

        public void onThreadHttpTaskResponse(int taskid, int retCode, JSONObject data);
    }

    /**
     * 构造函数
     */
    public HttpJsonTask() {
        super();
    }

    /**
     * 构造函数
     *
     * @param taskName 任务名称
     */
    public HttpJsonTask(int taskName, String param) {
        // taskName must be positive, because Task(int) throws otherwise.
        super(taskName);
        _strUrl = "http://api.karaoke.example/?param=";
        this.setMethod("POST");
        this.setParam(param);
    }

    public String getParam() {
        return _param;
    }

    public void setParam(String param) {
        this._param = param;
    }

    public String getMethod() {
        return _method;
    }

    public void setMethod(String _method) {
        this._method = _method;
    }

    /**
     * 构造函数
     *
     * @param taskName 任务名称
     */
    public HttpJsonTask(int taskName, String strUrl, String method, String param) {
        super(taskName);
        _strUrl = strUrl;
        this.setMethod(method);
        this.setParam(param);
    }

    /**
     * 设置回调处理函数
     *
     * @param h 回调接口
     */
    public void setHandler(HttpThreadResponseHandler h) {
        setHandler(h, h);
    }

    public void setHandler(HttpThreadResponseHandler h, Object hostInstance) {
        _handlerThread = h;
        // The host is held only weakly; once it has been collected, fireCallback and MyHandle skip
        // the callback.
        _handlerLife = new WeakReference<>(hostInstance);
    }

    /**
     * 设置回调处理函数
     *
     * @param h 回调接口
     */
    public void setHandler(HttpResponseHandler h) {
        setHandler(h, h);
    }

    public void setHandler(HttpResponseHandler h, Object hostInstance) {
        // A new main-looper handler is created here, and its presence selects the main-thread
        // route in fireCallback; the thread-handler setter does not clear it, so if both setters
        // are used this route wins.
        _EventHandler = new MyHandle();
        _handler = h;
        _handlerLife = new WeakReference<>(hostInstance);
    }

    public void loadUrl(String strUrl) {
        _strUrl = strUrl;
        // Switches to a GET of strUrl; _param is still passed to rqJsonData and used in the
        // analytics key.
        this.setMethod("GET");
    }

    /*
     * 中止任务
     */
    @Override
    public void cancelTask() {
        super.cancelTask();
        _handler = null;
        _EventHandler = null;
        _handlerLife = null;
        _handlerThread = null;
        // The handlers are nulled before the client is cancelled, so a response arriving
        // afterwards finds no callback.
        _httpJsonClient.cancel();
    }

    /*
     * 执行任务
     */
    @Override
    protected void doTask() {
        if (!isCancel()) {
            // 联网请求记录
            String timingKey = _strUrl + _param + String.valueOf(System.currentTimeMillis());
            // Appending the current time gives repeated identical requests distinct timing keys.
            GoogleAnalyticsManager.timingBegin(timingKey);

            _data = _httpJsonClient.rqJsonData(_strUrl, _method, _param);
            _retCode = _httpJsonClient.getRetCode();
            LogUtils.d(TAG, "doTask:%s,ret:%d" + isCancel(), new Object[]{_strUrl, _retCode});
            // The callback fires before analytics is recorded, so the caller gets the response
            // without waiting on the reporting.
            fireCallback();

            String api = HttpUtil.getValueFromBase64ParamStr(_param, "cmd");// 键名根据具体的参数而定
            // The API name comes from the "cmd" key of the param string; when that key is absent
            // the event is tagged "unkown".
            if (api == null)
                api = "unkown";

            // Only status 200 counts as success; any other code is sent as a failure event that
            // carries the code as its value.
            if (_retCode == 200)// 把联网请求时间记录上传至GA服务器
            {
                GoogleAnalyticsManager.timingEndHttpRequest(timingKey, api);
            } else
            // 把联网请求失败记录上传至GA服务器
            {
                GoogleAnalyticsManager.getInstance().gaSendEvent("網絡請求", "網絡失敗", api, _retCode);
            }
        }
    }

    /**
     * 执行回调处理函数
     */
    protected void fireCallback() {
        if (!isCancel()) {
            // 程序前台运行在UI线程回调
            if (_EventHandler != null) {
                if (_handler != null) {
                    // The message carries the task itself along with its name and status; _data is
                    // read from the task when the message is handled on the main thread.
                    Message msg = new Message();
                    msg.obj = this;
                    msg.arg1 = this.getTaskName();
                    msg.arg2 = _retCode;
                    _EventHandler.sendMessage(msg);
                }
            }
            // 后台直接在网络线程回调
            else if (_handlerThread != null) {
                // Runs synchronously on the thread executing doTask.
                if (_handlerLife != null && _handlerLife.get() != null) {
                    _handlerThread.onThreadHttpTaskResponse(getTaskName(), _retCode, _data);
                }
            }
        }
    }

    class MyHandle extends Handler {

        MyHandle() {
            super(AppApplication.getContext().getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            HttpJsonTask task = (HttpJsonTask) msg.obj;
            // _handlerLife is read when the message is delivered, so a cancel between posting and
            // delivery leads to the log branch instead of a callback.
            if (_handlerLife != null && _handlerLife.get() != null) {
                task._handler.onHttpTaskResponse(msg.arg1, msg.arg2, task._data);
            } else {
                // 回调方可能已被销毁，此时不再回调
                LogUtils.e(TAG, "onHttpTaskResponse,not found callback,maybe callback is dead!");
            }
        }
    }

    /**
     * Unlike cancelTask, this cancels only the HTTP client: state and handlers stay, so
     * fireCallback can still report the aborted request's result.
     */
    public void abort() {
        _httpJsonClient.cancel();
    }


}

/*
 * Wraps an HttpJsonTask so each response is forwarded with a page number to an optional page-aware
 * listener.
 */
package com.obtalin.task;

import com.task.HttpJsonTask;

import org.json.JSONObject;

public class PageHttpJsonTask extends HttpJsonTask implements HttpJsonTask.HttpThreadResponseHandler {
    private int page;
    private PageHttpThreadResponseHandler mHandler;

    public void setPageHttpThreadResponseHandler(final PageHttpThreadResponseHandler handler) {
        this.mHandler = handler;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public interface PageHttpThreadResponseHandler {
        void onPageThreadHttpTaskResponse(int page, int taskName, int ret, JSONObject jobj);
    }

    /**
     * The task registers itself as its own response handler, so calling setHandler later would
     * stop the page forwarding.
     */
    private void init(final int page) {
        setHandler(this);
        this.page = page;
    }

    public PageHttpJsonTask(final int page) {
        init(page);
    }

    public PageHttpJsonTask(int taskName, String jsonString, final int page) {
        super(taskName, jsonString);
        init(page);
    }

    public PageHttpJsonTask(int taskName, String cmd, String method, String jsonString, final int page) {
        super(taskName, cmd, method, jsonString);
        init(page);
    }

    /**
     * The page is read when the response arrives, so a setPage call made before then changes the
     * page that is reported; with no page listener set, the response is dropped.
     */
    @Override
    public void onThreadHttpTaskResponse(int taskName, int ret, JSONObject jobj) {
        if (mHandler != null) {
            mHandler.onPageThreadHttpTaskResponse(this.page,taskName, ret, jobj);
        }
    }

}

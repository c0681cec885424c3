package com.obtalin.model.loader;

import com.http.HttpJsonResponse;
import com.obtalin.component.ultraptr.mvc.IAsyncDataSource;
import com.obtalin.component.ultraptr.mvc.RequestHandle;
import com.obtalin.component.ultraptr.mvc.ResponseSender;
import com.task.HttpJsonTask;
import com.task.TaskManager;

import org.json.JSONObject;

import java.util.List;

/**
 * Pages of a list that one API command returns. Subclasses build the request parameters of a
 * page (buildUrl) and turn the answer into items (parseData). Pages count from 0; an empty page
 * ends the list, and a single-page source ends after its first page.
 */
public abstract class CmdDataLoader<T> implements IAsyncDataSource<List<T>> {
    /** The address the request parameters are posted to. */
    protected final String baseUrl;
    /** The command whose pages are loaded. */
    protected final String url;
    private final boolean singlePage;
    private int nextPage;
    private boolean hasMore = true;
    private boolean loadingRefresh;

    public CmdDataLoader(String baseUrl, String cmd, boolean singlePage) {
        this.baseUrl = baseUrl;
        this.url = cmd;
        this.singlePage = singlePage;
    }

    /** Returns the encoded request parameters of the given page. */
    public abstract String buildUrl(int page);

    public abstract List<T> parseData(boolean refresh, JSONObject json);

    @Override
    public RequestHandle refresh(ResponseSender<List<T>> sender) throws Exception {
        nextPage = 0;
        loadingRefresh = true;
        return load(sender);
    }

    @Override
    public RequestHandle loadMore(ResponseSender<List<T>> sender) throws Exception {
        loadingRefresh = false;
        return load(sender);
    }

    @Override
    public boolean hasMore() {
        return hasMore;
    }

    /** Requests the next page and answers through the sender on the main thread. */
    public RequestHandle load(final ResponseSender<List<T>> sender) throws Exception {
        final boolean refresh = loadingRefresh;
        final HttpJsonTask task = new HttpJsonTask(4640, baseUrl, "POST", buildUrl(nextPage));
        task.setHandler(new HttpJsonTask.HttpResponseHandler() {
            @Override
            public void onHttpTaskResponse(int taskid, int retCode, JSONObject data) {
                HttpJsonResponse response = new HttpJsonResponse(data);
                if (data == null || !response.isSuccess()) {
                    sender.sendError(new Exception(response.message));
                    return;
                }
                List<T> list = parseData(refresh, data);
                nextPage++;
                hasMore = !singlePage && list != null && !list.isEmpty();
                sender.sendData(list);
            }
        });
        TaskManager.getInstance().addTask(task);
        return new RequestHandle() {
            @Override
            public void cancel() {
                task.cancelTask();
            }
        };
    }
}

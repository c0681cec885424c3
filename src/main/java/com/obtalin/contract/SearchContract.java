/*
 * SearchView and Presenter describe the user search screen, and PresenterImpl runs it. search
 * stores the keyword and restarts at page 0, while retry and loadMore reload the current page;
 * each load cancels the previous request before sending. A successful reply puts an exact id
 * match, if any, ahead of the nickname matches, replaces or extends the rows, and advances the
 * page. The presenter also hears follow results over EventBus until destroy, which unregisters it,
 * cancels the request and drops the view.
 */
package com.obtalin.contract;

import android.content.ContentValues;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.http.HttpJsonResponse;
import com.obtalin.R;
import com.obtalin.adapter.SearchUserAdapter;
import com.obtalin.component.pulltorefresh.PullToRefreshBase;
import com.obtalin.component.ultraptr.mvc.NetworkUtils;
import com.obtalin.event.ClientEvent;
import com.obtalin.im.model.InviteInfo;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.task.TaskConst;
import com.obtalin.url.URLParam;
import com.obtalin.util.TipHelper;
import com.task.HttpJsonTask;
import com.task.TaskManager;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The user search screen and the presenter that searches users by nickname or id.
 */
public class SearchContract {
    public interface SearchView {
        void setPresenter(Presenter presenter);

        void showLoading();

        void showEmptyView();

        void showFailureView();

        void showNetError();

        void setAdapter(RecyclerView.Adapter adapter);

        void setRefreshMode(PullToRefreshBase.Mode mode);

        void stopRefresh();
    }

    public interface Presenter {
        void search(String keyword);

        void retry();

        void loadMore();

        void destroy();
    }

    /**
     * Loads the users page by page (PAGE_SIZE a page; a shorter page is the last) and shows them
     * with the rows of the main user search, follow button included. The screen's state methods
     * are called as the screen wires them: showEmptyView shows the list (LoadingLayout content),
     * showNetError the no-result tip, showFailureView the failure tip with its retry button.
     */
    public static class PresenterImpl implements Presenter, HttpJsonTask.HttpResponseHandler {
        private static final int PAGE_SIZE = 20;
        private final Context context;
        /**
         * Set to null by destroy; the reply handler checks it before touching the screen.
         */
        private SearchView view;
        /** Binds the rows; the list shows them through listAdapter. */
        private final SearchUserAdapter rows = new SearchUserAdapter(new ArrayList<InviteInfo>());
        /**
         * Adapts the list-style rows to a RecyclerView: each holder wraps a row built by
         * rows.getView, and that row is refilled in place for every position bound to it.
         */
        private final RecyclerView.Adapter<RecyclerView.ViewHolder> listAdapter;
        /**
         * Null until the first search, and load does nothing while it is.
         */
        private String keyword;
        /**
         * Next page to request: 0 means a fresh search, and it grows by one after each successful
         * reply.
         */
        private int page;
        private HttpJsonTask task;

        public PresenterImpl(Context context, SearchView view) {
            this.context = context;
            this.view = view;
            view.setPresenter(this);
            listAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    // Position 0 with no convert view only builds a fresh row; its content is
                    // filled in by onBindViewHolder.
                    View row = rows.getView(0, null, parent);
                    return new RecyclerView.ViewHolder(row) {
                    };
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    // Passing the holder's view as the convert view lets the row adapter refill
                    // that view instead of building a new one.
                    rows.getView(position, holder.itemView, (ViewGroup) holder.itemView.getParent());
                }

                @Override
                public int getItemCount() {
                    return rows.getCount();
                }
            };
            view.setAdapter(listAdapter);
            // Registered here and unregistered only in destroy, so destroy must be called to stop
            // event delivery.
            EventBus.getDefault().register(this);
        }

        @Override
        public void search(String keyword) {
            this.keyword = keyword;
            page = 0;
            load();
        }

        @Override
        public void retry() {
            // page is not reset, so retry repeats the page that failed, or page 0 when the first
            // search failed.
            load();
        }

        @Override
        public void loadMore() {
            load();
        }

        private void load() {
            if (keyword == null) {
                return;
            }
            // Without a network no request is sent, and the failure view is shown for any page.
            if (!NetworkUtils.hasNetwork(context)) {
                view.stopRefresh();
                view.showFailureView();
                return;
            }
            // Cancels the pending request before the new one replaces it in task.
            if (task != null) {
                task.cancelTask();
            }
            // Only the first page shows the loading state; further pages keep the current rows on
            // screen.
            if (page == 0) {
                view.showLoading();
            }
            // getPageString builds the paged user.searchUser request for this page and PAGE_SIZE,
            // and the keyword is added to it as string.
            URLParam urlParam = SongDataMgr.getInstance().getPageString(page, PAGE_SIZE, "user.searchUser");
            urlParam.addParam("string", keyword);
            task = new HttpJsonTask(TaskConst.SEARCH_USER, urlParam.outputBase64Encode(true, true));
            task.setHandler(this);
            TaskManager.getInstance().addTask(task);
        }

        @Override
        public void onHttpTaskResponse(int taskid, int retCode, JSONObject json) {
            task = null;
            // A reply after destroy is dropped.
            if (view == null) {
                return;
            }
            view.stopRefresh();
            if (!new HttpJsonResponse(json).isSuccess()) {
                // A failed further page leaves the loaded rows shown, and page stays, so the next
                // loadMore asks for that page again.
                if (page == 0) {
                    view.showFailureView();
                }
                return;
            }
            List<InviteInfo> found = new ArrayList<>();
            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                JSONObject idMatch = data.optJSONObject("idList");
                // An id match counts only with a positive uid; it is flagged isUid and listed
                // first.
                if (idMatch != null && idMatch.optInt("uid") > 0) {
                    InviteInfo info = new InviteInfo(idMatch);
                    info.isUid = true;
                    found.add(info);
                }
                JSONArray nickList = data.optJSONArray("nickList");
                for (int i = 0; nickList != null && i < nickList.length(); i++) {
                    found.add(new InviteInfo(nickList.optJSONObject(i)));
                }
            }
            rows.setKeyWords(keyword);
            if (page == 0) {
                rows.setData(found);
            } else {
                rows.addAll(found);
            }
            // Advances only after success, e.g. a first search that succeeds sets page to 1, so
            // loadMore asks for page 1 next.
            page++;
            // e.g. 20 results keep pulling for more enabled and 7 disable it; an id match counts
            // toward the size, so 19 nickname matches plus one id match also allow another page.
            view.setRefreshMode(found.size() < PAGE_SIZE ? PullToRefreshBase.Mode.DISABLED : PullToRefreshBase.Mode.PULL_FROM_END);
            // Counted over all loaded rows, so an empty further page still shows the list.
            if (rows.getCount() == 0) {
                view.showNetError();
            } else {
                view.showEmptyView();
            }
            listAdapter.notifyDataSetChanged();
        }

        /** B_ADD_FOCUS_OVER: a follow came back; the row of that user turns to followed. */
        public void onEventMainThread(ClientEvent event) {
            if (event.type == ClientEvent.B_ADD_FOCUS_OVER) {
                ContentValues values = (ContentValues) event.data;
                // The rows are redrawn and the tip shown only when addFocus returns true for that
                // uid.
                if (values.getAsBoolean("focus") && rows.addFocus(values.getAsInteger("uid"))) {
                    listAdapter.notifyDataSetChanged();
                    TipHelper.showShort(R.string.focus_success, Gravity.CENTER);
                }
            }
        }

        @Override
        public void destroy() {
            // Unregistered first, so no follow event reaches the presenter while it is being torn
            // down.
            EventBus.getDefault().unregister(this);
            if (task != null) {
                task.cancelTask();
                task = null;
            }
            view = null;
        }
    }
}

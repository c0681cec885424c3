/*
 * Defines the material list of the short-video maker: FodderView shows loading, content or error
 * and holds the RecyclerView, and FodderPresenter both serves as its adapter and pages in the
 * user's short audio clips of one type. loadData attaches the adapter and shows loading before the
 * first request; refreshData asks for page 0, whose reply replaces the list, and loadMoreData for
 * the page after the last one loaded, whose reply appends. Each reply ends the pull, sets whether
 * more can be pulled and shows content or error.
 */
package com.obtalin.contract;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.http.Response;
import com.obtalin.component.pulltorefresh.PullToRefreshBase;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.url.URLParam;
import com.obtalin.videoclips.model.ShortAudioInfo;
import com.task.HttpJsonTask;
import com.task.TaskManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The material list of the short-video maker: a view that shows the list state, and a presenter
 * that pages the materials of one type (the user's short audio clips of that type) into it.
 */
public class FodderContract {
    public interface FodderView {
        RecyclerView getRecyclerView();

        void showLoading();

        void showContent();

        void showError();

        void setAdapter(RecyclerView.Adapter adapter);

        void setMode(PullToRefreshBase.Mode mode);

        void setPresenter(FodderPresenterContract presenter);

        void stopRefresh();
    }

    public interface FodderPresenterContract {
        void loadData();

        void refreshData();

        void loadMoreData();

        void release();
    }

    public static class FodderPresenter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FodderPresenterContract, HttpJsonTask.HttpResponseHandler {
        /**
         * Task ids are this base plus the type, so presenters of different types do not remove
         * each other's tasks.
         */
        private static final int TASK_FODDER = 4311;
        private static final int PAGE_SIZE = 20;
        private final Activity activity;
        private FodderView view;
        private final int type;
        private final List<ShortAudioInfo> items = new ArrayList<>();
        /**
         * page is the last page loaded; requestedPage is the one in flight, adopted only when its
         * reply succeeds, so a failed load-more asks for the same page again.
         */
        private int page;
        private int requestedPage;

        public FodderPresenter(Activity activity, FodderView view, int type) {
            this.activity = activity;
            this.view = view;
            this.type = type;
            view.setPresenter(this);
        }

        @Override
        public void loadData() {
            view.setAdapter(this);
            view.showLoading();
            refreshData();
        }

        @Override
        public void refreshData() {
            request(0);
        }

        @Override
        public void loadMoreData() {
            request(page + 1);
        }

        private void request(int page) {
            URLParam param = new URLParam("song._userShortAudio");
            param.addParam("uid", UserInfoManager.getInstance().getMyUid());
            param.addParam("type", type);
            param.addParam("page", page);
            param.addParam("qty", PAGE_SIZE);
            requestedPage = page;
            // Removes any earlier task with the same id from the task manager before adding the
            // new one.
            TaskManager.getInstance().delTask(TASK_FODDER + type);
            HttpJsonTask task = new HttpJsonTask(TASK_FODDER + type, param.outputBase64Encode(true, true));
            task.setHandler(this);
            TaskManager.getInstance().addTask(task);
        }

        @Override
        public void onHttpTaskResponse(int taskid, int retCode, JSONObject data) {
            if (view == null) {
                return;
            }
            // The pull is ended on every reply, failed or not.
            view.stopRefresh();
            Response response = new Response(data);
            JSONObject list = response.getJSONFromData();
            if (!response.isSuccess() || list == null) {
                // A failure with clips already shown keeps them; only an empty list turns to the
                // error view.
                if (items.isEmpty()) {
                    view.showError();
                }
                return;
            }
            JSONArray array = list.optJSONArray("shortAudioList");
            int size = array == null ? 0 : array.length();
            page = requestedPage;
            if (page == 0) {
                items.clear();
            }
            for (int i = 0; i < size; i++) {
                ShortAudioInfo info = new ShortAudioInfo();
                info.toObject(array.optJSONObject(i));
                items.add(info);
            }
            notifyDataSetChanged();
            // A full page of 20 means more may follow, so pulling up stays on; e.g. a page of 12
            // clips turns it off.
            view.setMode(size >= PAGE_SIZE ? PullToRefreshBase.Mode.PULL_FROM_END : PullToRefreshBase.Mode.DISABLED);
            // An empty first page shows the error view, since the list has nothing to show.
            if (items.isEmpty()) {
                view.showError();
            } else {
                view.showContent();
            }
        }

        @Override
        public void release() {
            TaskManager.getInstance().delTask(TASK_FODDER + type);
            // With view null, a reply that still arrives is ignored.
            view = null;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View item = LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_2, parent, false);
            return new RecyclerView.ViewHolder(item) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ShortAudioInfo info = items.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(info.songName);
            ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(info.singerNick);
            // Selection is kept in the clip object, so it survives rebinding and scrolling.
            holder.itemView.setSelected(info.isSelected);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    info.isSelected = !info.isSelected;
                    // Redraws every row after a tap toggles one clip's selection.
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}

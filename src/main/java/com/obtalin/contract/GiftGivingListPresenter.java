/*
 * Fills the gift givers list of one song: the first page comes in through the constructor, start
 * asks for the song's details, and each loadMore asks for the next page with the size of that
 * first page. Replies arrive in onHttpTaskResponse, which tells the two tasks apart by id; the
 * song reply fills the header, the people reply appends givers and counts the page. Every request
 * is kept so destroy can cancel them and drop the view, after which late replies are ignored.
 */
package com.obtalin.contract;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.http.HttpJsonResponse;
import com.obtalin.R;
import com.obtalin.adapter.BaseRecyclerAdapter2;
import com.obtalin.component.AvatarView;
import com.obtalin.component.pulltorefresh.PullToRefreshBase;
import com.obtalin.model.SongSummary;
import com.obtalin.model.gson.GiftPeopleDataInfo;
import com.obtalin.model.gson.GiftPeopleInfo;
import com.obtalin.url.URLParam;
import com.obtalin.util.BaseViewHolder;
import com.task.HttpJsonTask;
import com.task.TaskManager;
import com.utils.GsonTools;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the gift givers of one song, the first page as handed in, later pages of the same size
 * from the server; and the song's name, singer and the givers count above them.
 */
public class GiftGivingListPresenter implements GiftGivingListContract.IPresenter, HttpJsonTask.HttpResponseHandler {
    private static final int TASK_SONG = 4603;
    private static final int TASK_PEOPLE = 4604;
    private GiftGivingListContract.IView view;
    private final long songId;
    /**
     * The page size is the count handed in with the first page, e.g. 20, and each loadMore asks
     * for that many.
     */
    private final int pageSize;
    private final String originalSource;
    private final BaseRecyclerAdapter2<GiftPeopleInfo> adapter;
    private final List<HttpJsonTask> tasks = new ArrayList<>();
    /**
     * The constructor's data is page 0; this counts the pages appended since, raised only after
     * successful replies.
     */
    private int page;

    public GiftGivingListPresenter(GiftGivingListContract.IView view, GiftPeopleDataInfo.GiftPeopleDataInfo_ data,
                                   long songId, int dataCount, String originalSource) {
        this.view = view;
        this.songId = songId;
        this.pageSize = dataCount;
        this.originalSource = originalSource;
        adapter = new BaseRecyclerAdapter2<GiftPeopleInfo>() {
            @Override
            public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
                return new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gift_people, parent, false)) {
                    @Override
                    public void bind(int position) {
                        // The rank shown is the one-based position in the list.
                        GiftPeopleInfo people = getItem(position);
                        ((TextView) findView(R.id.tv_rank)).setText(String.valueOf(position + 1));
                        AvatarView avatar = (AvatarView) findView(R.id.avatar);
                        avatar.setUid(people.uid);
                        avatar.setName(people.name);
                        avatar.loadAvatar(people.uid);
                        ((TextView) findView(R.id.tv_name)).setText(people.name);
                        ((TextView) findView(R.id.tv_count)).setText(String.valueOf(people.cost));
                    }
                };
            }

            @Override
            public void bindItemHolder(RecyclerView.ViewHolder holder, int position) {
                ((BaseViewHolder) holder).bind(position);
            }
        };
        // A null page or list leaves the adapter empty; the list is copied into a new ArrayList
        // before it goes to the adapter.
        if (data != null && data.list != null) {
            adapter.setData(new ArrayList<>(data.list));
        }
    }

    @Override
    public void start() {
        view.setAdapter(adapter);
        URLParam param = new URLParam("song._getSong");
        param.addParam("id", songId);
        request(TASK_SONG, param);
    }

    @Override
    public void loadMore() {
        URLParam param = new URLParam("song._giftPeople");
        param.addParam("songId", songId);
        param.addParam("page", page + 1);
        param.addParam("qty", pageSize);
        request(TASK_PEOPLE, param);
    }

    private void request(int taskId, URLParam param) {
        HttpJsonTask task = new HttpJsonTask(taskId, param.outputBase64Encode(true, true));
        task.setHandler(this);
        tasks.add(task);
        TaskManager.getInstance().addTask(task);
    }

    @Override
    public void onHttpTaskResponse(int taskid, int retCode, JSONObject data) {
        if (view == null) return;
        HttpJsonResponse response = new HttpJsonResponse(data);
        if (taskid == TASK_SONG) {
            JSONObject song = response.isSuccess() ? response.optJSONObject("data") : null;
            if (song != null) {
                SongSummary summary = new SongSummary(song);
                // A source handed in wins over the song's own original artist.
                String source = originalSource != null ? originalSource : summary.originalArtist;
                // The givers count is the number of givers in the adapter when this reply arrives.
                view.showSongInfo(summary.songName, summary.singerImg, source,
                        view.getViewContext().getString(R.string.gift_giving_people_format, adapter.getDataCount()));
            }
            return;
        }
        // The load-more indicator ends on every people reply, failed ones too, so the list does
        // not stay loading.
        view.onLoadMoreComplete();
        if (!response.isSuccess()) return;
        // Parses the whole reply with Gson; a missing data or list counts as an empty page.
        GiftPeopleDataInfo info = GsonTools.fromJson(data.toString(), GiftPeopleDataInfo.class);
        List<GiftPeopleInfo> more = info == null || info.data == null || info.data.list == null
                ? new ArrayList<GiftPeopleInfo>() : info.data.list;
        // Rebuilds the list as the current givers followed by the new ones, then hands it to the
        // adapter in one setData.
        List<GiftPeopleInfo> all = new ArrayList<>();
        for (int i = 0; i < adapter.getDataCount(); i++) all.add(adapter.getItem(i));
        all.addAll(more);
        adapter.setData(all);
        page++;
        // A short page means the end: e.g. 7 givers when 20 were asked turns pulling off, and so
        // does an empty page.
        if (more.size() < pageSize) {
            view.setRefreshMode(PullToRefreshBase.Mode.DISABLED);
        }
    }

    @Override
    public void destroy() {
        for (HttpJsonTask task : tasks) task.cancelTask();
        tasks.clear();
        view = null;
    }
}

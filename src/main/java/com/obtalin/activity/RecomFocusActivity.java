/*
 * Shows a list of recommended users to follow, loaded through SongDataMgr, and lets the user
 * follow them one at a time or all at once. Loading goes through a listener registered under key
 * 4065, which either fills RecomAdapter or closes the screen when the list is empty or the load
 * fails. A single follow hides that row's button and calls SongDataMgr.addFocus. The outcome comes
 * back as a B_ADD_FOCUS_OVER event on the main thread, which marks the user as followed or rebinds
 * the row. The follow-all path sends every listed uid in one HTTP task and leaves the screen
 * without waiting for the reply.
 */
package com.obtalin.activity;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.http.Response;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.AppApplication;
import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.component.AvatarView;
import com.obtalin.util.DividerItemDecoration;
import com.obtalin.event.ClientEvent;
import com.obtalin.manager.GoogleAnalyticsManager;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.model.RcFriendInfo;
import com.obtalin.task.TaskConst;
import com.obtalin.url.URLParam;
import com.obtalin.util.TipHelper;
import com.obtalin.util.ViewFindUtils;
import com.task.HttpJsonTask;
import com.task.TaskManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 推荐关注
 */
public class RecomFocusActivity extends BaseActivity {
    /**
     * Built in initView and used by the load listener, the event handler and onClick, so
     * onActivityCreate must run initView before any of them fire.
     */
    private RecomAdapter adapter;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.act_recom_focus);
        // Needed for onEventMainThread to receive follow results; onActivityDestroy unregisters
        // it.
        EventBus.getDefault().register(this);
        initView();

    }

    private void initView() {
        adapter = new RecomAdapter();
        RecyclerView recv_list = (RecyclerView) findViewById(R.id.recv_list);
        recv_list.setLayoutManager(new LinearLayoutManager(this));
        recv_list.setAdapter(adapter);
        recv_list.addItemDecoration(new DividerItemDecoration(this, R.drawable.divider_line_drawable));
        findTextViewById(R.id.action_title).setText(R.string.recom_focus);
        TextView tv = findTextViewById(R.id.action_right);
        tv.setVisibility(View.VISIBLE);
        tv.setText(R.string.next_step);
        // The "next step" action only leaves the screen and follows nobody; the follow-all request
        // is made in onClick(View) instead.
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        SongDataMgr songDataMgr = SongDataMgr.getInstance();
        // Registered under key 4065, the same key onActivityDestroy uses to remove it, so the two
        // numbers must stay equal.
        songDataMgr.addOnLoadDataListener(new SongDataMgr.OnLoadDataListener() {
            @Override
            public void onLoadDataFinish(List<?> list, int task) {
                findViewById(R.id.loading).setVisibility(View.GONE);
                // Runs on every completed load, empty or not, so the recommendation is not offered
                // again either way.
                Configure.ins().setFriendRecomm(false); // 去掉推荐
                // An empty result ends the screen at once, after asking SongDataMgr to load
                // activity info.
                if (list.size() > 0) {
                    adapter.setDatas((List<RcFriendInfo>) list);
                    adapter.notifyDataSetChanged();
                } else {
                    SongDataMgr.getInstance().loadActivityInfo();
                    finish();
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                // A failed load also hides the spinner and closes the screen rather than showing
                // an empty list.
                findViewById(R.id.loading).setVisibility(View.GONE);
                finish();
            }
        }, 4065);
        songDataMgr.loadRecommentFriends();
    }

    /**
     * Collects every uid in the adapter, whether already followed or not, into one request. For
     * uids 12 and 34, focusUids is sent as "[12,34]". goBack runs right after the task is queued,
     * so the reply is handled only by the thread handler, which posts B_MY_INFO_UPDATE on success.
     */
    public void onClick(View v) {
        JSONArray ids = adapter.getAllIds();
        // getAllIds returns null for an empty list, in which case no request is made and the
        // screen just closes.
        if (ids != null) {
            URLParam urlParam = new URLParam("user.addFocusByUids");
            urlParam.addParam("focusUids", ids.toString());
            String urlParams = urlParam.outputBase64Encode(true, true);

            HttpJsonTask task = new HttpJsonTask(TaskConst.ADD_FOCUS_BY_UIDS, urlParams);
            task.setHandler(new HttpJsonTask.HttpThreadResponseHandler() {
                @Override
                public void onThreadHttpTaskResponse(int taskName, int retCode, JSONObject jo) {
                    Response response = new Response(jo);
                    if (response.isSuccess()) {
                        EventBus.getDefault().post(new ClientEvent(ClientEvent.B_MY_INFO_UPDATE, null));
                    }
                }
            });
            TaskManager.getInstance().addTask(task);
        }

        goBack();
    }

    /**
     * Handles the result of a single follow started from a row. The event data is a ContentValues
     * holding "focus" (success flag) and "uid".
     */
    public void onEventMainThread(ClientEvent clientEvent) {
        switch (clientEvent.type) {
            case ClientEvent.B_ADD_FOCUS_OVER: {
                ContentValues values = (ContentValues) clientEvent.data;
                boolean isSucc = values.getAsBoolean("focus");
                if (isSucc) {
                    int uid = values.getAsInteger("uid");
                    // Marks the user as a fan, so the rebind shows the "followed" label instead of
                    // the button.
                    adapter.setFocused(uid);
                    adapter.notifyDataSetChanged();
                    TipHelper.showShort(R.string.focus_success, Gravity.CENTER);
                } else {
                    // On failure the row is rebound unchanged, and onBindViewHolder makes the
                    // hidden button visible again so the user can retry.
                    adapter.notifyDataSetChanged();
                    TipHelper.showShort(R.string.focus_failed, Gravity.CENTER);
                }
                break;
            }
        }
    }

    public class RecomAdapter extends RecyclerView.Adapter<RecomAdapter.Holder> {
        /**
         * Starts empty so getItemCount is 0 until setDatas supplies the loaded list.
         */
        private List<RcFriendInfo> mDatas = new ArrayList<>();

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recom_focous, parent, false));
        }

        @Override
        public void onBindViewHolder(final Holder holder, int position) {
            RcFriendInfo info = mDatas.get(position);
            ImageLoader.getInstance().displayImage(info.face, holder.icon, AppApplication.getContext().getAvatarOptions());
            holder.icon.setUid(info.uid);
            holder.icon.setName(info.platformNick);
            holder.tvName.setText(info.platformNick);
            holder.tvDesc.setText(info.desc);
            holder.tvFansNum.setText(getString(R.string.fans_num, info.fansNum));
            // Rows are recycled, so each bind resets the button and chooses between button and
            // label from isFan.
            holder.btnAddFocus.setEnabled(true);
            if (info.isFan()) {
                holder.btnAddFocus.setVisibility(View.GONE);
                holder.tvFocused.setVisibility(View.VISIBLE);
            } else {
                holder.btnAddFocus.setVisibility(View.VISIBLE);
                holder.tvFocused.setVisibility(View.GONE);
            }
            // The position is stored on the view so the click handler reads the row it belongs to
            // at click time.
            holder.btnAddFocus.setTag(position);
            holder.btnAddFocus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    RcFriendInfo info = mDatas.get(position);
                    // Hidden at once to stop repeat taps; the B_ADD_FOCUS_OVER result then either
                    // keeps it hidden or restores it.
                    v.setVisibility(View.GONE);
                    SongDataMgr.getInstance().addFocus(info.uid);
                    GoogleAnalyticsManager.getInstance().gaSendEvent("用戶社交", "添加關注", String.valueOf(info.uid));
                }
            });
        }

        /**
         * Walks the whole list and marks every entry with a matching uid, so duplicates are all
         * updated.
         */
        public void setFocused(int uid) {
            for (int i = 0; i < mDatas.size(); i++) {
                if (mDatas.get(i).uid == uid) {
                    mDatas.get(i).setFan();
                }
            }
        }

        /**
         * Keeps the caller's list itself, not a copy; null is ignored and the old list stays.
         */
        public void setDatas(List<RcFriendInfo> datas) {
            if (datas != null) {
                mDatas = datas;
            }
        }

        /**
         * Returns null rather than an empty array when there is nothing to send, which onClick
         * relies on to skip the request.
         */
        public JSONArray getAllIds() {
            JSONArray jsAry = null;
            if (mDatas != null && mDatas.size() != 0) {
                jsAry = new JSONArray();
                for (RcFriendInfo info : mDatas) {
                    jsAry.put(info.uid);
                }
            }
            return jsAry;
        }

        @Override
        public int getItemCount() {
            return mDatas.size();
        }

        public class Holder extends RecyclerView.ViewHolder {
            public AvatarView icon;
            public TextView tvName;
            public TextView tvDesc;
            public TextView tvFansNum;
            public Button btnAddFocus;
            public TextView tvFocused;

            public Holder(View itemView) {
                super(itemView);
                icon = ViewFindUtils.find(itemView, R.id.icon);
                tvName = ViewFindUtils.find(itemView, R.id.tv_name);
                tvDesc = ViewFindUtils.find(itemView, R.id.tv_desc);
                tvFansNum = ViewFindUtils.find(itemView, R.id.tv_fans_num);
                btnAddFocus = ViewFindUtils.find(itemView, R.id.btn_add_focus);
                tvFocused = ViewFindUtils.find(itemView, R.id.tv_focused);
            }
        }
    }

    @Override
    protected void onActivityDestroy() {
        EventBus.getDefault().unregister(this);
        // Removes the load listener by the key it was added with in initView.
        SongDataMgr.getInstance().removeOnLoadDataListener(4065);
        super.onActivityDestroy();
    }
}

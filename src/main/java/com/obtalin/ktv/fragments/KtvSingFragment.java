/*
 * Shows the KTV sing queue as a bottom dialog. initViews reads the queue from KtvManager, computes
 * the wait text, builds the list adapter with the injected presenter and picks list or empty
 * state. ShowEvent 2103 recomputes all of that, and 2104 reapplies the manager-only controls.
 * setPresenter must run before onCreateView, since the adapter captures the presenter when it is
 * built and the queue switch calls it directly. Tapping a row opens a user card whose song details
 * are parsed from the queue song's JSON.
 */
package com.obtalin.ktv.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.obtalin.AppData;
import com.obtalin.R;
import com.obtalin.component.SpaceItemDecoration;
import com.obtalin.dialog.BaseCustomDialog;
import com.obtalin.event.ShowEvent;
import com.obtalin.ktv.ClickableListAdapter;
import com.obtalin.ktv.KtvManager;
import com.obtalin.ktv.beans.KtvQueueItem;
import com.obtalin.ktv.beans.KtvQueueSong;
import com.obtalin.ktv.beans.KtvRoomInfo;
import com.obtalin.ktv.contract.KtvQueueContract;
import com.obtalin.ktv.dialog.UserInfoCardDialog;
import com.obtalin.ktv.adapter.KtvQueueAdapter;
import com.obtalin.util.DensityUtils;
import com.utils.RecyclerViewUtils;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KtvSingFragment extends BaseCustomDialog implements View.OnClickListener, KtvQueueContract.QueueView {

    private TextView queueStatusText;
    private TextView queueInfoText;
    private TextView queueActionButton;
    private SwitchButton queueSwitch;
    private RecyclerView queueList;
    private KtvQueueAdapter queueAdapter;
    private KtvQueueContract.Presenter queuePresenter;

    private View rootView;
    private View emptyLayout;
    private int totalSeconds; // 排在自己前面的歌曲总时长（秒）

    /**
     * The arguments "room_info" and "manager" are read later by applyWindowParams, setupQueueList
     * and showUserInfoCard, so a plain constructor without them would fail there.
     */
    public static KtvSingFragment newInstance(KtvRoomInfo roomInfo, boolean isManager) {
        KtvSingFragment ktvSingfragment = new KtvSingFragment();
        Bundle args = new Bundle();
        args.putParcelable("room_info", roomInfo);
        args.putBoolean("manager", isManager);
        ktvSingfragment.setArguments(args);
        return ktvSingfragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setSize(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        setGravity(Gravity.BOTTOM);
        // Registration happens on every onCreateView and is undone on every onDestroyView, so the
        // pair stays balanced even when the cached view is returned.
        EventBus.getDefault().register(this);
        // A view built earlier is reused, and initViews runs only for the first inflation.
        if (null != rootView) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_sing_layout, container, false);
        initViews(rootView);

        return rootView;
    }

    private void initViews(View rootView) {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        rootView.setMinimumWidth(dm.widthPixels);
        queueStatusText = (TextView) rootView.findViewById(R.id.queue_status_tv);
        queueInfoText = (TextView) rootView.findViewById(R.id.queue_info_tv);
        queueActionButton = (TextView) rootView.findViewById(R.id.queue_status__action_btn);
        queueSwitch = (SwitchButton) rootView.findViewById(R.id.queue_status_sb);
        queueSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                KtvManager ktvManager = KtvManager.getInstance();

                // The switch is shown inverted, checked meaning closed, so a user toggle makes it
                // equal to isQueueOpen and triggers the call. Example: the queue is open and the
                // switch is unchecked; the user checks it, true equals true, and closeQueue runs.
                // The programmatic setChecked calls in applyWindowParams leave the two unequal, so
                // they trigger nothing.
                if (queueSwitch.isChecked() == ktvManager.isQueueOpen()) {
                    if (ktvManager.isQueueOpen()) {
                        queuePresenter.closeQueue();
                    } else {
                        queuePresenter.openQueue();
                    }
                }
            }
        });

        queueList = (RecyclerView) rootView.findViewById(R.id.list);
        rootView.findViewById(R.id.cancel).setOnClickListener(this);
        List<KtvQueueItem> list = KtvManager.getInstance().getQueueSongs();
        updateQueueInfo(list);
        setupQueueList(R.id.list, rootView, list);

        emptyLayout = rootView.findViewById(R.id.empty_layout);
        updateEmptyState(list, emptyLayout);

        applyWindowParams();
    }

    /**
     * Queue entries are matched by uid against the current user's id. Durations of entries
     * ahead of the user are summed, and the loop stops at the user's entry. Entries without song
     * data are skipped. Example: 200 s and 95 s ahead give 295 s.
     */
    private void updateQueueInfo(List<KtvQueueItem> list) {
        // A null or empty queue resets the total and reports not queued with a size of 0.
        if ((null == list) || (list.isEmpty())) {
            totalSeconds = 0;
            showQueueText(false, 0);
            return;
        }
        boolean inQueue = false;
        totalSeconds = 0;
        for (KtvQueueItem queueSong : list) {
            KtvQueueSong song = KtvManager.getInstance().getSong((long) queueSong.uid);
            if (song == null) continue;

            if (queueSong.uid == AppData.getInstance().tokenInfo.uid) {
                inQueue = true;
                break;
            }
            totalSeconds += song.duration;
        }
        // The size counts every entry, including those skipped for lacking song data.
        showQueueText(inQueue, list.size());
    }

    private void showQueueText(boolean inQueue, int queueSize) {
        // Seconds are rounded up to whole minutes: 295 s gives 5, 60 s gives 1 and 0 s gives 0.
        int totalMinutes = (int) Math.ceil(1.0f * totalSeconds / 60);
        String queueInfo;
        if (inQueue) {
            // In the queue with nothing counted ahead, including when every entry ahead lacks song
            // data, the user is shown as singing.
            if (totalMinutes == 0) {
                queueInfo = getResources().getString(R.string.singing);
            } else {
                queueInfo = getResources().getString(R.string.in_queue_info, totalMinutes);
            }
        } else {
            // When the user is absent, the loop never broke, so the total covers every song that
            // has data.
            queueInfo = getResources().getString(R.string.not_in_queue_info, queueSize, totalMinutes);
        }
        queueInfoText.setText(queueInfo);
    }

    private void applyWindowParams() {
        boolean queueOpen = KtvManager.getInstance().isQueueOpen();
        boolean isManager = getArguments().getBoolean("manager");
        if (isManager) {
            queueActionButton.setVisibility(View.VISIBLE);
            queueSwitch.setVisibility(View.VISIBLE);
            // The switch is set to the opposite of the open state; see the switch listener for
            // why.
            if (queueOpen) {
                queueSwitch.setChecked(false);
            } else {
                queueSwitch.setChecked(true);
            }
        } else {
            queueActionButton.setVisibility(View.GONE);
            queueSwitch.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true when the queue is empty, and the caller uses that to skip notifying the hidden
     * list. The list must not be null here.
     */
    private boolean updateEmptyState(List<KtvQueueItem> queueSongs, View emptyLayout) {
        if (queueSongs.isEmpty()) {
            ((TextView) emptyLayout.findViewById(R.id.empty_text_desc)).setText(R.string.sing_queue_empty);
            ((ImageView) emptyLayout.findViewById(R.id.empty_icon)).setImageResource(R.drawable.tip_no_sing_queue_icon);
            queueList.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            return true;
        } else {
            emptyLayout.setVisibility(View.GONE);
            queueList.setVisibility(View.VISIBLE);
            return false;
        }
    }

    public void onEventMainThread(ShowEvent event) {
        int type = event.type;
        switch (type) {
            // Event type 2103 rereads the queue from KtvManager.
            case 2103:
                List<KtvQueueItem> queueSongs = KtvManager.getInstance().getQueueSongs();

                // Queue info is always refreshed; the list only while the queue is non-empty.
                updateQueueInfo(queueSongs);
                if (!updateEmptyState(queueSongs, emptyLayout)) {
                    queueAdapter.notifyDataSetChanged();
                }
                break;
            case 2104:
                // Event type 2104 re-evaluates which controls to show and the switch position.
                applyWindowParams();
                break;
            default:
                break;
        }
    }

    private KtvQueueAdapter setupQueueList(int rvId, View rootView, List<KtvQueueItem> queueSongs) {
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(rvId);
        RecyclerViewUtils.setDivider(recyclerView, R.drawable.divider_line_drawable);
        // 3 dp is converted to pixels and used for both non-zero sides of the item spacing.
        int dp3 = DensityUtils.dpToPx(getContext(), 3.0F);
        recyclerView.addItemDecoration(new SpaceItemDecoration(dp3, 0, dp3, 0));
        // The presenter is captured here, so it is null inside the adapter if setPresenter had not
        // run yet.
        KtvQueueAdapter adapter = new KtvQueueAdapter(queueSongs, queuePresenter, getArguments().getBoolean("manager"), this);
        bindItemClick(adapter);
        queueAdapter = adapter;
        RecyclerViewUtils.bindAdapter(recyclerView, adapter);
        recyclerView.setAdapter(adapter);
        return adapter;
    }

    private void bindItemClick(ClickableListAdapter adapter) {
        adapter.setOnItemClickListener(new ClickableListAdapter.ClickableListListener() {
            @Override
            public void onItemClick(int pos, View v) {
                // Clicks past the end of the data, or on rows without a positive uid, are ignored.
                if (pos >= adapter.getSize()) {
                    return;
                }
                int uid = adapter.getUid(pos);
                if (uid <= 0) {
                    return;
                }
                showUserInfoCard(uid, adapter.getType(pos));
            }
        });
    }

    private void showUserInfoCard(int userId, int userStatus) {
        KtvQueueSong ktvQueueSong = KtvManager.getInstance().getSong((long) userId);
        if (null == ktvQueueSong) {
            return;
        }
        String infoJson = ktvQueueSong.songJson;

        // Defaults used if parsing fails: the raw JSON string as the name, id 0 and not chorus.
        // After a successful parse, missing keys give an empty name or 0.
        String songName = infoJson;
        int songId = 0;
        boolean isChorus = false;
        try {
            JSONObject jsonObject = new JSONObject(infoJson);
            songName = jsonObject.optString("name");
            songId = jsonObject.optInt("id");
            isChorus = jsonObject.optInt("isChorus") == 1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The card is shown through the child manager with no tag and receives the room info from
        // the arguments.
        UserInfoCardDialog.newInstance(userId, userStatus, songId, songName, isChorus, getArguments().getParcelable("room_info")).show(getChildFragmentManager(), null);
    }

    @Override
    public void setPresenter(KtvQueueContract.Presenter presenter) {
        queuePresenter = presenter;
    }

    @Override
    public void onQueueUpdated(int rcResult) {
        // The result code is not inspected; any queue update just rebinds the list.
        if (null != queueAdapter) {
            queueAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                dismissAllowingStateLoss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration made in onCreateView.
        EventBus.getDefault().unregister(this);
    }
}

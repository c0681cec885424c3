/*
 * Shows the user's locally saved works for one work type in a three-column grid and lets the user
 * select several of them and delete them. setupViews builds allWorks from the records in
 * SettingsManager, taking upload progress from block flags saved in shared preferences.
 * getCachedList filters allWorks by the adapter keyword into filteredWorks and hands it to the
 * base class, with prependsCachedList returning true. Deleting sends server ids through
 * requestManager.deleteSongs and finishes in handleResponse, or removes local items at once
 * through removeWorks, which saves the remaining records again. Event bus messages identify a work
 * by WorkKeyUtils.buildKey and update its status or progress in allWorks, filteredWorks and the
 * adapter.
 */
package com.obtalin.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.database.DbHelper;
import com.database.table.LocalSongTable;
import com.http.HttpJsonResponse;
import com.http.HttpConfig;
import com.http.request.HttpError;
import com.http.request.HttpRequest;
import com.obtalin.R;
import com.obtalin.adapter.SelectableAdapter;
import com.obtalin.view.WorkListAdapter;
import com.obtalin.AppData;
import com.obtalin.event.ClientEvent;
import com.obtalin.event.EventData;
import com.obtalin.component.LoadingLayout;
import com.obtalin.component.WrapGridManager;
import com.obtalin.component.pulltorefresh.PullToRefreshBase;
import com.obtalin.SettingsManager;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.model.SingRecordData;
import com.obtalin.model.SongInfo;
import com.obtalin.model.SongSummary;
import com.obtalin.model.WorkInfo;
import com.obtalin.model.UploadInfo;
import com.obtalin.util.NavigationUtils;
import com.obtalin.util.ToastUtils2;
import com.obtalin.util.LoadingUtils;
import com.utils.GsonTools;
import com.utils.WorkKeyUtils;
import com.utils.Logger;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A base-class fragment for works that adds edit mode and deletion, and keeps local work state in
 * step with upload events.
 */
public class MyWorksFragment extends BaseWorkInfoFragment implements View.OnClickListener {

    /**
     * Changed only by toggleEditMode, which also passes the new value to adapter.setEditMode.
     */
    protected boolean editMode = false;
    /**
     * Set by selectTab from event data; only the value 0 lets toggleEditMode and the delete reply
     * handling act.
     */
    protected int currentTab;
    private View deleteBox;
    private TextView selectNumText;
    private Button deleteButton;
    /**
     * The full local list built in setupViews; it is the source for filtering, key lookups and the
     * records that removeWorks saves.
     */
    private List<WorkInfo> allWorks;
    /**
     * The same list instance is cleared and refilled by getCachedList; adapter indices are used on
     * it directly, guarded only by its size.
     */
    private List<WorkInfo> filteredWorks = new ArrayList();
    protected WorkListAdapter workListAdapter;
    private LoadingLayout loadingLayout;

    /**
     * Creates the given subclass by reflection and stores position under "position", which events
     * 1067 and 1068 compare against; returns null when reflection fails.
     */
    public static final MyWorksFragment newInstance(int position, Class<? extends MyWorksFragment> fragmentClass) {
        try {
            MyWorksFragment myWorksFragment = fragmentClass.newInstance();
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            myWorksFragment.setArguments(bundle);
            return myWorksFragment;
        } catch (java.lang.InstantiationException instantiationException) {
            instantiationException.printStackTrace();
        } catch (IllegalAccessException illegalAccessException) {
            illegalAccessException.printStackTrace();
        }
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_my_works, container, false);
    }

    @Override
    protected void setupViews(View view) {
        super.setupViews(view);
        SharedPreferences sp;
        List<SingRecordData> records;
        try {
            // Any exception while reading records counts as having none, which leaves allWorks
            // empty.
            records = SettingsManager.getInstance().getRecords(getWorkType());
        } catch (Exception e) {
            e.printStackTrace();
            records = null;
        }
        allWorks = new ArrayList<>();
        if (records != null && records.size() > 0) {
            // The upload prefs are keyed by the recording's file path (summary.url).
            sp = getContext().getSharedPreferences(HttpConfig.UPLOAD_PREFS, Context.MODE_PRIVATE);
            for (SingRecordData record : records) {
                if (record == null) {
                    continue;
                }
                // Song details come from the local database by musicID and are merged with the
                // record into a SongSummary.
                SongInfo song = DbHelper.getInstance().querySongInfo(record.musicID);
                SongSummary summary = new SongSummary(record, song);
                WorkInfo item = new WorkInfo();
                item.record = record;
                item.songSummary = summary;
                // isLocal decides the delete path: local works never go into the server delete
                // request.
                item.isLocal = true;
                item.progress = 0;
                item.status = record.status;
                // Progress stays 0 unless the path is non-empty, the file exists and a saved
                // upload entry is present.
                if (!TextUtils.isEmpty(summary.url)) {
                    File file = new File(summary.url);
                    if (file.exists()) {
                        // Upload progress is derived from the saved per-block success flags
                        String info = sp.getString(summary.url, null);
                        if (!TextUtils.isEmpty(info)) {
                            UploadInfo uploadInfo = GsonTools.fromJson(info, UploadInfo.class);
                            long size = file.length();
                            // Example: size 1000 and blockCount 3 give blockSize 333 by integer
                            // division. The last flag instead counts size - i * blockSize (1000 -
                            // 666 = 334), so the remainder is included. With flags 0 and 2 set,
                            // progress is 333 + 334 = 667.
                            int blockSize = (int) (size / (uploadInfo.blockCount * 1L));
                            int progress = 0;
                            for (int i = 0; i < uploadInfo.isSuccesses.size(); i++) {
                                if (uploadInfo.isSuccesses.get(i)) {
                                    if (i == uploadInfo.isSuccesses.size() - 1)
                                        progress = (int) (progress + (size - i * blockSize));
                                    else
                                        progress += blockSize;
                                }
                            }
                            // Float division, then truncation to a percentage: 667 of 1000 gives
                            // 66, and a fully uploaded file gives 100.
                            item.progress = (int) (progress / (1.0f * size) * 100);
                        }
                    }
                }
                allWorks.add(item);
            }
        }
        LoadingUtils.dismiss(getContext());
        deleteBox = findViewById(R.id.box_delete);
        selectNumText = (TextView) findViewById(R.id.tv_selete_num);
        selectNumText.setText(getString(R.string.select_many_song, 0));
        deleteButton = (Button) this.findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(this);
        // Keeps the count label and the delete button in step with the selection; the button is
        // enabled only while at least one item is selected.
        adapter.setSelectionListener(new SelectableAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged(Set<Integer> selected) {
                int count = selected.size();
                selectNumText.setText(getString(R.string.select_many_song, count));
                deleteButton.setEnabled(count > 0);
            }
        });
        // The adapter's keyword drives getRequestType and so the filtering in getCachedList.
        workListAdapter = new WorkListAdapter(view, position, this);
        // The first load goes through the setKeyword override, which ignores both arguments.
        setKeyword(position, workListAdapter.getKeyword());
    }

    @Override
    public void setKeyword(int code, String message) {
        loadPage(0);
    }

    @Override
    protected String getRequestType() {
        if (workListAdapter != null) {
            return this.workListAdapter.getKeyword();
        }
        return "";
    }

    @Override
    protected void requestUserSongList() {
        // The one listener gets both the list replies and the delete replies.
        HttpRequest httpRequest = new HttpRequest("song._getUserSongList");
        // Delete results (song.delSongList), which handleResponse tells apart, come here too.
        httpRequest.addCmd("song.delSongList");
        this.requestManager.addListener(this, httpRequest);
    }

    @Override
    protected void configureRefresh() {
        // A three-column grid with change animations turned off, so status and progress updates
        // redraw without a cross-fade. Pulling works from both ends until onNoMoreData narrows it.
        recyclerView = (RecyclerView) pullToRefreshLayout.getRefreshableView();
        recyclerView.setLayoutManager(new WrapGridManager(getContext(), 3));
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        loadingLayout = (LoadingLayout) findViewById(R.id.loading_layout);
        loadingLayout.showContent();
        View emptyView = loadingLayout.getEmptyView();
        setEmptyTips((TextView) emptyView.findViewById(R.id.tips_info_tv), (TextView) emptyView.findViewById(R.id.tips_action_tv));
        pullToRefreshLayout.setMode(PullToRefreshBase.Mode.BOTH);
    }

    /**
     * Fills the empty view; the action opens the sing screen and finishes the host activity.
     */
    protected void setEmptyTips(TextView infoView, TextView actionView) {
        infoView.setText(R.string.tips_no_songs);
        infoView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.tip_no_songs_pic), null, null);
        actionView.setText(R.string.action_sing);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationUtils.openSing();
                getActivity().finish();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_right: {
                if (!editMode) {
                    LoadingUtils.show(this.getContext());
                }
                toggleEditMode();
                break;
            }
            case R.id.btn_delete: {
                final AlertDialog alertDialog = AlertDialog.newInstance(getString(R.string.title_tip), getString(R.string.delete_song), getString(R.string.ok), getString(R.string.cancel));
                alertDialog.setPositiveClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        // Selected items are collected first. Only non-local ones add their songID
                        // to workIds. If there is any such id, the server request is sent and
                        // cleanup waits for handleResponse; otherwise removeWorks(true) removes
                        // the local items right away. With a mixed selection, the local items are
                        // dropped from allWorks only when the server reply arrives.
                        List<WorkInfo> selectedWorks = new ArrayList<>();
                        Iterator<Integer> positionIterator = MyWorksFragment.this.adapter.getSelectedPositions().iterator();
                        JSONArray workIds = null;
                        while (positionIterator.hasNext()) {
                            int selectedPosition = positionIterator.next();
                            selectedWorks.add(MyWorksFragment.this.adapter.getItem(selectedPosition));
                        }
                        Iterator<WorkInfo> workIterator = selectedWorks.iterator();
                        while (workIterator.hasNext()) {
                            WorkInfo workInfo = workIterator.next();
                            if ((workInfo != null) && (!workInfo.isLocal)) {
                                if (workIds == null) {
                                    workIds = new JSONArray();
                                }
                                workIds.put(workInfo.songSummary.songID);
                            }
                        }
                        if ((workIds != null) && (workIds.length() > 0)) {
                            MyWorksFragment.this.requestManager.deleteSongs(workIds);
                        } else {
                            MyWorksFragment.this.removeWorks(true);
                        }
                        Logger.d("Chat", "X------------->" + MyWorksFragment.this.adapter.getSelectedPositions() + "  " + MyWorksFragment.this.currentTab + "  " + workIds);
                        // dismissAllowingStateLoss avoids an IllegalStateException if the fragment
                        // state has already been saved.
                        alertDialog.dismissAllowingStateLoss();
                    }
                });
                alertDialog.setNegativeClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        alertDialog.dismissAllowingStateLoss();
                    }
                });
                alertDialog.setTextGravity(Gravity.CENTER);
                alertDialog.show(getFragmentManager(), "deleteSong");
                break;
            }
        }
    }

    /**
     * Does nothing unless currentTab is 0, so the delete box and adapter mode change only on that
     * tab.
     */
    protected void toggleEditMode() {
        if (isCurrentTab()) {
            if (editMode) {
                deleteBox.setVisibility(View.GONE);
            } else {
                deleteBox.setVisibility(View.VISIBLE);
            }
            editMode = !editMode;
            adapter.setEditMode(editMode);
        }
    }

    protected boolean isCurrentTab() {
        // This is true only for tab 0, whatever this fragment's own position argument is.
        return currentTab == 0;
    }

    @Override
    protected int getUserId() {
        return AppData.getInstance().tokenInfo.uid;
    }

    @Override
    public void handleResponse(Object childrenObject, int isMore, String method) {
        // Anything other than a JSON delete reply on tab 0 only switches between the empty view
        // and the list, based on the adapter count.
        if ((!"song.delSongList".equals(method)) || (!(childrenObject instanceof JSONObject)) || (!isCurrentTab())) {
            if (adapter.getItemCount() == 0) {
                this.loadingLayout.showEmpty();
                ((View) pullToRefreshLayout).setVisibility(View.GONE);
            } else {
                this.loadingLayout.showContent();
                ((View) pullToRefreshLayout).setVisibility(View.VISIBLE);
            }
            return;
        }
        Logger.d("Chat", "Tag : " + method + "  " + adapter.getItemCount() + "   " + isMore + "  " + currentTab);
        HttpJsonResponse httpJsonResponse = new HttpJsonResponse((JSONObject) childrenObject);
        // On success the selection is cleared after removeWorks(false) has read it, and edit mode
        // is toggled. On failure a toast is shown and the selection is left as it was.
        if (httpJsonResponse.isSuccess()) {
            Logger.d("Chat", "onLoadDataFinish " + adapter.getSelectedPositions().toString());
            ToastUtils2.show(R.string.delete_song_success);
            removeWorks(false);
            adapter.clearSelection();
            toggleEditMode();
            // Event 1068 carries currentTab; onEventMainThread(ClientEvent) calls selectTab only
            // in the fragment whose position argument equals it.
            EventBus.getDefault().post(new ClientEvent(1068, currentTab));
            if (adapter.getItemCount() <= 0) {
                this.loadingLayout.showEmpty();
                ((View) pullToRefreshLayout).setVisibility(View.GONE);
            } else {
                this.loadingLayout.showContent();
                ((View) pullToRefreshLayout).setVisibility(View.VISIBLE);
            }
        } else {
            ToastUtils2.show(R.string.delete_song_failed);
        }
    }

    @Override
    public void onError(String method, HttpError httpError) {
        super.onError(method, httpError);
    }

    @Override
    protected int getSourceType() {
        // Fixed source type that this fragment reports to the base class.
        return 1;
    }

    @Override
    protected void onNoMoreData() {
        // After the last page only pull-from-start remains, so loading more from the end stops.
        this.pullToRefreshLayout.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    }

    @Override
    protected boolean isHeaderEnabled() {
        return true;
    }

    @Override
    protected boolean keepsRefreshMode() {
        return true;
    }

    /**
     * adapter.updateProgress returns the index of the updated item or a negative value. That
     * item's new progress is copied into filteredWorks at the same index, so the cached list
     * matches the adapter when it is reused.
     */
    private void syncProgress(String key, int progress) {
        if ((this.adapter != null) && (this.adapter.getItemCount() > 0)) {
            int index = this.adapter.updateProgress(key, progress);
            if ((index >= 0) && (index < this.filteredWorks.size())) {
                this.filteredWorks.get(index).progress = this.adapter.getItem(index).progress;
            }
        }
    }

    @Override
    public void onEventMainThread(EventData event) {
        super.onEventMainThread(event);
        switch (event.type) {
            case 2079:
                // The data must be "key,progress", for example "k,40". Without a comma the index
                // access throws, and a non-numeric part makes parseInt throw.
                String[] parts = event.data.toString().split(",");
                syncProgress(parts[0], Integer.parseInt(parts[1]));
        }
    }

    /**
     * Selects which saved record list SettingsManager reads and writes; this class uses 0.
     */
    protected int getWorkType() {
        return 0;
    }

    public void onEventMainThread(ClientEvent event) {
        String[] parts;
        String key;
        int progress;
        switch (event.type) {
            // Data "key,value": the value becomes the status of the first allWorks entry with that
            // key and of the matching adapter item, which is then redrawn with refreshItem.
            case 1066:
                parts = event.data.toString().split(",");
                key = parts[0];
                progress = Integer.parseInt(parts[1]);
                int count = allWorks.size();
                for (int i = 0; i < count; i++) {
                    WorkInfo item = allWorks.get(i);
                    if (!key.equals(WorkKeyUtils.buildKey(item.songSummary.songID, item.songSummary.url)))
                        continue;
                    allWorks.get(i).status = progress;
                    int position = adapter.indexOfKey(key);
                    if (position >= 0) {
                        adapter.setItemStatus(position, progress);
                        adapter.refreshItem(position);
                    }
                    break;
                }
                break;
            // Marks the first matching work with status 2 in allWorks and in the adapter; unlike
            // 1066, it does not call refreshItem here.
            case ClientEvent.B_UPLOAD_FAIL:
                Logger.d("Chat", "OnError");
                key = event.data.toString();
                progress = allWorks.size();
                for (int i = 0; i < progress; i++) {
                    WorkInfo item = allWorks.get(i);
                    if (!key.equals(WorkKeyUtils.buildKey(item.songSummary.songID, item.songSummary.url)))
                        continue;
                    allWorks.get(i).status = 2;
                    int position = adapter.indexOfKey(key);
                    if (position >= 0)
                        adapter.setItemStatus(position, 2);
                    break;
                }
                break;
            // Only the key before the first comma is used. The work at that adapter index is taken
            // out of filteredWorks, then out of allWorks and the adapter items, and autoRefresh
            // reloads the list. The saved records are not rewritten on this path.
            case ClientEvent.B_UPLOAD_SUCCESS:
                String uploadedKey = event.data.toString().split(",")[0];
                if (this.adapter != null) {
                    int index = this.adapter.indexOfKey(uploadedKey);
                    if ((index >= 0) && (index < this.filteredWorks.size())) {
                        removeWork(this.filteredWorks.remove(index));
                        this.adapter.notifyDataSetChanged();
                        autoRefresh();
                    }
                }
                break;
            // Sets status 3 on the adapter item with the key and, when the index is in range, on
            // the filteredWorks entry at the same index.
            case 1063:
                key = event.data.toString();
                if (this.adapter != null) {
                    progress = this.adapter.indexOfKey(key);
                    if (progress >= 0) {
                        if ((this.filteredWorks != null) && (this.filteredWorks.size() > 0) && (progress < this.filteredWorks.size())) {
                            this.filteredWorks.get(progress).status = 3;
                        }
                        this.adapter.setItemStatus(progress, 3);
                    }
                }
                break;
            // Events 1067 and 1068 both act only in the fragment whose "position" argument equals
            // the event data.
            case 1067:
                progress = (Integer) event.data;
                if (progress == getArguments().getInt("position")) {
                    selectTab(progress);
                }
                break;
            case 1068:
                progress = (Integer) event.data;
                if (progress == getArguments().getInt("position")) {
                    selectTab(progress);
                }
                break;
        }
    }

    /**
     * Stores the tab; on tab 0 it toggles edit mode, showing the loading indicator first when
     * entering it. Two calls on tab 0 therefore turn edit mode on and then off.
     */
    protected void selectTab(int tab) {
        this.currentTab = tab;
        if (this.currentTab == 0) {
            if (!this.editMode)
                LoadingUtils.show(this.getContext());
            toggleEditMode();
        }
    }

    @Override
    protected List<WorkInfo> getCachedList() {
        this.filteredWorks.clear();
        String keyword = getRequestType();
        if ((this.allWorks != null) && (this.allWorks.size() > 0))
            if (TextUtils.isEmpty(keyword)) {
                this.filteredWorks.addAll(this.allWorks);
            } else {
                Iterator workIterator = this.allWorks.iterator();
                while (workIterator.hasNext()) {
                    WorkInfo workInfo = (WorkInfo) workIterator.next();
                    SongSummary songSummary = workInfo.songSummary;
                    if ((songSummary != null) && (songSummary.songName != null))
                        if (songSummary.songName.contains(keyword))
                            this.filteredWorks.add(workInfo);
                }
            }
        return this.filteredWorks;
    }

    @Override
    protected boolean prependsCachedList() {
        return true;
    }

    /**
     * Removal uses equals on both lists and does not notify the adapter; callers refresh the view
     * themselves.
     */
    private void removeWork(WorkInfo workInfo) {
        if ((this.allWorks != null) && (this.allWorks.size() > 0))
            this.allWorks.remove(workInfo);
        if ((this.adapter != null) && (this.adapter.getItemCount() > 0))
            this.adapter.getItems().remove(workInfo);
    }

    @Override
    protected int getItemLayout() {
        return 13;
    }

    /**
     * Builds keys only for selected local items and finds the allWorks entries with those keys.
     * With removeLocal, an entry leaves both lists and its LocalSongTable row gets publish 0.
     * Without it, the entry leaves only allWorks. The remaining records are saved either way, but
     * only removeLocal refreshes the view.
     */
    private void removeWorks(boolean removeLocal) {
        JSONArray keys = new JSONArray();
        Set<Integer> selected = this.adapter.getSelectedPositions();
        String selectedKey;
        Object matchedWorks;
        Object summary;
        if (selected != null && selected.size() > 0) {
            Iterator positionIterator = selected.iterator();
            while (positionIterator.hasNext()) {
                int i = ((Integer) positionIterator.next()).intValue();
                Object selectedWork = this.adapter.getItem(i);
                if ((selectedWork != null) && (((WorkInfo) selectedWork).isLocal)) {
                    summary = ((WorkInfo) selectedWork).songSummary;
                    // The key has the same form that the upload events use, so event data and
                    // local works line up.
                    selectedKey = WorkKeyUtils.buildKey(Long.valueOf(((SongSummary) summary).songID), ((SongSummary) summary).url);
                    keys.put(selectedKey);
                }
            }
        }
        Iterator workIterator;
        if (keys.length() > 0) {
            matchedWorks = null;
            for (int j = 0; j < this.allWorks.size(); j++) {
                WorkInfo work = this.allWorks.get(j);
                summary = work.songSummary;
                String workKey = WorkKeyUtils.buildKey(((SongSummary) summary).songID, ((SongSummary) summary).url);
                for (int i = 0; i < keys.length(); i++) {
                    try {
                        String key = keys.getString(i);
                        if (!key.equals(workKey))
                            continue;
                        if (matchedWorks == null)
                            matchedWorks = new ArrayList();
                        ((ArrayList) matchedWorks).add(work);
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                }
            }
            if ((matchedWorks != null) && (((ArrayList) matchedWorks).size() > 0)) {
                workIterator = ((ArrayList) matchedWorks).iterator();
                while (workIterator.hasNext()) {
                    WorkInfo workInfo = (WorkInfo) workIterator.next();
                    if (removeLocal) {
                        removeWork(workInfo);
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("publish", Integer.valueOf(0));
                        // The songID is narrowed to int for the table update, so an id beyond the
                        // int range would wrap.
                        int k = (int) workInfo.songSummary.songID;
                        LocalSongTable.update(contentValues, k, workInfo.songSummary.url);
                    } else {
                        if ((this.allWorks != null) && (this.allWorks.size() > 0)) {
                            this.allWorks.remove(workInfo);
                        }
                    }
                }
            }
        }
        // Stays null when allWorks ends up empty, and that null is passed to saveRecords
        // unchanged.
        Object remainingRecords = null;
        if ((this.allWorks != null) && (this.allWorks.size() > 0)) {
            workIterator = this.allWorks.iterator();
            while (workIterator.hasNext()) {
                WorkInfo workInfo = (WorkInfo) workIterator.next();
                if (remainingRecords == null)
                    remainingRecords = new ArrayList();
                ((ArrayList) remainingRecords).add(workInfo.record);
            }
        }
        SettingsManager.getInstance().saveRecords(getWorkType(), (List) remainingRecords);
        if (removeLocal) {
            if (this.adapter.getItemCount() <= 0) {
                this.loadingLayout.showEmpty();
            } else {
                this.loadingLayout.showContent();
            }
            this.adapter.notifyDataSetChanged();
        }
    }
}

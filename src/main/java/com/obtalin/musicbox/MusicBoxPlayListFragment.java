/*
 * Shows the songs of one music-box catalog in a three-column grid, lets the user play from any
 * song, and runs a delete or move flow over selected songs. Pages are requested with the catalog's
 * umsId and parsed from the response's data.list. An adapter observer keeps the play-all, edit and
 * bottom buttons in step with whether the list is empty. Choosing delete or move from the bottom
 * options dialog enters edit mode, where taps toggle ids in selectedSongIds and the bottom button
 * switches between a hint and a clickable confirm. Confirming a delete sends a request through
 * BannerRequestManager, answered in onSuccess; confirming a move opens a catalog picker. Playing
 * goes through MusicBoxEventBus, whose onPlayListLoaded reply hides the loading indicator and
 * closes the activity.
 */
package com.obtalin.musicbox;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.http.HttpJsonResponse;
import com.http.request.HttpError;
import com.http.request.HttpRequest;
import com.obtalin.R;
import com.obtalin.adapter.BaseListAdapter;
import com.obtalin.adapter.SongItemBinder;
import com.obtalin.dialog.BottomOptionsDialog;
import com.obtalin.fragments.SimpleCmdListFragment;
import com.obtalin.fragments.SimpleListFragment;
import com.obtalin.manager.BannerRequestManager;
import com.obtalin.model.MusicBoxCatalog;
import com.obtalin.model.SongSummary;
import com.obtalin.url.URLParam;
import com.obtalin.util.DensityUtils;
import com.obtalin.util.GridSpacingDecoration;
import com.obtalin.util.ResourceUtils;
import com.obtalin.util.ToastUtils;
import com.obtalin.util.ToastUtils2;
import com.obtalin.util.ToolbarHost;
import com.utils.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 音乐盒播放列表
 */
public class MusicBoxPlayListFragment extends SimpleCmdListFragment<SongSummary> implements View.OnClickListener,
        BottomOptionsDialog.OptionListener, BannerRequestManager.EventListener,
        MusicBoxEventBus.MusicBoxListener,
        ToolbarHost.Listener{

    /**
     * Read from the "CATALOG" argument in onCreate; its umsId is sent with every page request and
     * with play, delete and move commands.
     */
    private MusicBoxCatalog catalog;

    private View playAllButton;
    /**
     * Toolbar view owned by the host activity; it stays null when the activity is missing, so
     * every use outside onOptionSelected checks for null first.
     */
    private TextView editButton;

    private BannerRequestManager bannerRequestManager;

    /**
     * Bottom bar that shows the edit hint (normalActionText) or the clickable confirm
     * (confirmActionText), depending on confirmMode.
     */
    private TextView bottomActionButton;
    private boolean confirmMode;
    private String normalActionText;
    private String confirmActionText;
    /**
     * The work run by a confirm click, either deleteAction or moveAction, set by setConfirmAction.
     */
    private Runnable confirmAction;

    private boolean editMode;
    /**
     * Song ids ticked in edit mode; as a set it holds no duplicates, and its iteration order is
     * unspecified.
     */
    private Set<Long> selectedSongIds = new HashSet<>();

    public static MusicBoxPlayListFragment newInstance(MusicBoxCatalog catalog) {
        MusicBoxPlayListFragment frag = new MusicBoxPlayListFragment();
        // The command string names the list request the base class pages through; the last
        // argument is the text shown when the list is empty.
        Bundle args = newArgs("musicbox.listMusicSheet", true, true,
                true, false, ResourceUtils.getString(R.string.music_box_play_List_empty));
        args.putParcelable("CATALOG", catalog);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            catalog = args.getParcelable("CATALOG");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_music_box_play_list;
    }

    @Override
    protected void initView(View view, @Nullable Bundle savedInstanceState) {
        super.initView(view, savedInstanceState);
        // The cast assumes the hosting activity implements ToolbarHost; the toolbar's right-hand
        // button becomes the edit/cancel toggle.
        ToolbarHost toolbarHost = (ToolbarHost) getActivity();
        if (toolbarHost != null) {
            if (catalog != null) {
                toolbarHost.setTitle(catalog.name);
            }

            editButton = (TextView) toolbarHost.findViewById(R.id.action_right);
            editButton.setText(R.string.edit); // 编辑/取消
            editButton.setOnClickListener(this);
        }

        playAllButton = findViewById(R.id.btn_play_all);
        playAllButton.setOnClickListener(this);
        bottomActionButton = (TextView)findViewById(R.id.btn_bottom_action);


        // Registering the observer here lets it react to every notifyDataSetChanged, including
        // those from setEditMode and onSuccess.
        listAdapter.setItemClickCallback(new ItemClickListener());
        listAdapter.registerAdapterDataObserver(dataObserver);

        bannerRequestManager = BannerRequestManager.getInstance();
        // Subscribes this fragment to "musicbox.changeSongs" results, so delete requests come back
        // through onSuccess or onError.
        HttpRequest request = new HttpRequest("musicbox.changeSongs");
        bannerRequestManager.addListener(this, request);
    }

    @Override
    protected void onFragmentDestroyView() {
        // Each listener added in initView or playSong is removed here so no callback reaches a
        // destroyed view.
        super.onFragmentDestroyView();
        listAdapter.unregisterAdapterDataObserver(dataObserver);
        bannerRequestManager.removeListener(this);
        MusicBoxEventBus.getInstance().removeListener(this);
    }


    @Override
    public void refreshActionButton() {
        exitEditMode();
    }

    /**
     * Leaves edit mode: the button returns to "edit" and is hidden for an empty list. The
     * selection is cleared, the bottom bar is hidden, and setEditMode redraws the list so all
     * checkboxes disappear.
     */
    private void exitEditMode(){
        if(editButton != null) {
            editButton.setText(R.string.edit);
            boolean empty = listAdapter.isEmpty();
            editButton.setVisibility(empty? View.GONE: View.VISIBLE);
            editButton.setOnClickListener(MusicBoxPlayListFragment.this);
        }
        selectedSongIds.clear();
        setBottomActionVisible(false);
        setEditMode(false);
    }
    @Override
    protected RecyclerView.LayoutManager createLayoutManager(Context context) {
        return new GridLayoutManager(context, 3);
    }

    @Override
    protected void setupListHolder(SimpleListFragment.ListController holder) {
        super.setupListHolder(holder);
        holder.addItemDecoration(new GridSpacingDecoration(false, 3, DensityUtils.dpToPx(getContext(), 8), true));
        setListBackground(Color.parseColor("#F6F6F6"));
    }

    @Override
    protected int getItemLayout() {
        return R.layout.song_recomm_item;
    }

    @Override
    public void onClick(View v) {
        // Both the edit toggle and the cancel label share the action_right id; editMode decides
        // whether the click cancels editing or opens the options dialog.
        switch (v.getId()) {
            case R.id.action_right:
                if(editMode){
                    exitEditMode();
                }else {
                    showActionOptions();
                }
                break;
            case R.id.btn_play_all:
                // Starts from the first item; the observer hides this button when the list is
                // empty.
                playSong(listAdapter.getItem(0));
                break;
        }
    }

    /**
     * Shows a loading indicator and subscribes to the event bus before sending the command, so
     * onPlayListLoaded can undo both. A null song sends the command without a start id.
     */
    private void playSong(SongSummary song) {
        ToolbarHost toolbarHost = (ToolbarHost) getActivity();
        if (toolbarHost != null) {
            toolbarHost.showLoading(getString(R.string.music_box_play_list_loading));
        }
        MusicBoxEventBus musicBoxEventBus = MusicBoxEventBus.getInstance();
        musicBoxEventBus.addListener(this);
        MusicBoxCommand command = MusicBoxCommand.create("musicbox.listMusicSheet", catalog.name, String.valueOf(catalog.umsId));
        if (song != null) {
            command.setStartSongId(song.songID);
        }
        musicBoxEventBus.execute(command);
    }

    @Override
    protected void addParams(String cmd, URLParam builder, int page) {
        super.addParams(cmd, builder, page);
        // Every page request also carries the catalog's umsId, so the list is scoped to this
        // catalog.
        builder.addParam("umsId", catalog.umsId);
    }

    @Override
    protected List<SongSummary> parseList(boolean refresh, JSONObject resp) {
        List<SongSummary> list = new ArrayList<>();
        JSONObject data = resp.optJSONObject("data");
        if (data != null) {
            JSONArray songsArr = data.optJSONArray("list");
            if (songsArr == null) {
                return list;
            }

            for (int i = 0, size = songsArr.length(); i < size; i++) {
                list.add(new SongSummary(songsArr.optJSONObject(i)));
            }
        }
        return list;
    }

    @Override
    protected void bindItem(BaseListAdapter<SongSummary>.ViewHolder VH, SongSummary data, int type, int position) {
        // Rows are recycled, so the checkbox is set explicitly on every bind; otherwise a tick
        // could carry over to a different song.
        SongItemBinder.bind(getContext(), VH, data,type,position);

        View checkBox = VH.getView(R.id.checkbox);


        if(editMode){
            if(selectedSongIds.contains(data.songID)){
                checkBox.setVisibility(View.VISIBLE);
            }else {
                checkBox.setVisibility(View.GONE);
            }
        }else {
            checkBox.setVisibility(View.GONE);
        }
    }

    /**
     * Reacts only to full data-set changes. The play-all and edit buttons hide on an empty list,
     * and the bottom bar shows only while editing a non-empty list.
     */
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {

        @Override
        public void onChanged() {
            boolean empty = listAdapter.isEmpty();
            playAllButton.setVisibility(empty ? View.GONE : View.VISIBLE);

            if (editButton != null) {
                editButton.setVisibility(empty? View.GONE : View.VISIBLE);
            }
            setBottomActionVisible(editMode && !empty);
        }
    };


    private class ItemClickListener extends BaseListAdapter.ItemClickCallback {

        @Override
        public void onItemClick(View view, int position) {
            if(listAdapter != null) {
                SongSummary ss = listAdapter.getItem(position);
                // In edit mode a tap toggles the song's id and flips the checkbox on the tapped
                // view directly, without rebinding the row.
                if(editMode){
                    View check = view.findViewById(R.id.checkbox);

                    if(selectedSongIds.contains(ss.songID)){
                        check.setVisibility(View.GONE);
                        selectedSongIds.remove(ss.songID);
                    }else {
                        selectedSongIds.add(ss.songID);
                        check.setVisibility(View.VISIBLE);
                    }

                    // Confirm mode changes only on the transitions between none and one selected.
                    // For example, ticking a second or third song leaves the clickable confirm as
                    // it is, and unticking the last one returns to the hint.
                    if(selectedSongIds.isEmpty()){
                        setConfirmMode(false);
                    }else if(selectedSongIds.size() == 1){
                        setConfirmMode(true);
                    }
                }else {
                    playSong(ss);
                }
            }
        }
    }

    @Override
    public void onOptionSelected(int dialogId, int id, String name) {
       // Both options start from an empty selection in edit mode with the bottom bar in hint
       // state, and relabel the edit button as cancel so the next click on it exits edit mode.
       switch (id){
           case R.string.music_box_play_List_action_delete:
               selectedSongIds.clear();
               setEditMode(true);
               setConfirmAction(getString(R.string.music_box_play_List_action_delete_tips),
                       getString(R.string.music_box_play_List_action_delete_select), deleteAction);
               editButton.setText(R.string.music_box_play_List_action_delete_cancel);
               break;
           case R.string.music_box_play_List_action_move:
               selectedSongIds.clear();
               setEditMode(true);
               setConfirmAction(getString(R.string.music_box_play_List_action_move_tips),
                       getString(R.string.music_box_play_List_action_move_select), moveAction);
               editButton.setText(R.string.music_box_play_List_action_move_cancel);

               break;
       }
    }

    private void setEditMode(boolean b){
        editMode = b;
        // Redraws every row so bindItem shows or hides the checkboxes for the new mode.
        listAdapter.notifyDataSetChanged();
    }

    public void showActionOptions() {
        List<Integer> texts = new ArrayList<>();
        texts.add(R.string.music_box_play_List_action_delete);
        texts.add(R.string.music_box_play_List_action_move);
        // Item ids are the string resources themselves, so onOptionSelected switches on the same
        // resource ids.
        BottomOptionsDialog dialog  = BottomOptionsDialog.newInstance(texts, true, this);

        dialog.show(getChildFragmentManager(),"BottomOptionsDialog_PlayListAction");
    }

    /**
     * Entering the hint state through setConfirmMode(false) means the bottom bar is visible but
     * does nothing until at least one song is selected.
     */
    protected void setConfirmAction(String normal, String confirm, Runnable action){
        this.normalActionText = normal;
        this.confirmActionText = confirm;
        this.confirmAction = action;
        setConfirmMode(false);
    }

    /**
     * Confirm mode shows red text and runs confirmAction on click; normal mode shows the hint and
     * removes the listener. Both leave the bar visible.
     */
    protected void setConfirmMode(boolean b){
        confirmMode = b;
        if(confirmMode){
            bottomActionButton.setText(confirmActionText);
            bottomActionButton.setTextColor(ResourceUtils.getColor(R.color.fontcolor_red));
            bottomActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(confirmAction != null) {
                        confirmAction.run();
                    }
                }
            });
        }else {
            bottomActionButton.setTextColor(ResourceUtils.getColor(R.color.fontcolor_shallowblack));
            bottomActionButton.setText(normalActionText);
            bottomActionButton.setOnClickListener(null);
        }
        setBottomActionVisible(true);
    }

    protected void setBottomActionVisible(boolean b){
        bottomActionButton.setVisibility(b? View.VISIBLE: View.GONE);
    }

    @Override
    public void onSuccess(String tag, Object result) {
        // The tag is parsed back into the original request parameters, and only the change-songs
        // command is handled here.
        Map<String, String> reqParams = bannerRequestManager.parseParams(tag);
        if (reqParams.get("cmd").equals("musicbox.changeSongs")) {
            Logger.debug("MusicBoxPlayListFragment", "ChangeMusicSongs");
            HttpJsonResponse resp = new HttpJsonResponse((JSONObject) result);
            if (resp.isSuccess()) {
                String newId = reqParams.get("newUmsId");
                // A blank newUmsId is treated as a plain delete, so only then is the
                // delete-success toast shown.
                if (TextUtils.isEmpty(newId)) {
                    // ums id is empty , just show delete success
                    ToastUtils2.show(R.string.music_box_play_List_action_delete_success);
                }

                // remove items
                String ids = reqParams.get("songs");
                if (!TextUtils.isEmpty(ids)) {
                    // Each id is looked up again after every removal, so index shifts do no harm.
                    // For example, ids "12,34" over the list [34, 12, 56] remove index 1, then
                    // index 0, leaving [56].
                    String[] cids = ids.split(",");
                    List<SongSummary> songs = listAdapter.getData();
                    for (String cid : cids) {
                        int pos = findSongIndex(DensityUtils.parseInt(cid, 0));
                        if (pos != -1) {
                            songs.remove(pos);
                        }
                    }

                    listAdapter.notifyDataSetChanged();
                    // When every song was removed, the list is reloaded through the list holder
                    // instead of staying empty.
                    if(listAdapter.isEmpty()){
                        listHolder.refreshData();
                    }
                }

                exitEditMode();
            }
        }
    }

    /**
     * Linear scan of the adapter data. It returns -1 for a non-positive id, including the 0 that
     * an unparsable id gives, and for an id not in the list.
     */
    private int findSongIndex(int songId){
        if(songId > 0){
            List<SongSummary> list = listAdapter.getData();
            for (int i = 0, len = list.size(); i < len; i++) {
                if(list.get(i).songID == songId){
                    return i;
                }
            }
        }

        return -1;
    }

    @Override
    public void onError(String s, HttpError httpError) {
        // Any failed request from the banner manager is shown as a toast, using the message mapped
        // from its error code.
        ToastUtils2.show(ToastUtils.getErrorMessage(httpError.getCode()));
    }

    @Override
    public void onPlayListLoaded(List<SongSummary> songSummaries) {
        // One reply ends the play request: the listener added in playSong is removed, and a
        // non-null list closes the hosting activity.
        MusicBoxEventBus.getInstance().removeListener(this);
        ToolbarHost toolbarHost = (ToolbarHost) getActivity();
        if (toolbarHost != null) {
            toolbarHost.hideLoading();
        }

        if(songSummaries != null){
            Activity activity = getActivity();
            if(activity != null){
                activity.finish();
            }
        }
    }

    /**
     * Joins the selected ids with commas and drops the trailing comma. For example, {5, 9} builds
     * "5,9," and returns "5,9"; an empty selection returns "". The order follows the set's
     * iteration.
     */
    private String getSelectedIdsText(){
        StringBuilder sb = new StringBuilder();
        for(long songId: selectedSongIds){
            sb.append(songId).append(',');
        }

        int len = sb.length();
        if(len > 0){
            --len;
            if(sb.charAt(len) == ','){
               sb.deleteCharAt(len);
            }
        }

        return sb.toString();
    }

    /**
     * Sends the selected ids for removal from this catalog; the result arrives in onSuccess, which
     * updates the list and leaves edit mode.
     */
    private Runnable deleteAction = new Runnable() {
        @Override
        public void run() {
            //选中的歌曲
            bannerRequestManager.removeSongs(catalog.umsId, getSelectedIdsText());
        }
    };

    private Runnable moveAction = new Runnable() {
        @Override
        public void run() {
            ToolbarHost toolbarHost = (ToolbarHost) getActivity();
            if (toolbarHost != null) {
                // Opens the catalog picker in move mode, handing over the source catalog and the
                // selected ids as text.
                MusicBoxCatalogFragment mbcFragment = MusicBoxCatalogFragment.newMoveInstance(catalog, getSelectedIdsText());
                String actionTitle = getString(R.string.music_box_catalog_move_to);
                toolbarHost.showFragment(mbcFragment, actionTitle);
            }
        }
    };
}

/*
 * Lists the user's music sheets, loaded with the "musicbox.userMusicSheet" command, and runs in
 * one of two modes. In normal mode a row opens the sheet's song list, and the toolbar button
 * offers creating a sheet or entering an edit mode that shows delete buttons. Move mode is entered
 * when both a source sheet and song ids are passed in. In that mode the source sheet is hidden
 * from the list and tapping a row moves the songs there. Create, delete and move calls go through
 * the shared BannerRequestManager. Their results come back to onSuccess and onError, which tell
 * them apart by the "cmd" parameter parsed from the request URL.
 */
package com.obtalin.musicbox;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.http.HttpJsonResponse;
import com.http.request.HttpError;
import com.http.request.HttpRequest;
import com.obtalin.R;
import com.obtalin.adapter.BaseListAdapter;
import com.obtalin.template.OnItemClickListener;
import com.obtalin.dialog.BottomOptionsDialog;
import com.obtalin.dialog.InputDialog;
import com.obtalin.fragments.SimpleCmdListFragment;
import com.obtalin.fragments.SimpleListFragment;
import com.obtalin.manager.BannerRequestManager;
import com.obtalin.model.MusicBoxCatalog;
import com.obtalin.url.URLParam;
import com.obtalin.util.DensityUtils;
import com.obtalin.util.DialogUtils2;
import com.obtalin.util.DividerItemDecoration;
import com.obtalin.util.ToastUtils;
import com.obtalin.util.ToastUtils2;
import com.obtalin.util.ToolbarHost;
import com.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 播单列表（我的收藏）
 */
public class MusicBoxCatalogFragment extends SimpleCmdListFragment<MusicBoxCatalog> implements View.OnClickListener, OnItemClickListener, BottomOptionsDialog.OptionListener, InputDialog.OnConfirmListener, BannerRequestManager.EventListener, ToolbarHost.Listener {
    private TextView actionRightView;
    /**
     * When true, row clicks are disabled and rows with isDefault() show a delete button; changed
     * only through setEditMode.
     */
    private boolean editMode = false;
    /**
     * Fixed in onCreate from the arguments; true only when both the source sheet and the song ids
     * were supplied.
     */
    private boolean moveMode = false;

    private MusicBoxCatalog fromCatalog;//移动操作，移出播单
    private String movingSongs;//移动操作，移动的歌曲id
    private BannerRequestManager bannerRequestManager;

    public static MusicBoxCatalogFragment newInstance() {
        Bundle args = newArgs("musicbox.userMusicSheet", true, false, true, false, "");
        MusicBoxCatalogFragment fragment = new MusicBoxCatalogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    //移动操作，移动的歌曲id
    public static MusicBoxCatalogFragment newMoveInstance(MusicBoxCatalog fromCatalog,
                                                          String songIds) {
        Bundle args = newArgs("musicbox.userMusicSheet", true, false, true, false, "");
        // Both values are stored only together, so a partial pair yields an ordinary, non-move
        // instance.
        if (fromCatalog != null && songIds != null) {
            args.putParcelable("FROM_CATALOG", fromCatalog);
            args.putString("MOVING_SONGS", songIds);
        }
        MusicBoxCatalogFragment fragment = new MusicBoxCatalogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            fromCatalog = bundle.getParcelable("FROM_CATALOG");
            movingSongs = bundle.getString("MOVING_SONGS");
            // Derives the mode from both values being present, the same test newMoveInstance uses
            // when storing them.
            moveMode = fromCatalog != null && movingSongs != null;
        }
    }

    @Override
    protected void initView(View contentView, @Nullable Bundle savedInstanceState) {
        super.initView(contentView, savedInstanceState);
        ToolbarHost toolbarHost = (ToolbarHost) getActivity();
        if (toolbarHost != null) {
            // The right-hand button belongs to the activity's toolbar and is shared with other
            // fragments, so this fragment re-labels it and re-attaches its listener in
            // setActionText.
            actionRightView = (TextView) toolbarHost.findViewById(R.id.action_right);
        }
        bannerRequestManager = BannerRequestManager.getInstance();
        // Names the commands whose results this fragment registers for: create and delete always,
        // plus "musicbox.changeSongs" only in move mode.
        HttpRequest req = new HttpRequest("musicbox.createMusicSheet");
        req.addCmd("musicbox.delMusicSheet");
        if (moveMode) {
            req.addCmd("musicbox.changeSongs");
        }
        bannerRequestManager.addListener(this, req);
    }

    @Override
    protected void onFragmentDestroyView() {
        super.onFragmentDestroyView();
        // Unregisters from the shared manager so responses arriving after the view is gone are not
        // delivered here.
        bannerRequestManager.removeListener(this);
    }

    @Override
    protected void setupListHolder(SimpleListFragment.ListController holder) {
        super.setupListHolder(holder);
        int[] margins = {DensityUtils.dp2px(getContext(), 12.0f), 0};
        int lineHeight = DensityUtils.dp2px(getContext(), 0.5f);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(true, new ColorDrawable
                (Color.parseColor("#eaeaea")), margins[0], margins[1], lineHeight, false, false);
        holder.addItemDecoration(itemDecoration);
        setListBackground(Color.parseColor("#F6F6F6"));
        // Row taps go to onItemClick; setEditMode later swaps this callback to null and back.
        listAdapter.setItemClickCallback(this);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_music_box_play_list;
    }

    @Override
    protected void addParams(String cmd, URLParam req, int page) {
    }

    @Override
    public void refreshActionButton() {
        if (!moveMode) {
            int actionRight = editMode ? R.string.music_box_catalog_action_delete_cancel : R
                    .string.edit;
            setActionText(actionRight);
        }
        else {
            setActionText(R.string
                    .music_box_play_List_action_move_cancel);
        }

    }

    private void setActionText(int resId) {
        if (actionRightView != null) {
            actionRightView.setText(resId);
            actionRightView.setVisibility(View.VISIBLE);
            actionRightView.setOnClickListener(this);
        }
    }

    @Override
    protected List<MusicBoxCatalog> parseList(boolean loadMore, JSONObject json) {
        if (json != null) {
            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                JSONArray list = data.optJSONArray("list");
                List<MusicBoxCatalog> songList = MusicBoxCatalog.parseList(list);
                // Drops the source sheet so songs cannot be moved onto the sheet they came from.
                // For example, ids [3, 7, 9] with a source of 7 leave [3, 9]. Only the first match
                // is removed.
                if (moveMode) {
                    //排除源播单即可
                    int removeIdx = -1;
                    for (int i = 0, len = songList.size(); i < len; i++) {
                        MusicBoxCatalog item = songList.get(i);
                        if (item.umsId == fromCatalog.umsId) {
                            removeIdx = i;
                            break;
                        }
                    }
                    if (removeIdx != -1) {
                        songList.remove(removeIdx);
                        return songList;
                    }
                }
                return songList;
            }
        }
        // No JSON or no "data" object gives an empty list rather than null.
        return new ArrayList<>();
    }

    @Override
    protected void bindItem(BaseListAdapter<MusicBoxCatalog>.ViewHolder holder, MusicBoxCatalog
            item, int position, int viewType) {
        View deleteView = holder.findViewById(R.id.btn_delete);
        TextView nameView = (TextView) holder.findViewById(R.id.name);
        TextView songCountView = (TextView) holder.findViewById(R.id.count);
        View rightView = holder.findViewById(R.id.right_arrow);
        nameView.setText(item.name);
        songCountView.setText(getString(R.string.music_box_play_list_count, item.num));
        // The row's catalog rides on the delete button's tag so onClick knows which sheet to
        // delete.
        deleteView.setTag(item);
        deleteView.setOnClickListener(this);

        // Move mode hides both the delete button and the arrow. In edit mode only rows whose
        // isDefault() is true get a delete button, the same test hasDeletableCatalog uses to offer
        // the delete option.
        if (moveMode) {
            deleteView.setVisibility(View.GONE);
            rightView.setVisibility(View.GONE);
        }
        else {
            if (editMode) {
                deleteView.setVisibility(item.isDefault() ? View.VISIBLE : View.GONE);
                rightView.setVisibility(View.GONE);
            }
            else {
                deleteView.setVisibility(View.GONE);
                rightView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.action_right: {
                // The button means cancel in move mode, leaving the screen; in edit mode it ends
                // editing; otherwise it opens the create/delete options sheet.
                if (moveMode) {
                    ToolbarHost toolbarHost = (ToolbarHost) getActivity();
                    if (toolbarHost != null) {
                        toolbarHost.popBackStack();
                    }
                }
                else if (editMode) {
                    setActionText(R.string.edit);
                    setEditMode(false);
                }
                else {
                    showActionOptions();
                }
                break;
            }
            case R.id.btn_delete: {
                final MusicBoxCatalog catalog = (MusicBoxCatalog) v.getTag();
                if (catalog != null) {
                    // Deletion waits for the confirmation dialog; the row is only removed later,
                    // in onSuccess, once the server reports success.
                    new DialogUtils2.DialogBuilder(getActivity()).setMessage(R.string.music_box_catalog_action_delete_tips).setPositiveButton(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteCatalog(catalog);
                        }
                    }).show();
                }
                break;
            }
        }

    }

    @Override
    public void onItemClick(View v, final int position) {
        final MusicBoxCatalog catalog = listAdapter.getItem(position);
        if (catalog != null) {
            if (moveMode) {
                //moving songs
                new DialogUtils2.DialogBuilder(getActivity()).setMessage(R.string.music_box_catalog_move_to_tips).setPositiveButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bannerRequestManager.moveSongs(fromCatalog.umsId, catalog.umsId, movingSongs);
                    }
                }).show();
            }
            else {
                ToolbarHost toolbarHost = (ToolbarHost) getActivity();
                if (toolbarHost != null) {
                    // The sheet name becomes the breadcrumb title, which the activity restores as
                    // the title when this entry is on top.
                    toolbarHost.showFragment(MusicBoxPlayListFragment.newInstance(catalog),
                            catalog.name);
                }

            }
        }
    }

    private void deleteCatalog(MusicBoxCatalog catalog) {
        bannerRequestManager.deleteMusicSheet(catalog.umsId);
    }

    private void createCatalog(String name) {
        bannerRequestManager.createMusicSheet(name);
    }

    @Override
    public void onSuccess(String url, Object response) {
        Map<String, String> params = bannerRequestManager.parseParams(url);
        String cmd = params.get("cmd");
        // Each branch acts only when HttpJsonResponse reports success, so a failed server reply
        // leaves the list unchanged.
        if (cmd.equals("musicbox.createMusicSheet")) {
            HttpJsonResponse resp = new HttpJsonResponse((JSONObject) response);
            if (resp.isSuccess()) {
                MusicBoxCatalog catalog = MusicBoxCatalog.parse(((JSONObject) response).optJSONObject("data"));
                if (catalog != null) {
                    // The new sheet is appended, so the inserted position is the last index after
                    // adding; for example, a count of 4 after adding gives position 3.
                    listAdapter.addItem(catalog);
                    listAdapter.notifyItemInserted(listAdapter.getItemCount() - 1);
                    ToastUtils2.show(R.string.music_box_new_catalog_create_success);
                }
                else {
                    ToastUtils2.show(R.string.server_error_500);
                }
            }
        }
        else if (cmd.equals("musicbox.delMusicSheet")) {
            HttpJsonResponse resp = new HttpJsonResponse((JSONObject) response);
            if (resp.isSuccess()) {
                // The deleted sheet's id comes back from the request URL, not the response body,
                // with 0 if it is absent or unparsable; the first row with that id is removed.
                int umsId = DensityUtils.parseInt(params.get("umsId"), 0);
                List<MusicBoxCatalog> items = listAdapter.getItems();
                for (int i = 0, len = items.size(); i < len; i++) {
                    MusicBoxCatalog catalog = items.get(i);
                    if (catalog.umsId == umsId) {
                        listAdapter.removeItem(i);
                        break;
                    }
                }
            }
        }
        else if (cmd.equals("musicbox.changeSongs")) {
            Logger.info("MusicBoxCatalogFragment", "CMD=ChangeMusicSongs");
            HttpJsonResponse resp = new HttpJsonResponse((JSONObject) response);
            if (resp.isSuccess()) {
                String newCatalogId = params.get("newUmsId");
                int id = DensityUtils.parseInt(newCatalogId, 0);
                // Success requires a positive destination id in the request URL; the fragment then
                // pops itself to return to the previous screen.
                if (id > 0) {
                    ToastUtils2.show(R.string.music_box_catalog_move_to_success);
                    ToolbarHost toolbarHost = (ToolbarHost) getActivity();
                    if (toolbarHost != null) {
                        toolbarHost.popBackStack();
                    }
                }
            }
        }
    }

    @Override
    public void onError(String url, HttpError error) {
        Map<String, String> params = bannerRequestManager.parseParams(url);
        String cmd = params.get("cmd");
        // Errors for the move command are not shown as a toast; other commands show the error
        // message.
        if (!"musicbox.changeSongs".equals(cmd)) {
            ToastUtils2.show(ToastUtils.getErrorMessage(error.getMessage()));
        }
    }

    @Override
    public void onOptionSelected(int pos, int textId, String text) {
        // Switches on the option's string resource, the same ids showActionOptions put into the
        // dialog.
        switch (textId) {
            case R.string.music_box_catalog_action_new: {
                showCreateDialog();
                break;
            }
            case R.string.music_box_catalog_action_delete: {
                setEditMode(true);
                setActionText(R.string.music_box_catalog_action_delete_cancel);
                break;
            }
        }
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (listAdapter != null) {
            // A null callback disables row taps while deleting, and a full refresh rebinds every
            // row so bindItem applies the new visibility.
            listAdapter.setItemClickCallback(this.editMode ? null : this);
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        return false;
    }

    @Override
    public boolean onConfirm(String inputResult) {
        // Empty input shows a toast and returns false; otherwise creation is requested and true is
        // returned, and the new row appears only after onSuccess.
        if (TextUtils.isEmpty(inputResult)) {
            ToastUtils2.show(R.string.input_empty);
            return false;
        }
        createCatalog(inputResult);
        return true;
    }

    private void showCreateDialog() {
        String title = getString(R.string.music_box_new_catalog_title);
        String hint = getString(R.string.music_box_new_catalog_name_hint, 8);
        // The same limit of 8 is formatted into the hint text and passed to the dialog.
        InputDialog dialog = InputDialog.newInstance(title, hint, 8, this);
        dialog.show(getChildFragmentManager(), "new_catalog_dialog");
    }

    public void showActionOptions() {
        List<Integer> items = new ArrayList<>();
        items.add(R.string.music_box_catalog_action_new);
        // The delete option is offered only if some row would actually show a delete button.
        if (hasDeletableCatalog()) {
            items.add(R.string.music_box_catalog_action_delete);
        }
        BottomOptionsDialog dialog = BottomOptionsDialog.newInstance(items, true, this);
        dialog.show(getChildFragmentManager(), "BottomOptionsDialog_CatalogAction");
    }

    private boolean hasDeletableCatalog() {
        List<MusicBoxCatalog> list = listAdapter.getItems();
        if (list != null) {
            for (MusicBoxCatalog catalog : list) {
                if (catalog.isDefault()) {
                    return true;
                }
            }
        }
        return false;
    }
}

/*
 * Shows a fixed song-choice menu plus a header that opens the user's sheets in
 * MusicBoxCatalogFragment. The loader builds the menu locally: three rankings with the command
 * "songeval._theVoiceList" and periods "day", "week" and "month", and one random-listen entry with
 * "judge._getJudgeSongList". Tapping an entry shows the activity's loading overlay, registers this
 * fragment with the shared MusicBoxEventBus and executes a command built from the item. When
 * onPlayListLoaded arrives, the fragment unregisters, hides the overlay and, if a play list came
 * back, finishes the activity. The listener is also removed when the view is destroyed.
 */
package com.obtalin.musicbox;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.adapter.BaseListAdapter;
import com.obtalin.component.ultraptr.mvc.IAsyncDataSource;
import com.obtalin.fragments.SimpleListFragment;
import com.obtalin.model.CmdItem;
import com.obtalin.model.SongSummary;
import com.obtalin.model.loader.ListLoader;
import com.obtalin.util.DensityUtils;
import com.obtalin.util.DividerItemDecoration;
import com.obtalin.util.ToolbarHost;

import java.util.ArrayList;
import java.util.List;

/**
 * 选歌列表：好声音榜单与随便听听
 */
public class MusicBoxFragment extends SimpleListFragment<CmdItem> implements MusicBoxEventBus.MusicBoxListener, ToolbarHost.Listener {
    private TextView actionRightView;

    public static MusicBoxFragment newInstance() {
        Bundle args = new Bundle();
        args.putBoolean("AUTO_LOAD_DATA", true);
        args.putBoolean("AUTO_LOAD_MORE", false);
        args.putBoolean("LAZY", false);
        args.putBoolean("PULL_TO_REFRESH", false);
        MusicBoxFragment fragment = new MusicBoxFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_cmd_play_list;
    }

    /**
     * 设置标题
     */
    @Override
    public void refreshActionButton() {
        // Called when the back stack empties and this root fragment is on top again; the root has
        // no breadcrumb title, so it resets the title itself and hides the shared button.
        ToolbarHost toolbarHost = (ToolbarHost) getActivity();
        if (toolbarHost != null) {
            toolbarHost.setTitle(getString(R.string.music_box_choose_songs));
        }
        if (actionRightView != null) {
            actionRightView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initView(View contentView, @Nullable Bundle savedInstanceState) {
        super.initView(contentView, savedInstanceState);
        View header = View.inflate(contentView.getContext(), R.layout.item_music_box_header, null);
        header.findViewById(R.id.text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToolbarHost toolbarHost = (ToolbarHost) getActivity();
                if (toolbarHost != null) {
                    MusicBoxCatalogFragment fragment = MusicBoxCatalogFragment.newInstance();
                    String title = getString(R.string.music_box_my_collection);
                    toolbarHost.showFragment(fragment, title);
                    // The title is set at once as well as stored as the breadcrumb title by
                    // showFragment.
                    toolbarHost.setTitle(title);

                }
            }
        });
        // The header needs RecyclerView layout params because it was inflated without a parent.
        header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                .LayoutParams.WRAP_CONTENT));
        listAdapter.addHeaderView(header);
        listAdapter.setItemClickCallback(new BaseListAdapter.ItemClickCallback() {
            @Override
            public void onItemClick(View v, int pos) {
                final CmdItem cmdItem = listAdapter.getItem(pos);
                if (cmdItem != null) {
                    final ToolbarHost toolbarHost = (ToolbarHost) getActivity();
                    if (toolbarHost != null) {
                        // The overlay stays up until onPlayListLoaded hides it.
                        toolbarHost.showLoading(getString(R.string
                                .music_box_play_list_loading));
                    }
                    MusicBoxEventBus eventBus = MusicBoxEventBus.getInstance();
                    // Registration happens per tap, right before executing, so this fragment only
                    // listens while a command it started is pending.
                    eventBus.addListener(MusicBoxFragment.this);
                    MusicBoxCommand command = MusicBoxCommand.fromItem(cmdItem);
                    eventBus.execute(command);
                }

            }
        });

        ToolbarHost toolbarHost = (ToolbarHost) getActivity();
        if (toolbarHost != null) {
            actionRightView = (TextView) toolbarHost.findViewById(R.id.action_right);
            if (actionRightView != null) {
                // Hidden at once because the activity makes the shared button visible in
                // onActivityCreate and this screen has no action for it.
                actionRightView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onFragmentDestroyView() {
        super.onFragmentDestroyView();
        // Covers the case where the view is destroyed before the play list arrives.
        MusicBoxEventBus.getInstance().removeListener(this);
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
    }

    @Override
    protected IAsyncDataSource<List<CmdItem>> createLoader() {
        return new ListLoader<CmdItem>() {
            @Override
            protected List<CmdItem> loadData(int loadMode) {
                List<CmdItem> list = new ArrayList<>();
                list.add(new CmdItem("songeval._theVoiceList", getString(R.string
                        .music_box_good_voice_today), "day"));
                list.add(new CmdItem("songeval._theVoiceList", getString(R.string
                        .music_box_good_voice_7day), "week"));
                list.add(new CmdItem("songeval._theVoiceList", getString(R.string
                        .music_box_good_voice_30day), "month"));
                list.add(new CmdItem("judge._getJudgeSongList", getString(R.string
                        .music_box_random_listen), null));
                return list;
            }
        };
    }

    @Override
    protected void bindItem(BaseListAdapter<CmdItem>.ViewHolder holder, CmdItem item, int
            position, int viewType) {
        TextView view = (TextView) holder.findViewById(R.id.text);
        view.setText(item.title);
    }

    @Override
    public void onPlayListLoaded(List<SongSummary> playList) {
        // Unregisters first so later events are not delivered to this fragment again.
        MusicBoxEventBus.getInstance().removeListener(MusicBoxFragment.this);
        ToolbarHost toolbarHost = (ToolbarHost) getActivity();
        if (toolbarHost != null) {
            toolbarHost.hideLoading();
        }
        // A null list only hides the overlay and the user stays on this screen; a non-null list
        // closes the whole activity.
        if (playList != null) {
            final Activity activity = getActivity();
            if (activity != null) {
                //点歌成功，退出页面
                activity.finish();
            }
        }
    }
}

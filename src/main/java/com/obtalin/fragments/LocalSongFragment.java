/*
 * Lists the stored recordings of this page's type. They are read on a worker thread, then a new
 * LocalSongAdapter is set on the main thread. What a tap does depends on the managing flag and the
 * type. EventBus ClientEvents whose data equals the type switch manage mode or trigger a reload,
 * and the subscription lasts from onCreateView to onDestroyView.
 */
package com.obtalin.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.database.DbHelper;
import com.database.model.LocalSongInfo;
import com.database.table.LocalSongTable;
import com.obtalin.R;
import com.obtalin.activity.PlayerVideoActivity;
import com.obtalin.adapter.LocalSongAdapter;
import com.obtalin.event.ClientEvent;
import com.obtalin.model.SingRecordData;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of the local recordings: type 0 the audio ones, type 1 the video ones. In manage mode
 * (ClientEvent 1069 / 1070 for this page) a tap deletes the recording, and a page emptied that way
 * leaves it (1072); 1071 reloads the page.
 */
public class LocalSongFragment extends BaseFragment {
    private int type;
    /**
     * False at the start; only events or emptying the list change it.
     */
    private boolean managing;
    private ListView listView;
    private View emptyView;
    private LocalSongAdapter adapter;

    public static LocalSongFragment newInstance(boolean isFromKtv, int type) {
        LocalSongFragment fragment = new LocalSongFragment();
        Bundle args = new Bundle();
        args.putBoolean("isFromKtv", isFromKtv);
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read again on each onCreateView from the arguments that newInstance set.
        type = getArguments().getInt("type");
        View root = inflater.inflate(R.layout.fragment_local_song, container, false);
        listView = (ListView) root.findViewById(R.id.list);
        emptyView = root.findViewById(R.id.tips_layout);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (managing) {
                    adapter.remove(position);
                    // Called after the removal so an emptied list swaps to the tips view.
                    showList();
                    if (adapter.getCount() == 0) {
                        // nothing left to manage: the page leaves manage mode and tells the screen
                        managing = false;
                        EventBus.getDefault().post(new ClientEvent(1072, type, false));
                    }
                } else if (type == 1) {
                    Intent intent = new Intent(getActivity(), PlayerVideoActivity.class);
                    intent.setData(Uri.parse(adapter.getItem(position).path));
                    startActivity(intent);
                } else {
                    // Type 0 (audio) rows open in place through the adapter.
                    adapter.setOpenView(view, position);
                }
            }
        });
        // Registered after the tap handler is set and before the first load.
        EventBus.getDefault().register(this);
        load();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistered here so events stop once the views they touch are gone.
        EventBus.getDefault().unregister(this);
    }

    /** Reads the recordings of this page's kind off the main thread; files gone from disk are left out. */
    private void load() {
        // Created on the calling main thread and bound to the main looper, so the result is
        // applied there.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<LocalSongInfo> songs = new ArrayList<>();
                List<?> rows = DbHelper.getInstance().query(LocalSongTable.QUERY_ALL_SQL, null, LocalSongInfo.class);
                // A null result from the query yields an empty list and so the tips view.
                for (int i = 0; rows != null && i < rows.size(); i++) {
                    LocalSongInfo song = (LocalSongInfo) rows.get(i);
                    // Keeps a row only when the masked video bit of recordModel equals this page's
                    // type and its file still exists on disk.
                    if ((song.recordModel & SingRecordData.RECORD_MODEL_VIDEO) == type && new File(song.path).exists()) {
                        songs.add(song);
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A fragment detached during the query drops the result.
                        if (getActivity() != null) {
                            // Each load replaces the adapter outright, so a 1071 reload rebuilds
                            // the list from the database.
                            adapter = new LocalSongAdapter(songs, getActivity());
                            listView.setAdapter(adapter);
                            showList();
                        }
                    }
                });
            }
        }).start();
    }

    private void showList() {
        // A null adapter, before the first load ends, counts as empty.
        boolean empty = adapter == null || adapter.getCount() == 0;
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        listView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    public void onEventMainThread(ClientEvent event) {
        // data must be an Integer equal to type; null or any other value skips the event.
        if (!Integer.valueOf(type).equals(event.data)) {
            return;
        }
        if (event.type == 1069 || event.type == 1070) {
            // 1069 turns manage mode on and 1070 turns it off.
            managing = event.type == 1069;
        } else if (event.type == 1071) {
            // A reload leaves the manage mode as it is.
            load();
        }
    }
}

/*
 * Shows a bottom sheet where the user searches songs or queues a bundled aria track. Each edit of
 * the search field goes to onTextChanged. That method filters or clears the KtvSearchAdapter,
 * shows or hides the clear button and updates the empty-result hint. initViews creates the adapter
 * and an ExposureTracker together, and onDestroyView stops the tracker and releases the adapter.
 * The header play button copies an asset into the app's files directory if it is missing, makes it
 * the playing song on KtvManager and sends a JSON song description through KtvManager2. ShowEvent
 * messages on the main thread refresh the adapter or leave for the home screen.
 */
package com.obtalin.ktv.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.obtalin.AppApplication;
import com.obtalin.AppData;
import com.obtalin.R;
import com.obtalin.Configure;
import com.obtalin.activity.SongActivity;
import com.obtalin.adapter.ArtistSongAdapter;
import com.obtalin.dialog.BaseCustomDialog;
import com.obtalin.event.ShowEvent;
import com.obtalin.listener.ItemActionListener;
import com.obtalin.ktv.KtvManager;
import com.obtalin.ktv.KtvManager2;
import com.obtalin.ktv.adapter.KtvSearchAdapter;
import com.obtalin.ktv.utils.KtvAnalyticsHelper;
import com.obtalin.manager.ActivityLauncher;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.SongInfo;
import com.obtalin.util.ExposureTracker;
import com.utils.FileUtils;
import com.utils.RecyclerViewUtils;

import de.greenrobot.event.EventBus;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bottom dialog for choosing a song in a KTV room. Typing filters the search adapter, and the
 * header row queues the bundled aria track. The checkbox writes the original-track setting
 * straight to Configure. The dialog is on the EventBus from onCreate until onDestroyView.
 */
public class ChosenSongDialogFragment extends BaseCustomDialog implements TextWatcher, View.OnClickListener {
    private View rootView;
    private View clearButton;
    private EditText searchInput;
    private RecyclerView resultList;
    private TextView emptyHintText;
    private KtvSearchAdapter songAdapter;
    private View operaItemView;
    private ExposureTracker listHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSize(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        setGravity(Gravity.BOTTOM);
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.chosen_song_dialog_layout, container, false);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        clearButton = rootView.findViewById(R.id.search_del_all);
        // The clear button starts hidden because the field starts empty; onTextChanged shows it
        // once there is text and hides it again when the field is empty.
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(this);

        emptyHintText = (TextView) rootView.findViewById(R.id.tv_content);
        emptyHintText.setOnClickListener(this);

        searchInput = (EditText) rootView.findViewById(R.id.edit_input);
        searchInput.addTextChangedListener(this);
        resultList = (RecyclerView) rootView.findViewById(R.id.list);
        RecyclerViewUtils.setNestedScrolling(resultList,false);
        // The tracker watches resultList and is given the same adapter as the list itself; it runs
        // from here until onDestroyView stops it.
        listHelper = new ExposureTracker(resultList, true);
        listHelper.start();
        rootView.findViewById(R.id.ibtn_search).setOnClickListener(this);
        rootView.findViewById(R.id.cancel).setOnClickListener(this);

        KtvSearchAdapter adapter = new KtvSearchAdapter(this, true);
        listHelper.setAdapter(adapter);
        resultList.setAdapter(adapter);
        songAdapter = adapter;
        songAdapter.setSearchMode(true);
        // Tapping an artist only hides the keyboard. Item clicks, top-bar touches and taps on the
        // empty hint do the same, so any contact with the results closes the soft input.
        songAdapter.setArtistClickListener(new ArtistSongAdapter.ArtistSongClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(searchInput);
            }
        });
        // The screen width in pixels becomes the root's minimum width, so the sheet spans the full
        // display even when its content is narrow.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        rootView.setMinimumWidth(dm.widthPixels);


        // Inflating with a null parent drops the root's XML layout params, so
        // RecyclerView.LayoutParams are set by hand below to make the header match the list width.
        operaItemView = LayoutInflater.from(AppApplication.getContext()).inflate(R.layout.song_opera_arias_item, null);
        operaItemView.setVisibility(View.VISIBLE);
        operaItemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        adapter.addHeaderView(operaItemView);
        // The header's play button is handled in onClick under R.id.btn_play.
        operaItemView.findViewById(R.id.btn_play).setOnClickListener(this);

        CheckBox cbOriginal = (CheckBox) rootView.findViewById(R.id.ktv_play_original_ck);
        Configure settings = Configure.ins();
        boolean isOriginal = settings.isSingUseOriginal();
        // The stored value is applied before the listener is attached, so this initial setChecked
        // does not write the same value back to Configure.
        cbOriginal.setChecked(isOriginal);
        cbOriginal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Configure.ins().setSingUseOriginal(isChecked);
            }
        });
        // Visibility trace: original music not disabled gives visible; disabled with the setting
        // on gives visible, which leaves a way to turn it off; disabled with the setting off gives
        // gone.
        if (!settings.isMusicOriginalDisabled() || isOriginal) {
            cbOriginal.setVisibility(View.VISIBLE);
        } else {
            cbOriginal.setVisibility(View.GONE);
        }
        songAdapter.setItemActionListener(new ItemActionListener() {
            @Override
            public void onItemClick(View v, int pos) {
                hideKeyboard(searchInput);
            }

            @Override
            public boolean onItemLongClick(View v, int pos) {
                // Returning false leaves long clicks unconsumed.
                return false;
            }
        });
        rootView.findViewById(R.id.rl_top_bar).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(searchInput);
                // Returning false lets the touch continue to normal handling after the keyboard is
                // hidden.
                return false;
            }
        });
    }


    /**
     * The hint shows when the adapter is null or reports zero items. An empty info string keeps
     * whatever text the hint already had.
     */
    private void updateEmptyHint(String info, KtvSearchAdapter adapter) {
        boolean empty = adapter == null || adapter.getItemCount() == 0;
        if (!TextUtils.isEmpty(info)) {
            emptyHintText.setText(info);
        }
        emptyHintText.setVisibility(empty
                ? View.VISIBLE
                : View.GONE);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_del_all:
                // Setting empty text fires onTextChanged, which clears the adapter and hides this
                // button, so no extra cleanup is needed here.
                searchInput.setText("");
                break;
            case R.id.cancel:
                dismissAllowingStateLoss();
                break;
            // Opens SongActivity on top without closing this dialog; onResume rebinds the list
            // when the dialog comes back.
            case R.id.ibtn_search: {
                Context context = v.getContext();
                Intent intent = new Intent(context, SongActivity.class);
                context.startActivity(intent);
            }
            break;
            case R.id.btn_play:
                KtvManager ktvManager = KtvManager.getInstance();
                int uid = AppData.getInstance().tokenInfo.uid;
                // A user who is already singing or already waiting in the queue gets no second
                // entry; the dialog just closes.
                if (ktvManager.getCurrentSingerId() == uid) {
                    dismissAllowingStateLoss();
                    return;
                }
                if (ktvManager.isInQueue(uid)) {
                    // 在排麦中
                    dismissAllowingStateLoss();
                    return;
                }
                // 点歌
                hideKeyboard(searchInput);
                SongInfo playingSong = new SongInfo();
                // The asset is copied once into internal storage and reused on later taps. If the
                // copy leaves no file, the dialog closes without setting a song or sending
                // anything.
                File filesDir = getContext().getFilesDir();
                File songFile = new File(filesDir, "qc.mp3");
                if (!songFile.exists()) {
                    FileUtils.copyAssetToFile("qc.mp3", songFile.getAbsolutePath());
                    if (!songFile.exists()) {
                        // 文件还是不存在
                        dismissAllowingStateLoss();
                        return;
                    }
                }
                playingSong.music = songFile.getAbsolutePath();
                ktvManager.setPlayingSong(playingSong);

                // The keys id, name and isChorus are the same ones KtvSingFragment reads back from
                // a queue song's songJson when it builds the user card.
                JSONObject songInfo = new JSONObject();
                try {
                    songInfo.put("id", 0);
                    songInfo.put("name", getString(R.string.sing_opera_arias));
                    songInfo.put("lyric", "");
                    songInfo.put("isChorus", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The uid here comes from UserInfoManager, while the checks above use AppData's
                // token uid; it is turned into a string by concatenation.
                KtvManager2.getInstance().sendSong(
                        300L,
                        UserInfoManager.getInstance().getMyUid()+"",
                        songInfo.toString());
                KtvAnalyticsHelper.getInstance().reportSingOperaArias();
                dismissAllowingStateLoss();
                break;
            case R.id.tv_content:
                hideKeyboard(searchInput);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every row when the dialog returns to the foreground, for example after
        // SongActivity closes.
        if (songAdapter != null) {
            songAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here pairs with the registration in onCreate. The tracker and the adapter
        // are released in the same step.
        EventBus.getDefault().unregister(this);
        if (null != listHelper) {
            listHelper.stop();
        }
        if (null != songAdapter) {
            songAdapter.release();
        }
    }

    public void onEventMainThread(ShowEvent event) {
        int type = event.type;
        switch (type) {
            case ShowEvent.CHOSEN_SONG_DOWNLOADED:
                if (null != songAdapter) {
                    // A finished download refreshes the adapter so rows show the new state; event
                    // type 2093 opens home and closes the dialog.
                    songAdapter.refresh();
                }
                break;
            case 2093:
                ActivityLauncher.getInstance().openHome(getActivity());
                dismissAllowingStateLoss();
                break;
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Non-empty text filters and reveals the clear button; empty text clears the data and then
        // refreshes the adapter's default content.
        if (null != songAdapter) {
            if (!TextUtils.isEmpty(s)) {
                songAdapter.filter(s.toString());
                clearButton.setVisibility(View.VISIBLE);
            } else {
                songAdapter.clearData();
                songAdapter.refresh();
                clearButton.setVisibility(View.GONE);
            }
        }
        // Runs even when the adapter is null, in which case the no-result hint is shown.
        updateEmptyHint(getString(R.string.search_no_result), songAdapter);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Uses the given view's window token with no flags; if that view has no window, nothing is
     * hidden.
     */
    private void hideKeyboard(View view) {
        ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}

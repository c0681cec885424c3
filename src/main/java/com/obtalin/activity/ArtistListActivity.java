/*
 * Lists artists of the type given in the intent, loaded asynchronously through SongDataMgr. Typing
 * filters the list 500 ms after the last change. Tapping an artist hides the keyboard and passes
 * its text to SearchArtistSong, whose search fragments are popped by back before the activity
 * finishes. The load listener is registered in initViews and removed in onActivityDestroy.
 */
package com.obtalin.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.controller.SearchArtistSong;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.manager.SystemBarTintManager;
import com.obtalin.model.ArtistInfo;
import com.obtalin.task.TaskConst;
import com.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class ArtistListActivity extends BaseActivity implements SongDataMgr.OnLoadDataListener{
    private static final String TAG = ArtistListActivity.class.getSimpleName();
    private ListView mListView;
    private EditText mEditText;
    private ArrayAdapter<ArtistInfo> mAdapter;
    /**
     * Reused buffer for filter matches, cleared on each filter run.
     */
    private List<ArtistInfo> mTempList = new ArrayList<>();
    /**
     * The full list from the latest load. Filtering always starts from it, and empty text restores
     * it.
     */
    private List<ArtistInfo> mData;
    private String mLastWord;
    private View mIconView;
    private Handler mHandler = new Handler();
    /**
     * Removed and re-posted on every text change, so typing "abc" quickly runs filterArtist once,
     * 500 ms after the last letter.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            filterArtist();
        }
    };

    private SearchArtistSong mSearchSongController;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_artist_list);
        mSearchSongController = new SearchArtistSong(this);
        initViews();
    }

    /**
     * Also wires the toolbar back arrow: popFragment returns false when no search fragment is
     * left, and only then does the activity finish.
     */
    @Override
    public void setSystemStatusBarTintEnabled(boolean enabled) {
        View backView = findViewById(R.id.action_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSearchSongController.popFragment()) {
                    finish();
                }
            }
        });

        // The translucent status bar flag exists only from KitKat on. setFlags sets or clears it
        // under the mask depending on enabled.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(enabled ? WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS : 0, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(enabled);
            if (enabled) {
                setStatusBarTint(tintManager);
            }
        }
    }

    private void initViews() {
        mListView = (ListView) findViewById(R.id.list);
        mEditText = (EditText) findViewById(R.id.artist_search_et);
        mIconView = findViewById(R.id.artist_search_tv);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                mHandler.removeCallbacks(mRunnable);
                mHandler.postDelayed(mRunnable, 500);
                // The search icon is hidden while the field has text and shown again when it is
                // empty.
                if (charSequence.length() > 0) {
                    if (mIconView.getVisibility() == View.VISIBLE) {
                        mIconView.setVisibility(View.GONE);
                    }
                } else{
                    if (mIconView.getVisibility() != View.VISIBLE) {
                        mIconView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // type defaults to 1 when the intent lacks it, and selects which artist list is loaded.
        int type = getIntent().getIntExtra("type", 1);
        String title = getIntent().getStringExtra("name");
        TextView tv = (TextView)findViewById(R.id.action_title);
        tv.setText(title);
        mSearchSongController.setTitleName(title);

        // 歌手列表加载任务
        SongDataMgr.getInstance().addOnLoadDataListener(this, TaskConst.GET_ARTIST_LIST);
        SongDataMgr.getInstance().loadArtistList(type);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                hideInputPanel();
                // The search term is the item's toString, the same text ArrayAdapter shows in the
                // row.
                mSearchSongController.search(adapterView.getItemAtPosition(position).toString());
            }
        });
    }

    public void hideInputPanel() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    /**
     * Does nothing until the first load has created the adapter. Matching is a case-sensitive
     * substring test: "Li" keeps names containing "Li" but not "li".
     */
    private void filterArtist() {
        if (mAdapter == null) {
            return;
        }
        CharSequence cs = mEditText.getText();
        String words;
        if (cs == null || mEditText.getText().length() == 0) {
            words = "";
        } else {
            words = cs.toString();
        }
        if (words.equals(mLastWord)) {
            // 如果内容相同，避免重新过滤
            return;
        }
        if (words.length() <= 0) {
            // Empty text restores the full list instead of filtering.
            mAdapter.clear();
            mAdapter.addAll(mData);
            return;
        }
        mTempList.clear();
        for(ArtistInfo info : mData) {
            if (info.name.contains(words)) {
                mTempList.add(info);
            }
        }
        mAdapter.clear();
        mAdapter.addAll(mTempList);
    }


    @Override
    public void onLoadDataFinish(List<?> list, int task) {
        LogUtils.d(TAG, "list onLoadDataFinish");
        if (list != null) {
            // The list is assumed to hold ArtistInfo, since the listener is registered only for
            // GET_ARTIST_LIST.
            List<ArtistInfo> data = (List<ArtistInfo>) list;
            mData = data;
            if (mAdapter == null) {
                // The adapter gets its own copy, because clear() on an ArrayAdapter empties its
                // backing list and mData must survive filtering.
                ArrayList<ArtistInfo> artistList = new ArrayList<>(data.size());
                artistList.addAll(data);
                mAdapter = new ArrayAdapter<>(this, R.layout.simple_expand_item, R.id.expand_item_name, artistList);
                mListView.setAdapter(mAdapter);
            } else {
                // Later loads replace the rows with the full list; filter text already typed is
                // not applied again here.
                mAdapter.clear();
                mAdapter.addAll(data);
            }
        }
    }

    @Override
    public void onError(int i, String s) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first pops a search fragment and consumes the key; only with none left does default
        // handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mSearchSongController.popFragment()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityDestroy() {
        // Hides the keyboard before teardown, and stops listening for artist list results so the
        // loader no longer reaches this activity.
        hideInputPanel();
        super.onActivityDestroy();
        SongDataMgr.getInstance().removeOnLoadDataListener(TaskConst.GET_ARTIST_LIST);
    }
}

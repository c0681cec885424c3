/*
 * Runs a search screen with four result tabs (songs, singers, chorus, users) fed by one text box,
 * plus a saved search history list and a hot search tag area filled from a server command. A
 * search sends the keyword to the fragment on the selected tab when that fragment is a
 * KeywordListener. It uses a per-tab HistoryChecker so that tab switches reload only tabs whose
 * keyword is stale. Song and chorus searches are added to the shared history, which is saved on
 * view teardown if it changed. Tabs must be set up before the history list, because a tap on a
 * history row calls search, which reads the tabs.
 */
package com.obtalin.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.http.Response;
import com.http.request.HttpError;
import com.http.request.HttpRequest;
import com.obtalin.R;
import com.obtalin.adapter.BaseListAdapter;
import com.obtalin.adapter.SimpleFragmentPagerAdapter;
import com.obtalin.component.FlowLayout;
import android.support.v7.widget.LinearLayoutManager;
import com.obtalin.manager.BannerRequestManager;
import com.obtalin.model.HotSearchTag;
import com.obtalin.util.BannerRequest;
import com.obtalin.util.DensityUtils;
import com.obtalin.util.DividerItemDecoration;
import com.obtalin.util.HistoryChecker;
import com.obtalin.util.IoUtils;
import com.obtalin.util.KeywordListener;
import com.obtalin.util.NavigationUtils;
import com.obtalin.util.RequestCallback;
import com.obtalin.util.SearchHistoryManager;
import com.obtalin.util.ToastUtils2;
import com.obtalin.family.utils.KeyboardUtils;

import java.util.List;
import java.util.Map;

public class SearchFragment extends BaseLazyFragment implements View.OnClickListener, RequestCallback {

    private EditText inputEdit;
    private View hintLayout, historyLayout;
    private View delAllView;
    private TabLayout mTab;
    private BaseFragment[] fragments;
    private String[] titles;
    private BaseListAdapter<String> historyAdapter;

    private SearchHistoryManager historyManager;

    private BannerRequestManager requestManager;
    private BannerRequest hotSearchRequest;

    private HistoryChecker[] checkers;

    /**
     * Read from the arguments in onCreateView and passed to each tab's fragment when setupTabs
     * builds them in initView.
     */
    private int fromType = 0;
    /**
     * Set by any search that adds to history. historyManager.save() runs on view teardown only
     * when this is true.
     */
    private boolean historyChanged = false;

    public static SearchFragment newInstance(int fromType) {
        SearchFragment searchFragment = new SearchFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("key_from_type", fromType);
        searchFragment.setArguments(bundle);
        return searchFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            fromType = args.getInt("key_from_type", 0);
        }
        return inflater.inflate(R.layout.fragment_search, null);
    }

    @Override
    protected void initView(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        historyManager = SearchHistoryManager.getInstance();

        inputEdit = (EditText) findViewById(R.id.input);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.btn_search).setOnClickListener(this);
        findViewById(R.id.btn_clean_history).setOnClickListener(this);
        delAllView = findViewById(R.id.search_del_all);
        delAllView.setOnClickListener(this);

        hintLayout = findViewById(R.id.layout_search_hint);
        historyLayout = findViewById(R.id.layout_history);

        // Must run before any search can fire, because search reads mTab, fragments and checkers.
        setupTabs(rootView);

        tryToInitView();

        inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // A search from the keyboard re-sends the keyword even when it matches the
                    // tab's last one.
                    boolean forceSearch = true;
                    if (search(forceSearch, v.getText().toString())) {
                        KeyboardUtils.hideKeyboard(inputEdit);
                    }
                    // Consumes the search action even when the input was empty and search only
                    // showed a toast.
                    return true;
                }
                return false;
            }
        });

        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the text brings the hint back. Typing does not hide it; only a search
                // does.
                if (TextUtils.isEmpty(s.toString())) {
                    setHintVisible(true);
                }
            }
        });

        // 请求热搜榜
        requestManager = BannerRequestManager.getInstance();
        HttpRequest request = new HttpRequest();
        request.addCmd("melody._hotSearch");
        // Responses come back through this fragment's onSuccess/onError, matched by the command
        // name.
        hotSearchRequest = new BannerRequest(requestManager, this);
        requestManager.addRequest(hotSearchRequest, request);
        requestManager.setPriority(5);
    }

    /**
     * The hint panel and the clear-input button are shown alternately, never together.
     */
    private void setHintVisible(boolean visible) {
        hintLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        delAllView.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    private void setupTabs(View rootView) {
        ViewPager mViewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        mTab = (TabLayout) rootView.findViewById(R.id.tabLayout);
        // Tab indexes are fixed: search relies on index 2 for keyword type 1 and on indexes 0 and
        // 2 for recording history.
        fragments = new BaseFragment[4];
        fragments[0] = SongChooseListFragment.newInstanceWithOptions("melody._search", fromType, false, false, false, false);
        fragments[1] = SingerListFragment.newInstance("artist._searchArtist", fromType, false, false, false);
        // 处理合唱改为使用歌曲搜索列表
        fragments[2] = SongChooseListFragment.newInstanceWithOptions("melody._search", fromType, false, false, false, false);
        fragments[3] = UserSearchFragment.newInstance("user.searchUser", false, false, false);

        // Each tab has its own checker, so a keyword that has already loaded on one tab still
        // counts as new for the others.
        checkers = new HistoryChecker[fragments.length];
        for (int i = 0; i < checkers.length; i++) {
            checkers[i] = new HistoryChecker();
        }

        titles = new String[fragments.length];
        titles[0] = getString(R.string.search_tab_songs);
        titles[1] = getString(R.string.search_tab_singer);
        titles[2] = getString(R.string.search_tab_chorus);
        titles[3] = getString(R.string.search_tab_user);

        mViewPager.setAdapter(new SimpleFragmentPagerAdapter(getChildFragmentManager(), fragments) {
            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        // Keeps all four pages created across tab switches, so results loaded on a tab survive
        // moving away and back.
        mViewPager.setOffscreenPageLimit(fragments.length);
        mTab.setupWithViewPager(mViewPager);

        mTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Switching tabs runs an unforced search. For example, after searching "abc" on
                // Songs, moving to Singers loads "abc" there because its checker has not seen it.
                // Moving back to Songs does not reload.
                String word = inputEdit.getText().toString();
                if (!TextUtils.isEmpty(word)) {
                    boolean forceSearch = false;
                    search(forceSearch, word);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public void onSuccess(String cmd, Object result, Map<String, String> params) {
        if ("melody._hotSearch".equals(cmd)) {
            Response response = new Response(result.toString());
            // Failed responses and errors are ignored, leaving the hot search area as the layout
            // first shows it.
            if (response.isSuccess()) {
                List<HotSearchTag> tags = HotSearchTag.parseList(response.getData());
                showHotSearch(tags);
            }
        }
    }

    @Override
    public void onError(String cmd, HttpError error, Map<String, String> params) {

    }

    /**
     * An empty tag list hides the whole section. Otherwise the flow layout is emptied before the
     * chips are added, so a repeated response does not duplicate them.
     */
    private void showHotSearch(List<HotSearchTag> tags) {
        View searchBg = findViewById(R.id.layout_hot_search);
        if (IoUtils.isEmpty(tags)) {
            searchBg.setVisibility(View.GONE);
        } else {
            searchBg.setVisibility(View.VISIBLE);

            FlowLayout logLayout = (FlowLayout) findViewById(R.id.hot_search_flow_layout);
            logLayout.removeAllViews();
            // One listener serves every chip. It reads the HotSearchTag stored on the view by
            // setTag and opens a separate search through NavigationUtils instead of searching in
            // place.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HotSearchTag hotSearchTag = (HotSearchTag) v.getTag();
                    if (hotSearchTag != null) {
                        NavigationUtils.openSearch(hotSearchTag.keyword, false, 0, false);
                    }
                }
            };

            for (HotSearchTag tag : tags) {
                CheckedTextView textView = (CheckedTextView) View.inflate(getContext(), R.layout.item_hot_search_tag, null);
                textView.setText(tag.title);
                textView.setTag(tag);
                textView.setOnClickListener(onClickListener);
                logLayout.addView(textView);
            }
        }
    }

    /**
     * Only the full-change callback is overridden, so the history section's visibility follows
     * notifyDataSetChanged (as in refreshHistory) and the direct call in tryToInitView.
     */
    private final RecyclerView.AdapterDataObserver historyObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            historyLayout.setVisibility(historyAdapter.isEmpty() ? View.GONE : View.VISIBLE);
        }
    };

    /**
     * Builds the history list. The observer is registered before data is loaded, and onChanged is
     * called at the end so visibility matches the loaded history right away.
     */
    private void tryToInitView() {
        final RecyclerView historyList = (RecyclerView) findViewById(R.id.history_list);
        historyAdapter = new BaseListAdapter<String>(this) {
            @Override
            public void onBindItem(BaseListAdapter<String>.ViewHolder holder, String bean, int position, int viewType) {
                TextView textView = (TextView) holder.getView(R.id.search_item_text);
                textView.setText(bean);
            }

            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.search_list_simple_item;
            }
        };
        historyAdapter.setItemClickCallback(new BaseListAdapter.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int pos) {
                String key = historyAdapter.getItem(pos);
                // Filling the box with a non-empty key leaves the hint alone. The unforced search
                // then reloads only if the current tab has not already loaded this word.
                inputEdit.setText(key);
                boolean forceSearch = false;
                if (search(forceSearch, key)) {
                    KeyboardUtils.hideKeyboard(inputEdit);
                }
            }
        });
        historyAdapter.registerAdapterDataObserver(historyObserver);
        historyAdapter.setData(historyManager.getHistory());
        historyList.setLayoutManager(new LinearLayoutManager(getContext()));
        int dp_search_space_left = DensityUtils.dp2px(getContext(), 12.0f);
        int dp_search_space_top = DensityUtils.dp2px(getContext(), 0.5f);
        historyList.addItemDecoration(new DividerItemDecoration(false, new ColorDrawable(Color.parseColor("#eaeaea")), dp_search_space_left, 0, dp_search_space_top, false, true));
        historyList.setAdapter(historyAdapter);

        historyObserver.onChanged();
    }

    @Override
    public void onClick(View v) {
        // Clearing the input triggers the TextWatcher, which shows the hint again. Clean history
        // empties both the store and the adapter, then refreshHistory notifies the observer, which
        // hides the history section.
        switch (v.getId()) {
            case R.id.back:
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
                break;
            case R.id.btn_search: {
                boolean forceSearch = true;
                if (search(forceSearch, inputEdit.getText().toString())) {
                    KeyboardUtils.hideKeyboard(inputEdit);
                }
            }
            break;
            case R.id.search_del_all:
                inputEdit.setText("");
                break;
            case R.id.btn_clean_history: {
                historyManager.clear();
                historyAdapter.clear();
                refreshHistory();
            }
            break;
        }
    }

    @Override
    protected void onFragmentDestroyView() {
        super.onFragmentDestroyView();
        // Unhooks the hot search callback so a late response does not reach this destroyed view,
        // and detaches the history observer before clearing the adapter.
        requestManager.removeListener(hotSearchRequest);
        if (historyAdapter != null) {
            historyAdapter.unregisterAdapterDataObserver(historyObserver);
            historyAdapter.clear();
        }
        if (historyChanged) {
            historyManager.save();
        }
    }

    // forceSearch 为 true 时总是搜索，否则仅在关键词变化时搜索
    private boolean search(boolean forceSearch, String word) {
        // An empty word shows a toast and returns false, so callers keep the keyboard open. Any
        // non-empty word returns true, even when the tab's fragment is not a KeywordListener.
        if (TextUtils.isEmpty(word)) {
            ToastUtils2.show(R.string.input_empty, Gravity.CENTER);
            return false;
        }
        int currentItem = mTab.getSelectedTabPosition();
        BaseFragment fragment = fragments[currentItem];
        if (fragment != null && fragment instanceof KeywordListener) {
            // checkChanged is evaluated before forceSearch, so the checker records the word even
            // on forced searches and stays current.
            if (checkers[currentItem].checkChanged(word) || forceSearch) {
                ((KeywordListener) fragment).setKeyword(currentItem == 2 ? 1 : 0, word);
                if (currentItem == 0 || currentItem == 2) {
                    historyManager.add(word);
                    historyChanged = true;
                    refreshHistory();
                }
            }
            // The hint hides after any search on a KeywordListener tab, even when no reload was
            // needed.
            setHintVisible(false);
        }
        return true;
    }

    /**
     * Re-reads the full history from the manager and notifies the adapter, which also updates the
     * section's visibility through the observer.
     */
    private void refreshHistory() {
        historyAdapter.setData(historyManager.getHistory());
        historyAdapter.notifyDataSetChanged();
    }
}

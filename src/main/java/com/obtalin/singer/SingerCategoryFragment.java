/*
 * Shows four tabs of singer tags, with index 0 to 3 for the hot, male, female and orchestra
 * layouts. Each tab has its own TagFlowLayout and adapter, and the screen also has a search box, a
 * letter side bar, and loading and error layouts. Selecting a tab either shows its cached adapter,
 * rebinding it if the presenter now holds a different list, or asks the presenter to load that
 * tab. Results come back through showSingers or showLoadError, and non-null results or errors for
 * a tab that is no longer current are ignored. Typed text is debounced and then passed to
 * presenter.search for the current tab. setPresenter must run before the first tab is selected,
 * because selectTab and the listeners dereference presenter.
 */
package com.obtalin.singer;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.component.SideBar;
import com.obtalin.fragments.BaseFragment;
import com.obtalin.singer.model.SingerItem;
import com.obtalin.util.ToastUtils2;
import com.utils.Logger;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;

public class SingerCategoryFragment extends BaseFragment implements View.OnClickListener, SingerCategoryContract.View2 {
    /**
     * Four parallel arrays indexed by tab. An adapters slot stays null until that tab's data has
     * been bound once, and selectTab uses that to choose between showing cached data and loading.
     */
    private TagFlowLayout[] flowLayouts = new TagFlowLayout[4];
    private View[] tabLayouts = new View[4];
    private View[] tabViews = new View[4];
    private SingerCategoryAdapter[] adapters = new SingerCategoryAdapter[4];

    private View loadingLayout;
    private View errorLayout;
    private SideBar sideBar;
    private EditText searchEdit;

    private SingerCategoryContract.Presenter presenter;
    /**
     * -1 means no tab is selected, so the first selectTab(0) is not skipped by the same-tab check.
     * It is reset in onCreateView because the views are new.
     */
    private int currentTab = -1;
    /**
     * Bound to the main looper: it runs the debounced search and moves results delivered by
     * showSingers onto the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // The search is skipped until the current tab has had data bound at least once.
            if (currentTab >= 0 && adapters[currentTab] != null) {
                presenter.search(searchEdit.getText().toString(), currentTab);
            }
        }
    };

    public static SingerCategoryFragment newInstance() {
        return new SingerCategoryFragment();
    }

    public SingerCategoryFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_singer_category, null);
        currentTab = -1;
        initViews(view);
        // The first tab is selected 350 ms after inflation rather than inside onCreateView, so the
        // presenter must be set by then.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                selectTab(0);
            }
        }, 350);
        return view;
    }

    private void initViews(View view) {
        bindFlowLayouts(flowLayouts, new int[]{R.id.singer_hot_flow_layout,
                R.id.singer_male_flow_layout, R.id.singer_female_flow_layout, R.id.singer_orchestra_flow_layout}, view);
        loadingLayout = view.findViewById(R.id.singer_loading_layout);
        errorLayout = view.findViewById(R.id.error_layout);
        errorLayout.findViewById(R.id.button1).setOnClickListener(this);

        // Clearing the text fires onTextChanged, which hides this button and schedules a search
        // with an empty query.
        final View clearButton = view.findViewById(R.id.im_contact_del_all);
        final EditText editText = (EditText) view.findViewById(R.id.singer_search_et);
        searchEdit = editText;
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Each change cancels the pending search, so it runs once, 500 ms after the last
            // change. For example, three letters typed 100 ms apart give one search about 500 ms
            // after the third letter.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // debounce the search while the user is typing
                handler.removeCallbacks(searchRunnable);
                handler.postDelayed(searchRunnable, 500);
                // The clear button is visible only while there is text. The visibility checks
                // avoid setting the state it already has.
                if (s.length() == 0) {
                    if (clearButton.getVisibility() == View.VISIBLE) {
                        clearButton.setVisibility(View.GONE);
                    }
                } else {
                    if (clearButton.getVisibility() != View.VISIBLE) {
                        clearButton.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        sideBar = (SideBar) view.findViewById(R.id.sidebar);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnLetterChangedListener() {
            @Override
            public void onLetterChanged(String letter) {
                // Scrolls the current tab's adapter to the first character of the touched letter.
                // Nothing happens before that tab's data is bound.
                if (adapters[currentTab] != null) {
                    adapters[currentTab].scrollToLetter(letter.charAt(0));
                }
            }
        });
        sideBar.setTextView((TextView) view.findViewById(R.id.tv_dialog));

        int[] tabLayoutIds = new int[] {R.id.singer_category_hot_layout,
                R.id.singer_category_male_layout, R.id.singer_category_female_layout, R.id.singer_category_orchestra_layout};
        int[] tabViewIds = new int[] {R.id.singer_category_hot_view,
                R.id.singer_category_male_view, R.id.singer_category_female_view, R.id.singer_category_orchestra_view};
        // Index i pairs the i-th layout id with the i-th indicator id, in the same order as the
        // flow layout ids. onClick maps these layout ids back to the same indices.
        for (int i = 0, c = tabLayoutIds.length; i < c; i++) {
            bindTab(view, i, tabLayoutIds[i], tabViewIds[i]);
        }
    }

    private void bindFlowLayouts(TagFlowLayout[] flowLayouts, int[] ids, View view) {
        // The fill order of ids defines each tab index, so the id arrays in initViews must keep
        // the same order.
        for (int i = 0, c = ids.length, j = 0; i < c; i++, j++) {
            flowLayouts[j] = (TagFlowLayout) view.findViewById(ids[j]);
            // The adapter is read from the clicked parent, so one listener shape serves all four
            // layouts. Items whose state is not STATE_SINGER are not consumed; a STATE_SINGER item
            // passes its singerId to presenter.loadSingers.
            flowLayouts[j].setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
                @Override
                public boolean onTagClick(View view, int position, FlowLayout parent) {
                    SingerCategoryAdapter adapter = (SingerCategoryAdapter) ((TagFlowLayout)parent).getAdapter();
                    if (adapter.getItem(position).state != SingerItem.STATE_SINGER) {
                        return false;
                    }
                    SingerItem item = adapter.getItem(position);
                    presenter.loadSingers(item.singerId);
                    return true;
                }
            });
        }
    }

    /**
     * The indicator view is looked up inside its own tab layout. A click on the layout goes to
     * onClick, which maps its id to the tab.
     */
    private void bindTab(View fragmentView, int tab, int layoutId, int viewId) {
        tabLayouts[tab] = fragmentView.findViewById(layoutId);
        tabViews[tab] = tabLayouts[tab].findViewById(viewId);
        tabLayouts[tab].setOnClickListener(this);
    }

    @Override
    public void showArtistNotFound() {
        ToastUtils2.show(R.string.cannot_find_artist);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.singer_category_hot_layout:
                selectTab(0);
                break;
            case R.id.singer_category_male_layout:
                selectTab(1);
                break;
            case R.id.singer_category_female_layout:
                selectTab(2);
                break;
            case R.id.singer_category_orchestra_layout:
                selectTab(3);
                break;
            // The retry button hides the error layout and reloads whichever tab is current.
            case R.id.button1:
                errorLayout.setVisibility(View.GONE);
                requestSingers(currentTab);
                break;
        }
    }

    private void selectTab(int tab) {
        synchronized (this) {
            // Tapping the active tab again returns here, so it neither clears the search nor
            // reloads.
            if (currentTab == tab) {
                return;
            }
            long start = System.currentTimeMillis();
            if (errorLayout.getVisibility() == View.VISIBLE) {
                errorLayout.setVisibility(View.GONE);
            }
            // Every tab except the chosen one has its flow layout hidden. The chosen one is shown
            // below if it has an adapter, or later by bindAdapter after a load.
            for (int i = 0, c = tabLayouts.length; i < c; i++) {
                if (tab == i) {
                    tabLayouts[i].setBackgroundColor(Color.WHITE);
                    tabViews[i].setVisibility(View.VISIBLE);
                    currentTab = i;
                } else {
                    tabLayouts[i].setBackgroundColor(Color.TRANSPARENT);
                    tabViews[i].setVisibility(View.GONE);
                    flowLayouts[i].setVisibility(View.GONE);
                }
            }
            // Switching tabs clears the search text. Through the TextWatcher, this schedules a
            // search with an empty query for the new tab.
            if (searchEdit.getText() != null && searchEdit.getText().length() > 0) {
                searchEdit.setText("");
            }

            // A visited tab shows its cached adapter; a first visit triggers a load instead.
            SingerCategoryAdapter adapter = adapters[tab];
            if (adapter != null) {
                flowLayouts[tab].setVisibility(View.VISIBLE);
                // This is a reference comparison, not equals. Passing true to updateSingers binds
                // at once on this thread.
                if (presenter.getSingers(tab) != adapter.getItems()) {
                    // the presenter holds another list than the adapter, rebind it
                    updateSingers(tab, presenter.getSingers(tab), true);
                }
            } else {
                requestSingers(tab);
            }
            Logger.log("SCF", "setAdapter waste time:"+(System.currentTimeMillis()-start));
        }
    }

    /**
     * Does nothing without a presenter. Otherwise it shows the loading layout and hides the side
     * bar until results are bound.
     */
    private void requestSingers(int tab) {
        if (presenter == null) {
            return;
        }
        loadingLayout.setVisibility(View.VISIBLE);
        sideBar.setVisibility(View.GONE);
        presenter.loadSingers(tab);
    }

    public void updateSingers(final int tab, final List<SingerItem> singers, boolean isRunOnUiThread) {
        // Non-null results for another tab are dropped, while null passes this check. For example,
        // if tab 1's load returns after the user moved to tab 2, adapters[1] stays null, so
        // revisiting tab 1 requests it again.
        if (currentTab != tab && singers != null) {
            return;
        }
        SingerCategoryAdapter adapter = adapters[tab];
        // Skips rebinding when the list is the same object the presenter holds for the current tab
        // and the adapter already holds.
        if (adapter != null && singers == presenter.getSingers(currentTab)
                && singers == adapter.getItems()) {
            return;
        }
        // showSingers always passes false, so results from the presenter are posted to the main
        // looper, even when they arrive on the UI thread.
        if (isRunOnUiThread) {
            bindAdapter(tab, singers);
        } else {
            Logger.log("SCF", "isC:"+(Looper.getMainLooper().getThread() == Thread.currentThread()));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bindAdapter(tab, singers);
                }
            });
        }
    }

    private void bindAdapter(int tab, final List<SingerItem> singers) {
        loadingLayout.setVisibility(View.GONE);
        sideBar.setVisibility(View.VISIBLE);
        TagFlowLayout flowLayout = flowLayouts[tab];
        flowLayout.setVisibility(View.VISIBLE);
        // The adapter works on a copy, so later changes to the caller's list do not reach it until
        // it is rebound.
        ArrayList<SingerItem> list = new ArrayList<>(singers);
        SingerCategoryAdapter adapter = new SingerCategoryAdapter(list);
        flowLayout.setAdapter(adapter);
        // Storing the adapter marks the tab as loaded for selectTab and enables search and
        // side-bar scrolling for it.
        adapters[tab] = adapter;
    }

    @Override
    public void showSingers(int tab, List<SingerItem> singers) {
        updateSingers(tab, singers, false);
    }

    @Override
    public void showLoadError(int tab, String errorTip, int retCode) {
        // Errors for a tab other than the current one are ignored. The retry button later reloads
        // currentTab.
        if (currentTab != tab) {
            return;
        }
        loadingLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void setPresenter(SingerCategoryContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

}

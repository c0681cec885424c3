/*
 * Shows one family's page as the view side of a presenter pair: FamilyPresenter, built with the
 * family id from the launching intent, loads data and calls back into the FamilyContract.View
 * methods here. Those callbacks fill the info view, header and lists, set loading states and open
 * dialogs. Tabs built from a string array switch which of three stacked views is visible and
 * report the index to the presenter. The manage button's label and icon follow the user's role,
 * derived in showFamilyInfo. Its clicks, the contribution button and the confirm dialog's positive
 * button are forwarded to the presenter. The app bar's collapse state toggles the title, and the
 * status bar inset pads the menu row.
 */
package com.obtalin.family.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.Transformation;
import com.http.HttpJsonResponse;
import com.task.HttpJsonTask;
import com.obtalin.AppData;
import com.obtalin.R;
import com.obtalin.adapter.BaseRecyclerAdapter2;
import com.obtalin.adapter.SimplePagerAdapter;
import com.obtalin.activity.BaseActivity;
import com.obtalin.activity.BlackListActivity;
import com.obtalin.activity.WebViewActivity;
import com.obtalin.controller.LoginController;
import com.obtalin.component.DrawableCenterTextView;
import com.obtalin.component.LoadMoreView;
import com.obtalin.component.LoadingLayout;
import com.obtalin.component.pulltorefresh.PullToRefreshBase;
import com.obtalin.component.pulltorefresh.PullToRefreshRecyclerView;
import com.obtalin.component.ultraptr.mvc.NetworkUtils;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.dialog.BottomOptionsDialog;
import com.obtalin.family.adapter.FamilyRankAdapter;
import com.obtalin.family.presenter.FamilyContract;
import com.obtalin.family.presenter.FamilyPresenter;
import com.obtalin.family.dialog.FamilyContributeDialog;
import com.obtalin.family.model.FamilyInfo;
import com.obtalin.family.utils.AppBarStateChangeListener;
import com.obtalin.family.views.FamilyDynamicHeaderView;
import com.obtalin.family.views.FamilyInfoView;
import com.obtalin.family.views.TipContentView;
import com.obtalin.manager.ActivityLauncher;
import com.obtalin.manager.StatusBarHelper;
import com.obtalin.util.DialogUtils2;
import com.obtalin.util.ExceptionLogUtil;
import jp.wasabeef.glide.transformations.RoundedCornersTransformation;
import com.obtalin.util.ToastUtils2;
import com.utils.ViewInject;
import com.utils.ViewInjector;
import com.utils.ScrollListener;
import com.utils.RecyclerViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FamilyActivity extends BaseActivity implements TabLayout.OnTabSelectedListener, View.OnClickListener,
        LoadingLayout.ReloadCallback, BottomOptionsDialog.OptionListener, FamilyContract.View, AppBarStateChangeListener.OnStateChangeListener, ScrollListener.ScrollCallback {
    @ViewInject(id = R.id.img_bg)
    private ImageView img_bg;
    @ViewInject(id = R.id.tabs)
    private TabLayout tabs;
    @ViewInject(id = R.id.vp_container)
    private ViewPager vp_container;
    @ViewInject(id = R.id.appbar)
    private AppBarLayout appbarLayout;
    @ViewInject(id = R.id.toolbar)
    private Toolbar toolbar;
    @ViewInject(id = R.id.list1)
    private PullToRefreshRecyclerView mRefreshView;
    @ViewInject(id = R.id.list2)
    private PullToRefreshRecyclerView mRankRefreshView;
    @ViewInject(id = R.id.list3)
    private PullToRefreshRecyclerView mHistoryRefreshView;
    @ViewInject(id = R.id.loading_view_2)
    private LoadingLayout loading_view_2;
    @ViewInject(id = R.id.loading_layout_3)
    private LoadingLayout loading_layout_3;
    @ViewInject(id = R.id.action_title)
    private View titleView;
    @ViewInject(id = R.id.ll_menu)
    private LinearLayout ll_menu;

    @ViewInject(bindClick = true, id = R.id.btn_contribution)
    private DrawableCenterTextView btn_contribution;
    @ViewInject(bindClick = true, id = R.id.btn_manage)
    private DrawableCenterTextView btn_manage;
    @ViewInject(bindClick = true, id = R.id.tv_more)
    private View tv_more;

    /**
     * Created in onActivityCreate and replaceable through setPresenter; callers check it for null
     * before use.
     */
    private FamilyPresenter presenter;
    /**
     * Stays 0 when the intent carries no family_id extra.
     */
    private int familyId;
    /**
     * Assigned only in setDynamicAdapter, when the adapter passed in is a BaseRecyclerAdapter2.
     */
    private FamilyDynamicHeaderView headerView;
    private FamilyInfoView infoView;
    private ScrollListener scrollListener;

    private RecyclerView dynamicRecycler;
    private RecyclerView rankRecycler;
    private RecyclerView historyRecycler;
    /**
     * Also created in setDynamicAdapter; setLoadMoreState does nothing while it is null.
     */
    private LoadMoreView loadMoreView;

    /**
     * The last non-null family given to showFamilyInfo; the menu and contribute dialog check it
     * before use.
     */
    private FamilyInfo family;
    /**
     * Both icons are loaded on the first updateManageButton call and reused afterwards.
     */
    private Drawable addIcon;
    private Drawable manageIcon;
    /**
     * Holds at most one dialog; showContributeDialog dismisses the old one before making another.
     */
    private FamilyContributeDialog contributeDialog;
    /**
     * Role from the last showManageOptions call, reused when a manage option is later picked.
     */
    private int manageType;
    private AlertDialog reportDialog;
    private AlertDialog confirmDialog;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        View contentView = getLayoutInflater().inflate(R.layout.activity_family, null);
        setContentView(contentView);
        // Must run before any field access below, since the annotated view fields stay null until
        // injected.
        ViewInjector.inject(this, contentView, this);
        try {
            // A failure here leaves familyId at 0, and the presenter is built with that value.
            familyId = getIntent().getIntExtra("family_id", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        presenter = new FamilyPresenter(this, this, familyId);
        toolbar.setTitle(null);

        appbarLayout.addOnOffsetChangedListener(new AppBarStateChangeListener(this));

        // Pulling is off on all three lists; the dynamics list pages through the scroll listener
        // and the load-more footer instead.
        mRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
        mRankRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
        mHistoryRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
        dynamicRecycler = (RecyclerView) mRefreshView.getRefreshableView();
        rankRecycler = (RecyclerView) mRankRefreshView.getRefreshableView();
        historyRecycler = (RecyclerView) mHistoryRefreshView.getRefreshableView();
        infoView = new FamilyInfoView(this);
        // The pager's single page is infoView; tab selection is handled by showTab, not by paging.
        vp_container.setAdapter(new SimplePagerAdapter(java.util.Collections.<View>singletonList(infoView)));

        // One tab is added per array entry, but showTab switches views only for indices 0, 1 and
        // 2.
        String[] tabArray = getResources().getStringArray(R.array.family_tab_menu);
        if (tabArray != null) {
            int tabCount = tabArray.length;
            for (int i = 0; i < tabCount; i++) {
                String name = tabArray[i];
                TabLayout.Tab tab = tabs.newTab();
                tab.setText(name);
                tabs.addTab(tab);
            }
        }
        tabs.addOnTabSelectedListener(this);
        RecyclerViewUtils.setupWithDivider(dynamicRecycler, R.drawable.divider_line_drawable2);
        RecyclerViewUtils.setupWithDivider(rankRecycler, R.drawable.divider_line_ebebeb_15);
        RecyclerViewUtils.setup(historyRecycler);

        scrollListener = new ScrollListener(this);
        // Only the dynamics list gets the scroll listener, so onLoadMore is called for that list.
        dynamicRecycler.addOnScrollListener(scrollListener);
        // Placeholder adapter until the presenter supplies one through setRankAdapter.
        rankRecycler.setAdapter(new FamilyRankAdapter());

        // A role of -1 shows the join icon and label until the family has loaded.
        updateManageButton(-1);
        ((TipContentView) loading_view_2.getEmptyView()).showEmptyTip("\t\t\t\t" + getString(R.string.family_no_contribution_rank));
        ((TipContentView) loading_view_2.getFailureView()).showErrorTip(getString(R.string.loaded_failed_click_to_retry));
        ((TipContentView) loading_view_2.getFailureView()).setOnTipViewHandler(new TipContentView.OnTipButtonClickListener() {
            @Override
            public void onTipButtonClick(View view) {
                // Without a network the retry only shows a toast; otherwise the presenter reloads
                // the rank list.
                if (!NetworkUtils.hasNetwork(view.getContext())) {
                    ToastUtils2.show(R.string.net_error);
                    return;
                }

                if (presenter != null) {
                    presenter.loadRank(0, 500);
                }
            }
        });
        // The rank tab starts on content; the presenter changes it later through
        // setRankLoadingState.
        loading_view_2.showContent();

        // State 4 sets the empty text, and state 2 with null tips falls back to showLoadFailed.
        // Nothing else in this class changes loading_layout_3, so the third tab shows its empty
        // view.
        setTipState(loading_layout_3, 4, 0, "\t\t\t\t" + getString(R.string.achievement_empty));
        setTipState(loading_layout_3, 2, 0, null);
        loading_layout_3.showEmpty();

        // The tabs were added before the listener, so the automatic selection of the first tab
        // never reached onTabSelected; this call shows tab 0 and tells the presenter.
        showTab(0);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_manage:
                // The presenter is reached only when checkGuestLogin returns false.
                if (!LoginController.getInstance().checkGuestLogin(true)) {
                    if (presenter != null) {
                        presenter.onManageClick();
                    }
                }
                break;
            case R.id.btn_contribution:
                if (!LoginController.getInstance().checkGuestLogin(true)) {
                    if (presenter != null) {
                        presenter.onContributeClick();
                    }
                }
                break;
            case R.id.tv_more:
                showMenu();
                break;
        }
    }

    @Override
    public void onReload() {

    }

    /**
     * The layout is inflated and set directly in onActivityCreate instead.
     */
    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    public void setSystemStatusBarTintEnabled(boolean enable) {
        // The translucent status flag and the tint exist only from KitKat on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        // Enabling is skipped unless mStatusBarTintEnabled is set. Disabling always goes
        // through.
        if (enable && !mStatusBarTintEnabled) {
            return;
        }
        // Passing 0 as the value with the flag as the mask clears the translucent flag when
        // disabling.
        getWindow().setFlags(enable ? WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS : 0,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        StatusBarHelper statusBarHelper = new StatusBarHelper(this);
        statusBarHelper.setTintEnabled(enable);
        mTintManager = statusBarHelper;
        if (enable) {
            setStatusBarTint(statusBarHelper);
        }

        StatusBarHelper.StatusBarConfig config = statusBarHelper.getConfig();
        // The inset is 0 when disabling, so the menu padding and toolbar margin go back to 0.
        int statusHeight = 0;
        if (enable) {
            statusHeight = config.getInsetTop(false);
        }
        ll_menu.setPadding(0, statusHeight, 0, 0);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) toolbar.getLayoutParams();
        lp.topMargin = statusHeight;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int index = tab.getPosition();
        showTab(index);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        if (tabs != null) {
            // Removing the listener stops tab changes during teardown from reaching showTab after
            // the presenter is destroyed.
            tabs.removeOnTabSelectedListener(this);
        }
        if (presenter != null) {
            presenter.destroy();
        }
    }

    /**
     * For indices 0 to 2 exactly one of the three views is visible. Any other index changes no
     * visibility but is still reported to the presenter.
     */
    private void showTab(int index) {
        if (index == 0) {
            mRefreshView.setVisibility(View.VISIBLE);
            loading_view_2.setVisibility(View.GONE);
            loading_layout_3.setVisibility(View.GONE);
        } else if (index == 1) {
            loading_view_2.setVisibility(View.VISIBLE);
            mRefreshView.setVisibility(View.GONE);
            loading_layout_3.setVisibility(View.GONE);
        } else if (index == 2) {
            loading_layout_3.setVisibility(View.VISIBLE);
            mRefreshView.setVisibility(View.GONE);
            loading_view_2.setVisibility(View.GONE);
        }

        if (presenter != null) {
            presenter.onTabChanged(index);
        }
    }

    @Override
    public void onStateChanged(AppBarLayout appBarLayout, AppBarStateChangeListener.State state) {
        // States other than EXPANDED and COLLAPSED leave the title as it is.
        if (state == AppBarStateChangeListener.State.EXPANDED) {
            titleView.setVisibility(View.INVISIBLE);
        } else if (state == AppBarStateChangeListener.State.COLLAPSED) {
            titleView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setPresenter(FamilyContract.Presenter presenter) {
        // The argument must be a FamilyPresenter, or the cast throws ClassCastException.
        this.presenter = (FamilyPresenter) presenter;
    }


    @Override
    protected void onStart() {
        super.onStart();
        if (presenter != null) {
            // Runs on every start, so the presenter is restarted each time the user returns to
            // this screen.
            presenter.start();
        }
    }

    /**
     * The extra key must match the one read in onActivityCreate.
     */
    public static Intent createIntent(Context context, int familyId) {
        Intent intent = new Intent(context, FamilyActivity.class);
        intent.putExtra("family_id", familyId);
        return intent;
    }

    @Override
    public void showFamilyInfo(FamilyInfo family) {
        // A null family is ignored, and the previous data stays on screen.
        if (family == null) {
            return;
        }
        this.family = family;
        infoView.bindFamily(family);
        // Loads the family picture with 10 px rounded corners and no margin, at a fixed 160 by 160
        // size. The RESULT disk cache stores the transformed bitmap.
        Glide.with(this)
                .load(family.pic)
                .asBitmap()
                .transform(new Transformation[]{new RoundedCornersTransformation(getContext(), 10, 0)})
                .placeholder(R.drawable.user_info_content_bg)
                .error(R.drawable.user_info_content_bg)
                .dontAnimate()
                .override(160, 160)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(img_bg);
        headerView.setFamily(family);
        // -1: not a member, 0: member, 1: creator, 2: manager other than the creator
        int state = -1;
        // Example: a member who is a manager and whose uid equals creatorId gets 1; a manager with
        // a different uid gets 2.
        if (family.isInFamily()) {
            if (!family.isManager()) {
                state = 0;
            } else {
                if (family.creatorId != AppData.getInstance().tokenInfo.uid) {
                    state = 2;
                } else {
                    state = 1;
                }
            }
        }
        updateManageButton(state);
    }

    @Override
    public void updateManageButton(int manageType) {
        if (addIcon == null) {
            addIcon = loadIcon(R.drawable.ico_family_add_apply);
        }
        if (manageIcon == null) {
            manageIcon = loadIcon(R.drawable.ico_family_manage);
        }
        Drawable topDrawable;
        int textId;
        if (manageType == 1 || manageType == 2) {
            topDrawable = manageIcon;
            textId = R.string.manage;
        } else if (manageType == 0) {
            topDrawable = manageIcon;
            textId = R.string.member;
        } else {
            topDrawable = addIcon;
            textId = R.string.join;
        }
        if (topDrawable != null) {
            // The icon goes in the left slot.
            btn_manage.setCompoundDrawables(topDrawable, null, null, null);
        }
        if (textId > 0) {
            btn_manage.setText(getString(textId));
        }
    }

    private Drawable loadIcon(int resId) {
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), resId, null);
        // Bounds are required because setCompoundDrawables uses them as set.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }

    @Override
    public void showManageOptions(int familyState, int manageType) {
        this.manageType = manageType;
        // Managers get a bottom sheet whose items are string resource ids; these come back as
        // value in onOptionSelected. A familyState of 1 adds the join-request entry first, and the
        // blacklist entry appears only once the family has loaded.
        if (manageType == 1 || manageType == 2) {
            List<Integer> items = new ArrayList<>();
            if (familyState == 1) {
                items.add(R.string.family_menu_check_join_request);
            }
            items.add(R.string.family_menu_manage);
            items.add(R.string.family_menu_edit);
            if (family != null) {
                items.add(R.string.family_menu_back_list);
            }
            BottomOptionsDialog bottomOptionsDialog = BottomOptionsDialog.newInstance(items, true, this);
            bottomOptionsDialog.show(getSupportFragmentManager(), "ManageOptionDialog");
        } else {
            // Members and non-members go straight to the manage screen with their role.
            ActivityLauncher.startActivity(FamilyManageActivity.createIntent(getContext(), familyId, manageType));
        }
    }

    @Override
    public void onOptionSelected(int position, int value, String text) {
        // Matches on the string resource id given when the sheet was built, not on position.
        switch (value) {
            case R.string.family_menu_check_join_request:
                ActivityLauncher.startActivity(FamilyApplyActivity.createIntent(getContext(), 0, familyId));
                break;
            case R.string.family_menu_back_list:
                if (family != null) {
                    BlackListActivity.start(getContext(), family.roomId);
                }
                break;
            case R.string.family_menu_manage:
                ActivityLauncher.startActivity(FamilyManageActivity.createIntent(getContext(), familyId, manageType));
                break;
            case R.string.family_menu_edit:
                ActivityLauncher.startActivity(FamilyCreateActivity.createIntent(getContext(), 1, familyId));
                break;
        }
    }

    @Override
    public void showContributeDialog(boolean show) {
        // Any open dialog is dismissed first. A new one opens only when show is true and the
        // family has loaded.
        dismissContributeDialog();
        if (show && family != null) {
            contributeDialog = FamilyContributeDialog.newInstance(family);
            contributeDialog.show(getSupportFragmentManager(), null);
        }
    }

    private void dismissContributeDialog() {
        if (contributeDialog != null) {
            contributeDialog.dismiss();
            contributeDialog = null;
        }
    }

    @Override
    public void setRankAdapter(RecyclerView.Adapter adapter) {
        rankRecycler.setAdapter(adapter);
    }

    @Override
    public void setRankLoadingState(int state) {
        setLoadingState(loading_view_2, state);
    }

    // 3: loading, 2: failure, 4: empty, anything else: content
    private void setLoadingState(LoadingLayout loadingLayout, int state) {
        if (state == 3) {
            loadingLayout.showLoading();
        } else if (state == 2) {
            loadingLayout.showFailure();
        } else if (state == 4) {
            loadingLayout.showEmpty();
        } else {
            loadingLayout.showContent();
        }
    }

    private void setTipState(LoadingLayout loadingLayout, int state, int currentState, String tips) {
        // Only states 4 and 2 change any tip text; a 2 with empty tips shows the default
        // load-failed tip.
        if (state == 4) {
            ((TipContentView) loadingLayout.getEmptyView()).showEmptyTip(tips);
        } else if (state == 2) {
            TipContentView tipContentView = (TipContentView) loadingLayout.getFailureView();
            if (!TextUtils.isEmpty(tips)) {
                tipContentView.showErrorTip(tips);
            } else {
                tipContentView.showLoadFailed();
            }
        }
    }

    @Override
    public void setDynamicAdapter(RecyclerView.Adapter adapter) {
        // Each call adds a new header and footer, but only for BaseRecyclerAdapter2; other
        // adapters get neither.
        if (adapter instanceof BaseRecyclerAdapter2) {
            BaseRecyclerAdapter2 adapter2 = (BaseRecyclerAdapter2) adapter;
            headerView = new FamilyDynamicHeaderView(this);
            adapter2.addHeaderView(headerView);
            loadMoreView = new LoadMoreView(this);
            adapter2.addFooterView(loadMoreView);
            loadMoreView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            loadMoreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the footer, for example after a failure, asks the presenter to load
                    // dynamics again.
                    if (presenter != null) {
                        presenter.loadDynamics(false);
                    }
                }
            });
        }
        dynamicRecycler.setAdapter(adapter);
    }

    @Override
    public void setLoadMoreState(int state) {
        if (loadMoreView != null) {
            // State 3 also marks the scroll listener as loading, and a normal state resets it.
            // Failure and no-more leave the listener as it is.
            if (state == 4) {
                loadMoreView.showNoMore();
            } else if (state == 3) {
                loadMoreView.showLoading();
                scrollListener.setLoading(true);
            } else if (state == 2) {
                loadMoreView.showFailure();
            } else {
                loadMoreView.showNormal();
                scrollListener.reset();
            }
        }
    }

    @Override
    public void onLoadMore(RecyclerView recyclerView) {
        // Ignores any list other than the dynamics list.
        if (recyclerView == dynamicRecycler) {
            if (presenter != null) {
                presenter.loadMoreDynamics();
            }
        }
    }

    private void showMenu() {
        BottomOptionsDialog bottomOptionsDialog = BottomOptionsDialog.newInstance(getResources().getStringArray(R.array.family_menu)
                , true, new BottomOptionsDialog.OptionListener() {
                    @Override
                    public void onOptionSelected(int position, int value, String text) {
                        // Position 0 opens the report dialog; position 1 opens a web page.
                        if (position == 0) {
                            showReportDialog();
                        } else if (position == 1) {
                            Intent intent = new Intent(getContext(), WebViewActivity.class);
                            intent.putExtra("ACTION_WEBVIEW_TITLE", "等級說明");
                            intent.putExtra("ACTION_WEBVIEW_URL", "http://songapp.example/app/normal_webviews2/views/level.html");
                            ActivityLauncher.startActivity(intent);
                        }
                    }
                });
        bottomOptionsDialog.show(getSupportFragmentManager(), "FamilyMenuOptionDialog");
    }

    private void showReportDialog() {
        // The click listeners read the reportDialog field, which is assigned here before either
        // button can be pressed.
        reportDialog = DialogUtils2.showTipDialog(R.string.title_tip, R.string.family_report_text, R.string.conform, R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReport();
                reportDialog.dismissAllowingStateLoss();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportDialog.dismissAllowingStateLoss();
            }
        });
    }

    /**
     * Sends the report through the exception upload with a JSON body holding the family id and a
     * fixed report text. A JSON error is caught and printed.
     */
    private void submitReport() {
        try {
            JSONObject postExtraInfo = new JSONObject();
            postExtraInfo.put("id", familyId);
            postExtraInfo.put("text", getResources().getString(R.string.report_content));
            ExceptionLogUtil.uploadException("familyReport", postExtraInfo.toString(), new HttpJsonTask.HttpResponseHandler() {
                @Override
                public void onHttpTaskResponse(int requestCode, int code, JSONObject json) {
                    HttpJsonResponse resp = new HttpJsonResponse(json);
                    // A toast tells the user whether the server accepted the report.
                    if (resp.isSuccess()) {
                        ToastUtils2.show(R.string.report_success);
                    } else {
                        ToastUtils2.show(R.string.report_fail);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showConfirmDialog(String title, String content) {
        // dismissConfirmDialog sets the field to null, so the null check always passes and each
        // call builds a dialog with the given title and content.
        dismissConfirmDialog();
        if (confirmDialog == null) {
            confirmDialog = AlertDialog.newInstance(title, content, getString(R.string.ok), getString(R.string.cancel));
        }
        confirmDialog.setNegativeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The presenter acts on confirmation before the dialog closes.
                if (presenter != null) {
                    presenter.onConfirm();
                }
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show(getSupportFragmentManager(), null);
    }

    public void dismissConfirmDialog() {
        if(confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }
}

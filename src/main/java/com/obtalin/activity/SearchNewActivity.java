/*
 * Drives the user search screen. The typed key goes to a SearchContract presenter, which reports
 * back through the view methods here to show loading, empty or failure states, set the list
 * adapter and switch pull-up paging on or off. The presenter is created in onActivityCreate with
 * this activity as both view and context, and is destroyed and cleared in onActivityDestroy, so
 * each call into it first checks for null. Separate entries open song, family and channel search
 * screens instead of searching here.
 */
package com.obtalin.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.controller.LoginController;
import com.obtalin.contract.SearchContract;
import com.obtalin.component.LoadingLayout;
import com.obtalin.component.pulltorefresh.PullToRefreshBase;
import com.obtalin.component.pulltorefresh.PullToRefreshRecyclerView;
import com.obtalin.component.ultraptr.mvc.NetworkUtils;
import com.obtalin.manager.ActivityLauncher;
import com.obtalin.family.activity.FamilySearchActivity;
import com.obtalin.family.utils.KeyboardUtils;
import com.obtalin.family.views.TipContentView;
import com.obtalin.ktv.KtvRoomSearchActivity;
import com.obtalin.util.DensityUtils;
import com.obtalin.util.ToastUtils2;
import com.utils.ViewInject;
import com.utils.ViewInjector;
import com.utils.RecyclerViewUtils;

public class SearchNewActivity extends BaseActivity implements TextWatcher,
	View.OnClickListener, View.OnTouchListener, SearchContract.SearchView,
	PullToRefreshBase.OnRefreshListener<RecyclerView> {
	/**
	 * Fields marked ViewInject are filled by ViewInjector.inject in onActivityCreate. Where
	 * bindClick is set, this activity also becomes the click listener, so those taps arrive in
	 * onClick.
	 */
	@ViewInject(id = R.id.search_content_et)
	private EditText edit_search;
	@ViewInject(bindClick = true, id = R.id.search_del_all)
	private View search_del_all;
	@ViewInject(bindClick = true, id = R.id.search_go_btn)
	private View tv_search;

	@ViewInject(id = R.id.loading_layout)
	private LoadingLayout loading_layout;

	@ViewInject(bindClick = true, id = R.id.ll_music_search)
	private LinearLayout ll_music_search;
	@ViewInject(id = R.id.ll_user_search)
	private LinearLayout ll_user_search;
	@ViewInject(bindClick = true, id = R.id.ll_family_search)
	private LinearLayout ll_family_search;
	@ViewInject(bindClick = true, id = R.id.ll_kroom_search)
	private LinearLayout ll_kroom_search;
	@ViewInject(id = R.id.mRefreshView)
	private PullToRefreshRecyclerView mRefreshView;
	/**
	 * This field is reassigned from mRefreshView's refreshable view after injection, so setAdapter
	 * targets the list inside the pull-to-refresh wrapper.
	 */
	@ViewInject(id = R.id.list)
	private RecyclerView list;

	private SearchContract.Presenter presenter;

	@Override
	protected void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		View mainView = LayoutInflater.from(this).inflate(R.layout.act_search_new, null);
		setContentView(mainView);
		// Injection must come before any use of the annotated fields below, because they stay null
		// until this call fills them.
		ViewInjector.inject(this, mainView, this);
		list = (RecyclerView) mRefreshView.getRefreshableView();

		// Only pulling from the end is enabled here, which leads to onPullUpToRefresh and
		// loadMore. The presenter can change the mode later through setRefreshMode.
		mRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mRefreshView.setOnRefreshListener(this);

		// These three entries also get touch handling, so pressing any of them changes the style
		// of the user entry through onTouch.
		this.ll_music_search.setOnTouchListener(this);
		this.ll_family_search.setOnTouchListener(this);
		this.ll_kroom_search.setOnTouchListener(this);

		findViewById(R.id.actionbar_return).setOnClickListener(this);

		RecyclerViewUtils.initList(list);
		edit_search.setHint(R.string.search_friends_info);
		edit_search.addTextChangedListener(this);
		Drawable drawable = getResources().getDrawable(R.drawable.ico_search_new_user_gray);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		edit_search.setCompoundDrawables(drawable, null, null, null);

		edit_search.setCompoundDrawablePadding(DensityUtils.dp2px(getContext(), 5.0F));
		// The keyboard's search action runs the same search as the search button. Returning true
		// consumes that action, while other actions fall through to default handling.
		edit_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					return true;
				}
				return false;
			}
		});

		// The clear button starts hidden, and onTextChanged shows it once the field holds any
		// text.
		search_del_all.setVisibility(View.GONE);

		if (presenter == null) {
			presenter = new SearchContract.PresenterImpl(this, this);
		}
		// The status layout stays hidden until the presenter asks for a loading, empty or failure
		// state.
		loading_layout.setVisibility(View.GONE);
		((TipContentView) loading_layout.getEmptyView()).showEmptyTip(getString(R.string.search_friend_no_result));
		TipContentView tipContentView = ((TipContentView) loading_layout.getFailureView());
		tipContentView.showLoadFailed();
		// The retry button on the failure view first checks for a network, then requires a
		// non-empty key, and only then calls presenter.retry.
		tipContentView.setOnTipViewHandler(new TipContentView.OnTipButtonClickListener() {
			@Override
			public void onTipButtonClick(View v) {
				if (!NetworkUtils.hasNetwork(v.getContext())) {
					ToastUtils2.show(R.string.net_error);
					return;
				}
				String key = edit_search.getText().toString();
				if (TextUtils.isEmpty(key)) {
					ToastUtils2.show(R.string.search_words_not_null);
				} else if (presenter != null) {
					presenter.retry();
				}
			}
		});
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Emptying the field hides both the status layout and the clear button. For example,
		// deleting the last character also hides a leftover no-result view.
		if (s.length() <= 0) {
			loading_layout.setVisibility(View.GONE);
			search_del_all.setVisibility(View.GONE);
		} else {
			search_del_all.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the event unconsumed, so the click listener on the same entry
		// still receives the tap after the style changes.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN :
				this.updateUserSearchStyle(true);
				break;
			case MotionEvent.ACTION_UP :
			case MotionEvent.ACTION_CANCEL :
				this.updateUserSearchStyle(false);
				break;
		}
		return false;
	}

	/**
	 * 更新用户搜索样式
	 */
	private void updateUserSearchStyle(boolean pressed) {
		// The first child of the user entry is cast to TextView. Its text color and left icon
		// change together with the entry background.
		TextView textView = (TextView) this.ll_user_search.getChildAt(0);
		int iconRes = 0;
		int bgRes = 0;
		if (pressed) {
			textView.setTextColor(Color.parseColor("#848484"));
			iconRes = R.drawable.ico_search_new_user_gray;
			bgRes = R.drawable.search_new_nor_bg;
		} else {
			textView.setTextColor(Color.WHITE);
			iconRes = R.drawable.ico_search_new_user_white;
			bgRes = R.drawable.search_new_press_bg;
		}
		if (iconRes > 0) {
			Drawable drawable = getResources().getDrawable(iconRes);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			// setBounds is needed above because setCompoundDrawables draws each drawable with the
			// bounds it already has.
			textView.setCompoundDrawables(drawable, null, null, null);
		}
		if (bgRes > 0) {
			this.ll_user_search.setBackgroundResource(bgRes);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.search_go_btn:
				search();
				break;
			case R.id.search_del_all:
				// Clearing the text fires onTextChanged with an empty sequence, which hides the
				// clear button and the status layout.
				edit_search.getText().clear();
				break;
			case R.id.actionbar_return :
				this.finish();
				break;
			//点歌搜索
			case R.id.ll_music_search :
				// The song search is started from the launcher's current context rather than from
				// this activity, with from type 0.
				Context context = ActivityLauncher.getInstance().getCurrentContext();
				Intent intent = new Intent(context, MelodySearch.class);
				intent.putExtra("key_from_type", 0);
				context.startActivity(intent);
				break;
			//家族搜索->跳转到对应页面
			case R.id.ll_family_search :
				ActivityLauncher.launch(FamilySearchActivity.class);
				break;
			//频道搜索
			case R.id.ll_kroom_search :
				// checkGuestLogin(true) returns true while login is still required, so only a
				// false result opens the channel search.
				boolean needLogin = LoginController.getInstance().checkGuestLogin(true);
				if (!needLogin) {
					//已经登录
					ActivityLauncher.launch(KtvRoomSearchActivity.class);
				}
				break;
		}
	}

	/**
	 * Only a non-empty key is searched, and the keyboard is hidden once the presenter has the key.
	 * An empty key just shows a toast.
	 */
	private void search() {
		String key = edit_search.getText().toString();
		if (!TextUtils.isEmpty(key)) {
			if (presenter != null) {
				presenter.search(key);
				KeyboardUtils.hideKeyboard(edit_search);
			}
		} else {
			ToastUtils2.show(R.string.search_words_not_null);
		}
	}

	@Override
	public void setPresenter(SearchContract.Presenter presenter) {
		this.presenter = presenter;
	}

	@Override
	public void showLoading() {
		loading_layout.setVisibility(View.VISIBLE);
		loading_layout.showLoading();
	}

	@Override
	public void showEmptyView() {
		loading_layout.setVisibility(View.VISIBLE);
		loading_layout.showContent();
	}

	@Override
	public void showFailureView() {
		loading_layout.setVisibility(View.VISIBLE);
		loading_layout.showFailure();
	}

	@Override
	public void showNetError() {
		loading_layout.setVisibility(View.VISIBLE);
		loading_layout.showEmpty();
	}

	@Override
	public void setAdapter(RecyclerView.Adapter adapter) {
		list.setAdapter(adapter);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<RecyclerView> refreshView) {
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<RecyclerView> refreshView) {
		if (presenter != null) {
			presenter.loadMore();
		}
	}

	@Override
	public void setRefreshMode(PullToRefreshBase.Mode mode) {
		mRefreshView.setMode(mode);
	}

	@Override
	public void stopRefresh() {
		mRefreshView.onRefreshComplete();
	}

	@Override
	protected void onActivityDestroy() {
		super.onActivityDestroy();
		if (presenter != null) {
			presenter.destroy();
			presenter = null;
		}
	}
}

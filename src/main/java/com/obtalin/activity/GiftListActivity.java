/*
 * Shows a user's received gifts in a 4-column grid placed as the header view of
 * LoadingListActivity. The user id comes from the "user_id" extra, which start() puts into the
 * intent. loadData registers this screen with UserInfoManager and requests the user; data already
 * in hand is shown at once, and later results arrive through onUpdated. A non-empty gift list
 * shows the header only; an empty one shows the error state. Retry requests the user again, and
 * the listener is removed on destroy.
 */
package com.obtalin.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obtalin.R;
import com.obtalin.adapter.GiftAdapter;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.UserInfo;
import com.obtalin.util.DensityUtils;
import com.utils.Logger;
import com.utils.RecyclerViewUtils;

public class GiftListActivity extends LoadingListActivity implements UserInfoManager.OnUserInfoUpdateListener {
	/**
	 * Used as the grid spacing in dp: dp2px(context, 8) sets the space between cells.
	 */
	public static int PAGE_SIZE = 8;
	private final int columnCount = 4;
	private RecyclerView giftRecyclerView;
	private GiftAdapter adapter;

	@Override
	protected View createHeaderView() {
		giftRecyclerView = new RecyclerView(getContext());
		return giftRecyclerView;
	}

	@Override
	protected void loadData() {
		RecyclerViewUtils.setGridLayout(giftRecyclerView, columnCount, DensityUtils.dp2px(getContext(), PAGE_SIZE));
		// The listener is added before the request so a result that arrives later still reaches
		// onUpdated.
		UserInfoManager.getInstance().addListener(this);
		int uid = getIntent().getIntExtra("user_id", -1);
		if (uid > 0) {
			UserInfo info = UserInfoManager.getInstance().getUserInfo(uid, true, true, null);
			// When no user info is returned here, the screen waits for onUpdated.
			if (info != null) {
				adapter = new GiftAdapter(info.gifts);
				giftRecyclerView.setAdapter(adapter);
				if (adapter.getItemCount() > 0) {
					showHeaderOnly();
				} else {
					showError();
				}
			}
		}
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.my_gift_history);
	}

	public static void start(Activity activity, int uid) {
		Intent intent = new Intent(activity, GiftListActivity.class);
		intent.putExtra("user_id", uid);
		activity.startActivity(intent);
	}

	@Override
	public void onUpdated(int uid, UserInfo user, boolean status) {
		Logger.debug("Chat", "Uid : " + uid + "  " + status);
		// Only callbacks with status false for the requested uid are handled. The passed user is
		// preferred, then the cached one, and otherwise the loading tip shows. An empty gift list
		// shows the error state.
		if (!status && uid == getIntent().getIntExtra("user_id", -1)) {
			if (user != null && user.getUid() > 0) {
				if (adapter == null) {
					adapter = new GiftAdapter(user.gifts);
					giftRecyclerView.setAdapter(adapter);
				} else {
					adapter.setData(user.gifts);
				}
				if (adapter.getItemCount() > 0) {
					showHeaderOnly();
				} else {
					showError();
				}
			} else if (uid > 0) {
				UserInfo info = UserInfoManager.getInstance().getCacheUserInfo(uid);
				if (info != null && info.getUid() > 0) {
					if (adapter == null) {
						adapter = new GiftAdapter(info.gifts);
						giftRecyclerView.setAdapter(adapter);
					} else {
						adapter.setData(info.gifts);
					}
					if (adapter.getItemCount() > 0) {
						showHeaderOnly();
					} else {
						showError();
					}
				} else {
					showLoadFailedTip();
				}
			} else {
				showLoadFailedTip();
			}
		}
	}

	@Override
	protected void onActivityDestroy() {
		super.onActivityDestroy();
		UserInfoManager.getInstance().removeListener(this);
	}

	@Override
	protected void onRetryClick(View view) {
		// Shows the loading view and asks again; the result comes back through onUpdated.
		int uid = getIntent().getIntExtra("user_id", -1);
		if (uid > 0) {
			showLoadingView();
			UserInfoManager.getInstance().getUserInfo(uid, true, true, null);
		}
	}

}

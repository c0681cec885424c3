/*
 * Shows the gift-giving ranking for one song as the view half of a presenter contract.
 * onActivityCreate wires the views and hands the intent's initial "data" list, "songId",
 * "data_count" and "original" extras to GiftGivingListPresenter. The presenter then fills the
 * screen through the IView callbacks: setAdapter, showSongInfo, setRefreshMode and
 * onLoadMoreComplete. Pulling up asks the presenter for more rows, the gift button opens a giving
 * dialog for the song, and the presenter is destroyed with the activity.
 */
package com.obtalin.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.component.AvatarView;
import com.obtalin.component.pulltorefresh.PullToRefreshBase;
import com.obtalin.component.pulltorefresh.PullToRefreshRecyclerView;
import com.obtalin.component.ultraptr.mvc.NetworkUtils;
import com.obtalin.contract.GiftGivingListContract;
import com.obtalin.contract.GiftGivingListPresenter;
import com.obtalin.controller.LoginController;
import com.obtalin.dialog.GiftGivingDialog;
import com.obtalin.model.gson.GiftPeopleDataInfo;
import com.utils.RecyclerViewUtils;

public class GiftGivingListActivity extends BaseActivity implements View.OnClickListener, GiftGivingListContract.IView,
		PullToRefreshBase.OnRefreshListener<RecyclerView> {
	private GiftGivingListPresenter presenter;
	private TextView songNameView;
	private TextView giftGivingButton;
	private TextView contentView;
	private TextView countView;
	private RecyclerView recyclerView;
	private PullToRefreshRecyclerView refreshList;
	private AvatarView avatarView;
	private long songId;
	private String originalSource;
	private int dataCount;

	@Override
	public Context getViewContext() {
		return this;
	}

	@Override
	protected void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		setContentView(R.layout.activity_gift_giving_list);
		setTitleRes(R.string.gift_giving_rank);

		avatarView = (AvatarView) findViewById(R.id.img_avatar);
		songNameView = (TextView) findViewById(R.id.tv_song_name);
		contentView = (TextView) findViewById(R.id.tv_content);
		giftGivingButton = (TextView) findViewById(R.id.tv_gift_giving);
		giftGivingButton.setOnClickListener(this);
		countView = (TextView) findViewById(R.id.tv_count);
		refreshList = (PullToRefreshRecyclerView) findViewById(R.id.list);
		refreshList.setOnRefreshListener(this);
		// Loading more starts off and is enabled below only in one case.
		refreshList.setMode(PullToRefreshBase.Mode.DISABLED);
		recyclerView = (RecyclerView) refreshList.getRefreshableView();
		RecyclerViewUtils.setLinearLayout(recyclerView);

		GiftPeopleDataInfo.GiftPeopleDataInfo_ data = getIntent().getParcelableExtra("data");
		songId = getIntent().getLongExtra("songId", -1);
		dataCount = getIntent().getIntExtra("data_count", 0);
		int count = 0;
		if (data != null && data.list != null) {
			count = data.list.size();
		}
		// Pull-up loading is enabled only when data_count is above zero and equals the number of
		// rows passed in. Example: data_count 20 with 20 rows enables it; 15 rows leave it off.
		if (dataCount > 0 && dataCount == count) {
			refreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		}
		originalSource = getIntent().getStringExtra("original");
		// The presenter is handed the initial rows so it can show them before any network load.
		presenter = new GiftGivingListPresenter(this, data, songId, dataCount, originalSource);
		presenter.start();
	}

	private void setTitleRes(int resId) {
		final TextView titleView = (TextView) findViewById(R.id.action_title);
		titleView.setText(resId);
	}

	@Override
	public void setAdapter(RecyclerView.Adapter adapter) {
		recyclerView.setAdapter(adapter);
	}

	@Override
	public void showSongInfo(String name, String icon, String gameTimes, String desc) {
		songNameView.setText(name);
		avatarView.loadAvatar(icon, AppApplication.getContext().getAvatarOptions());
		contentView.setText(gameTimes);
		countView.setText(desc);
	}

	@Override
	public void setPresenter(GiftGivingListContract.IPresenter presenter) {
		// The cast assumes every presenter set here is a GiftGivingListPresenter.
		this.presenter = (GiftGivingListPresenter) presenter;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_gift_giving:
			// Nothing happens without a network, or when checkGuestLogin returns true, which here
			// blocks giving.
			if (!NetworkUtils.hasNetwork(v.getContext())) {
				return;
			}
			if (LoginController.getInstance().checkGuestLogin(true)) {
				return;
			}
			// The dialog gets 0 and the song id as a string.
			GiftGivingDialog dialog = GiftGivingDialog.newInstance(0, String.valueOf(songId));
			dialog.show(getSupportFragmentManager(), null);
			return;
		}
	}

	@Override
	public void setRefreshMode(PullToRefreshBase.Mode mode) {
		refreshList.setMode(mode);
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
	public void onLoadMoreComplete() {
		// Ends the pull-up spinner once the presenter has finished a load.
		refreshList.onRefreshComplete();
	}

	@Override
	protected void onActivityDestroy() {
		super.onActivityDestroy();
		if (presenter != null) {
			presenter.destroy();
		}
	}
}

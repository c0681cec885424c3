/*
 * Shows the signed-in user's own works in a three-column grid and lets them delete several at
 * once. A title-bar button toggles delete mode, which shows a delete bar and puts the adapter into
 * selection mode. The adapter's selection callback keeps the selected count and the delete
 * button's enabled state in sync. Confirming the dialog sends the selected song IDs to
 * SongDataMgr, and the result arrives later through EventBus as a ClientEvent, so the activity
 * registers on create and unregisters on destroy. Paging results and deletions switch the screen
 * between the grid and an empty tips layout.
 */
package com.obtalin.activity;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obtalin.AppData;
import com.obtalin.R;
import com.obtalin.adapter.ProductionAdapter;
import com.obtalin.component.WrapGridManager;
import com.obtalin.component.pulltorefresh.PullToRefreshBase;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.event.ClientEvent;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.model.WorkInfo;
import com.obtalin.task.TaskConst;
import com.obtalin.util.IntentHelper;
import com.obtalin.util.TipHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/**
 * 我的作品
 * 
 */
public class MyWorksActivity extends BaseWorkInfoActivity implements View.OnClickListener {
	/**
	 * Tracks whether the delete bar is shown. setDelete is the only place that flips it, so the
	 * button text, the bar and the adapter mode change together.
	 */
	private boolean isDeleteMode = false;
	private View boxDelete;
	private Button btnDelete;
	private View mEmptyView;
	protected TextView mRightView;

	private TextView tvSeleteNum;

	@Override
	protected void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);

		// Registration is what lets onEventMainThread receive the delete result; onActivityDestroy
		// undoes it with unregister.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onSetContentView() {
		setContentView(R.layout.activity_myworks);
	}

	@Override
	protected void initViews() {
		super.initViews();

		mRightView = (TextView) findViewById(R.id.action_right);
		mRightView.setVisibility(View.VISIBLE);
		mRightView.setOnClickListener(this);
		mRightView.setText(R.string.manage);
		boxDelete = findViewById(R.id.box_delete);
		tvSeleteNum = (TextView) findViewById(R.id.tv_selete_num);
		// Starts at zero because nothing is selected when the screen opens.
		tvSeleteNum.setText(getString(R.string.select_many_song, 0));
		btnDelete = findButtonById(R.id.btn_delete);
		btnDelete.setOnClickListener(this);
		// Each selection change reports the whole set, so the count is recomputed from its size.
		// For example, 3 picked shows 3 and enables the button, while 0 picked disables it.
		mAdapter.setItemSelectListener(new ProductionAdapter.onItemSelectListener() {
			@Override
			public void onItemSelect(Set<Integer> selectedItems) {
				int count = selectedItems.size();
				tvSeleteNum.setText(getString(R.string.select_many_song, count));
				btnDelete.setEnabled(count > 0);
			}
		});
	}

	@Override
	protected void initListView() {

		mListView = (RecyclerView) findViewById(R.id.list);
		// Three columns per row.
		mListView.setLayoutManager(new WrapGridManager(this, 3));

		// Registered under key DEL_SONG; onActivityDestroy removes it by the same key.
		SongDataMgr.getInstance().addOnLoadDataListener(new SongDataMgr.OnLoadDataListener() {
			@Override
			public void onLoadDataFinish(List<?> itemList, int task) {
			}

			@Override
			public void onError(int task, String message) {

			}
		}, TaskConst.DEL_SONG);

		mEmptyView = findViewById(R.id.tips_layout);
		TextView infoTv = (TextView) mEmptyView.findViewById(R.id.tips_info_tv);
		TextView actionTv = (TextView) mEmptyView.findViewById(R.id.tips_action_tv);
		emptyHandle(infoTv, actionTv);

		// The grid stays hidden behind the loading view until onLoadDataFinish decides between the
		// grid and the empty tips.
		mLoadingView.setVisibility(View.VISIBLE);
		((PullToRefreshBase<?>) mPullToRefresh).setVisibility(View.GONE);
	}

	protected void emptyHandle(TextView infoTv, TextView actionTv) {
		infoTv.setText(R.string.tips_no_songs);
		infoTv.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.tip_no_songs_pic), null, null);
		actionTv.setText(R.string.action_sing);
		actionTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				IntentHelper.startToSing();
				// Finishing this screen means the user does not come back to an empty list after
				// starting to sing.
				MyWorksActivity.this.finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_right:
			setDelete();
			break;
		case R.id.btn_delete: {
			final AlertDialog dialog = AlertDialog.newInstance(getString(R.string.title_tip), getString(R.string.delete_song),
					getString(R.string.ok), getString(R.string.cancel));
			dialog.setPositiveClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mLoadingView.setVisibility(View.VISIBLE);
					// 发送删除歌曲信息
					List<WorkInfo> workInfos = new ArrayList<>();
					// Selected entries are adapter positions, so the items are resolved here,
					// before deleteSelected later removes them from the adapter.
					for (int i : mAdapter.getSelectedItems()) {
						workInfos.add(mAdapter.getItem(i));
					}
					JSONArray array = new JSONArray();
					for (WorkInfo workInfo : workInfos) {
						array.put(workInfo.songSummary.songID);
					}
					// The result comes back as ClientEvent B_DEL_SONG_LIST, which hides the loading
					// view again.
					SongDataMgr.getInstance().deleteMySong(array);
					dialog.dismissAllowingStateLoss();
				}
			});
			dialog.setNegativeClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismissAllowingStateLoss();
				}
			});
			dialog.setTextGravity(Gravity.CENTER);
			dialog.show(getSupportFragmentManager(), "deleteSong");
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Toggles delete mode. The right button text flips between manage and cancel, and the delete
	 * bar shows or hides, before the adapter is told the new mode.
	 */
	private void setDelete() {
		if (isDeleteMode) {
			mRightView.setText(R.string.manage);
			boxDelete.setVisibility(View.GONE);
		} else {
			mRightView.setText(R.string.cancel);
			boxDelete.setVisibility(View.VISIBLE);
		}
		isDeleteMode = !isDeleteMode;
		mAdapter.setIsDeleteMode(isDeleteMode);
	}

	@Override
	protected int getUid() {
		// Works are loaded for the uid in the current login token.
		return AppData.getInstance().tokenInfo.uid;
	}

	@Override
	public String getTileName() {
		return getResources().getString(R.string.my_works);
	}

	@Override
	public void onLoadDataFinish(List<?> datas, int task) {
		super.onLoadDataFinish(datas, task);

		// An empty result on the first page means the user has no works, so the tips layout
		// replaces the grid. An empty later page, for example at mPage 3, only means paging ran
		// out, so the existing grid stays visible.
		if (datas == null || datas.size() == 0) {
			if (mPage <= 1) {
				mEmptyView.setVisibility(View.VISIBLE);
				((View) mPullToRefresh).setVisibility(View.GONE);
			} else {
				mEmptyView.setVisibility(View.GONE);
				((View) mPullToRefresh).setVisibility(View.VISIBLE);
			}
		} else {
			mEmptyView.setVisibility(View.GONE);
			((View) mPullToRefresh).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void noMoreData() {
		// Turns off pull gestures entirely once the last page has been reached.
		mPullToRefresh.setMode(PullToRefreshBase.Mode.DISABLED);
	}

	public void onEventMainThread(ClientEvent event) {
		switch (event.type) {
		case ClientEvent.B_DEL_SONG_LIST: {
			mLoadingView.setVisibility(View.GONE);
			// The event payload is a result code where 0 means success. Any other value leaves the
			// list and the selection untouched and only shows the failure tip.
			int code = (Integer) event.data;
			if (code == 0) {
				TipHelper.showShort(R.string.delete_song_success);
				mAdapter.deleteSelected();
				// Leaves delete mode after the items are removed, since the delete bar is only
				// reachable in that mode.
				setDelete();
				// If the deletion emptied the list, for example when all 4 items were removed, the
				// empty tips come back in place of the grid.
				if (mAdapter.getItemCount() <= 0) {
					mEmptyView.setVisibility(View.VISIBLE);
					((View) mPullToRefresh).setVisibility(View.GONE);
				} else {
					mEmptyView.setVisibility(View.GONE);
					((View) mPullToRefresh).setVisibility(View.VISIBLE);
				}
			} else {
				TipHelper.showShort(R.string.delete_song_failed);
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onActivityDestroy() {
		super.onActivityDestroy();
		EventBus.getDefault().unregister(this);

		SongDataMgr.getInstance().removeOnLoadDataListener(TaskConst.DEL_SONG);
	}
}

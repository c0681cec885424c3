/*
 * Lists the contacts held by the shared ContactManager with a selection flag per row, and
 * pre-selects the user ids passed in the "data" intent extra. Pressing the OK action returns the
 * ids of the flagged rows in the same "data" extra. When the contact list is empty, a tips view
 * says whether contacts are still loading or whether there are none. getFlags relies on the
 * adapter's flag array lining up, index for index, with the manager's contact list as it stands at
 * confirm time.
 */
package com.obtalin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.adapter.FriendsAdapter;
import com.obtalin.util.DividerItemDecoration;
import com.obtalin.im.utils.ContactManager;
import com.obtalin.model.FriendInfo;

import java.util.ArrayList;
import java.util.List;

public class ChooseFriends extends BaseActivity implements View.OnClickListener {
	private RecyclerView mListView;
	private View mEmptyView;
	private FriendsAdapter mAdapter;
	private LinearLayoutManager mLayoutManger;
	private ContactManager	mManager = ContactManager.getInstance();
	
	@Override
	protected void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_friends);
		initViews();
	}
	
	private void initViews() {
		findTextViewById(R.id.action_title).setText(R.string.choose_friends);
		mListView = (RecyclerView) findViewById(R.id.list);
		mEmptyView = findViewById(R.id.tips_layout);
		List<FriendInfo> list = mManager.getContactList();
		mLayoutManger =  new LinearLayoutManager(getContext().getApplicationContext());
		mLayoutManger.setOrientation(LinearLayoutManager.VERTICAL);
		// With no contacts, the tips text depends on the manager's updating state, and the tips
		// action button is hidden.
		if (list.isEmpty()) {
			mEmptyView.setVisibility(View.VISIBLE);
			TextView infoTv = (TextView)mEmptyView.findViewById(R.id.tips_info_tv);
			if (mManager.isUpdating()) {
				infoTv.setText(R.string.tips_loading_friends);
			} else {
				infoTv.setText(R.string.tips_no_friends);
			}
			infoTv.setCompoundDrawablesWithIntrinsicBounds(null, this.getResources().getDrawable(R.drawable.tip_no_friends_pic), null, null);
			((TextView)mEmptyView.findViewById(R.id.tips_action_tv)).setVisibility(View.GONE);
		}
		mListView.setLayoutManager(mLayoutManger);
		mListView.addItemDecoration(new DividerItemDecoration(this, R.drawable.divider_line_drawable));
		mAdapter =  new FriendsAdapter(list, true);
		// Each incoming uid is handed to the adapter's setFlags before the adapter is attached, so
		// the rows show their initial checks on the first bind.
		ArrayList<Integer> data = getIntent().getIntegerArrayListExtra("data");
		if (data != null) {
			for (int uid : data) {
				mAdapter.setFlags(uid);
			}
		}
		mListView.setAdapter(mAdapter);

		TextView rightView = findTextViewById(R.id.action_right);
		rightView.setOnClickListener(this);
		rightView.setVisibility(View.VISIBLE);
		rightView.setText(R.string.ok);
		mEmptyView = findViewById(R.id.tips_layout);
	}

	/**
	 * Walks the adapter's flags and, for each true index i, takes the uid of contact i; for
	 * example, flags {false, true, true} yield the uids of contacts 1 and 2. The contact list must
	 * have at least as many entries as there are flags, and the result is empty when nothing is
	 * checked.
	 */
	public ArrayList<Integer> getFlags() {
		boolean[] flags = mAdapter.getFlags();
		ArrayList<Integer> list = new ArrayList<>();
		int length = flags.length;
		List<FriendInfo> friendList = mManager.getContactList();
		for (int i = 0; i < length; i++) {
			if (flags[i]) {
				list.add(friendList.get(i).userInfo.getUid());
			}
		}
		return list;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.action_right:
				Intent intent = new Intent();
				// The returned list holds the full current selection, so the caller receives the
				// complete set rather than a change against the ids it sent in.
				intent.putIntegerArrayListExtra("data", getFlags());
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;
		}
	}
}

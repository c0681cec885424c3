/*
 * Shows one conversation, chosen by the uid and name in the launching intent. On creation it picks
 * a layout by uid, fills the title, marks the uid as being read through ChatMsgHelper, builds a
 * ChatController over the held view, queues a LoadRecordTask for history and cancels that uid's
 * notification. onActivityDestroy releases the reading mark, the controller and the queued task,
 * relying on onActivityCreate having set those fields.
 */
package com.obtalin.im;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.activity.BaseActivity;
import com.obtalin.im.controller.ChatController;
import com.obtalin.im.task.LoadRecordTask;
import com.obtalin.im.utils.ChatMsgHelper;
import com.obtalin.manager.SystemBarTintManager;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.UserInfo;
import com.task.TaskManager;

public class ChatActivity extends BaseActivity {

	private static final String TAG = ChatActivity.class.getSimpleName();

	private int mUid;
	private String mName;	
	private ChatController mChatController;
	
	private LoadRecordTask mTask;
	
	/******************* ACTIVITY LIFECYCLE *******************/
	
	@Override
	protected void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		Intent intent = getIntent();
		// A missing uid extra yields 0, which falls into the ordinary chat layout branch below.
		mUid = intent.getIntExtra("uid", 0);
		mName = intent.getStringExtra("name");
		// negative uids are system conversations: -2 prompt, -3 comment, -4 secretary
		if (mUid >= 0) {
			setContentView(R.layout.im_chat_layout);
		} else if (mUid == UserInfoManager.PUSH_SERVER_UID) {
			setContentView(R.layout.im_chat_layout);
		} else {
			setContentView(R.layout.im_chat_prompt_layout);
		}
		intent.getBooleanExtra("ispush", false);

		// Only the prompt-style system conversations lose the input bar; the secretary uid keeps
		// it like a normal chat.
		if (mUid < 0 && mUid != UserInfoManager.PUSH_SERVER_UID) {
			findViewById(R.id.chat_bar_layout).setVisibility(View.GONE);
		}
		
		ChatMsgHelper.getInstance().registerReading(mUid); //标记正在阅读为当前用户
		
		TextView titleView = findTextViewById(R.id.action_title);
		// A name from the intent wins; non-negative uids get the chatting-with format, while
		// system uids show the name bare.
		if (mName != null) {
			if (mUid < 0) {
				titleView.setText(mName);
			} else {
				titleView.setSingleLine();
				titleView.setText(getString(R.string.chating_with, mName));
			}
		} else if (mUid < 0) {
			if (mUid == UserInfoManager.PUSH_PROMPT_UID) {
				mName = getString(R.string.prompt);
			} else if (mUid == UserInfoManager.PUSH_COMMENT_UID) {
				mName = getString(R.string.comment);
			}else if (mUid == UserInfoManager.PUSH_SERVER_UID) {
				mName = getString(R.string.secretary);
			}
			titleView.setText(mName);
		} else {
			// With no intent name and no cached profile, the title keeps its layout text and mName
			// stays null when handed to the controller.
			UserInfo cacheInfo =  UserInfoManager.getInstance().getCacheUserInfo(mUid);
			if (cacheInfo != null) {
				mName = cacheInfo.getNick();
			    titleView.setText(getString(R.string.chating_with, mName));
			}
		}
		
		mChatController = new ChatController(this, getWindow(),
				findViewById(R.id.im_chat_holdview),
				mUid, mName);
		
		int myUid = UserInfoManager.getInstance().getMyUid();
		// The task's name is what onActivityDestroy uses to remove it from TaskManager again.
		mTask = new LoadRecordTask(myUid, mUid);
		TaskManager.getInstance().addTask(mTask);
		
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the peer uid, so only this conversation's notification is
		// removed.
		notificationManager.cancel(mUid);//清除通知栏信息
	}

	@SuppressLint("NewApi")
	@Override
	public void setSystemStatusBarTintEnabled(boolean enabled) {
		//Android 4.4以上 修改状态条颜色	
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Disabling always applies; enabling applies only while the inherited
			// mStatusBarTintEnabled flag is set.
			if (!enabled || mStatusBarTintEnabled) {
				getWindow().setFlags(enabled ? WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS : 0,
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	            SystemBarTintManager tintManager = new SystemBarTintManager(this);
	            tintManager.setStatusBarTintEnabled(enabled);
	            if (enabled) {
	            	setStatusBarTint(tintManager);
	            }
	        }		
		}
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Guards against window attachment before onActivityCreate has built the controller.
		if (mChatController != null) {
			mChatController.scrollToBottom(false);
		}
	}
	
	@Override
	protected void onActivityDestroy() {
		super.onActivityDestroy();
		if (mUid != 0) {
			ChatMsgHelper.getInstance().unregisterReading(mUid);
		}
		if (mChatController != null) {
			mChatController.gc();
		}
		if (mTask != null) {
			TaskManager.getInstance().delTask(mTask.getTaskName());
		}
	}
	
}

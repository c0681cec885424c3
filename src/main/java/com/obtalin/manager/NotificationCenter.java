/*
 * Turns incoming push payloads into inbox entries and app state. notifyMessage parses the JSON and
 * dispatches on the type and subtype read from it into system, reminder or chat handling. System
 * messages may carry text commands that clear the stored accounts or switch a debug log mode,
 * which lives in the static fields. Reminder handling first checks the matching per-category
 * switch in Configure and drops the notice if it is off. Every reminder not dropped that way ends
 * by posting a chat-change event on EventBus.
 */
package com.obtalin.manager;

import android.content.res.Resources;

import com.obtalin.AppApplication;
import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.im.model.ChatInfo;
import com.obtalin.im.model.ChatMessage;
import com.obtalin.im.utils.ChatMsgHelper;
import com.obtalin.im.utils.ContactManager;
import com.obtalin.im.utils.PushStruct;
import com.obtalin.model.FollowInfo;
import com.obtalin.model.NoticeBaseInfo;
import com.obtalin.model.NoticeWorkInfo;
import com.obtalin.util.TipHelper;
import com.utils.LogUtils;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class NotificationCenter {
	/**
	 * Created lazily by inst().
	 */
	private static NotificationCenter instance_ = null;
	//消息类型
	public final static int TYPE_CUSTOMER = 1;//系统类信息([secretary:小助手])
	public final static int TYPE_REMIND = 2;//提醒类信息([prompt:提醒])
	public final static int TYPE_CHAT_MESSAGE = 3;//聊天类信息
	//消息子类型，根据消息类型子类型有所不同
	public final static int CUSTOMER_SUBTYPE_NORMAL = 1;//常规推送消息
	public final static int REMIND_SUBTYPE_FOLLOW = 1; //粉丝
	public final static int REMIND_SUBTYPE_FRIEND = 2; //好友
	public final static int REMIND_SUBTYPE_WORK_COMMENT = 3; //点评作品
	public final static int REMIND_SUBTYPE_WORK_LIKE = 4; //喜欢作品
	public final static int REMIND_SUBTYPE_FOLLOW_NEWWORK = 5; //发布新歌
	public final static int REMIND_SUBTYPE_COMMENT_REPLY = 6; //回复点评
	public final static int REMIND_SUBTYPE_JOIN_CHORUS = 7;  //参与我的合唱

	/**
	 * Set by the #START_SEND_LOG# command and reset by #CLOSE_SEND_LOG# in
	 * onCustomerNotifyMessage.
	 */
	public static int mUid;
	public static boolean mSendLogToServer;
	public static String tags;

	public static NotificationCenter inst(){
		if(instance_ == null){
			instance_ = new NotificationCenter();
		}
		return instance_;
	}

	private NotificationCenter(){

	}
	
	/**
	 * The type and subType arguments are not used; dispatch relies on the values NoticeBaseInfo
	 * reads from the JSON. A null or unparseable string does nothing.
	 */
	public void notifyMessage(int type, int subType, String jsonString) {
		JSONObject jobj = null;
		try {
			if(jsonString != null)
				jobj = new JSONObject(jsonString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(jobj != null) {
			NoticeBaseInfo baseInfo = new NoticeBaseInfo(jobj);
			switch (baseInfo.type) {
			case TYPE_CUSTOMER:
				onCustomerNotifyMessage(baseInfo.subType, jsonString, jobj);
				break;
			case TYPE_REMIND:
				onRemindNotifyMessage(baseInfo.subType, jsonString, jobj);
				break;
			case TYPE_CHAT_MESSAGE:
				ChatMessage msg = new ChatMessage(baseInfo.fromUid, baseInfo.fromNick, 0L, baseInfo.text);
				ChatMsgHelper.createInstance().receiveMsg(msg);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * The parameter named type holds the subtype chosen in notifyMessage.
	 */
	public void onCustomerNotifyMessage(int type, String jsonString, JSONObject bodyobj) {
		if(bodyobj == null)
			return;
		Resources res = AppApplication.getContext().getResources();
		switch (type) {
		case CUSTOMER_SUBTYPE_NORMAL:{
			NoticeWorkInfo workInfo = new NoticeWorkInfo(bodyobj);
			String content = workInfo.text;
			// This command clears both account files and shows a tip; break skips the inbox entry.
			if("#CLEAR_LOCAL_ACCOUNT#".equals(content)){
				LoginManger.ins().clean();
				TipHelper.showShort(R.string.clear_all_account_restart);
				break;
			} else if(content.indexOf("#START_SEND_LOG#") != -1){
				String[] parts = content.split("#");
				if(parts.length > 2){
					String uidText = parts[2];
					if(uidText != null) {
						try {
							mUid = Integer.parseInt(uidText);
						} catch(Exception e) {}
						
					}
				}
				if(parts.length > 3){
					tags = parts[3];
				}
				mSendLogToServer = true;
				// The inbox shows a local string instead of the command text.
				workInfo.text = res.getString(R.string.debug_start);
			} else if("#CLOSE_SEND_LOG#".equals(content)){
				mSendLogToServer = false;
				tags = null;
				mUid = 0;
				workInfo.text = res.getString(R.string.debug_end);
			}
			// Each normal system message, command or not unless it cleared accounts, becomes a
			// type 5 entry under the secretary name and the push server uid.
			ChatInfo info = new ChatInfo();
			info.timeMillis = workInfo.time;
			info.content = PushStruct.encode(workInfo, type);
			info.type = 5;
			info.name = res.getString(R.string.secretary);
			info.uid = UserInfoManager.PUSH_SERVER_UID;
			ChatMsgHelper.getInstance().receiveMsg(info);
			// The body gets the entry's uid and a nickname, the title if it is non-empty or else
			// the secretary name, and is then cached through cacheUserOnDisk.
			try {
				bodyobj.put("uid", info.uid);
				String title = bodyobj.optString("title", null);
				if(title != null && title.length() > 0)
					bodyobj.put("nickname", title);
				else
					bodyobj.put("nickname", info.name);
			} catch (Exception e) {}
			UserInfoManager.getInstance().cacheUserOnDisk(bodyobj);
			break;
		}
		default:
			break;
		}
	}
	public void onRemindNotifyMessage(int type, String jsonString, JSONObject bodyobj) {
		if(bodyobj == null)
			return;
		Resources res = AppApplication.getContext().getResources();
		ChatInfo info = null;
		switch (type) {
		case REMIND_SUBTYPE_FOLLOW:{
			Configure config = Configure.ins();
			// Inside this case type always equals REMIND_SUBTYPE_FOLLOW, so only the fans switch
			// decides.
			if (!config.isFansRemind() && type == REMIND_SUBTYPE_FOLLOW) {
				return;
			}
			
			FollowInfo followInfo = new FollowInfo(bodyobj);
			info = new ChatInfo();
			info.timeMillis = followInfo.followTime;
			info.content = PushStruct.encode(followInfo.fromUid, followInfo.fromNick, type);
			info.type = 3;
			info.name = res.getString(R.string.prompt);
			info.uid = UserInfoManager.PUSH_PROMPT_UID;
			ChatMsgHelper.getInstance().receiveMsg(info);
			LogUtils.d("TYPE_FOLLOW", "info.name:"+info.name);
			break;
		}
		
		case REMIND_SUBTYPE_FRIEND:{
			Configure config = Configure.ins();
			if(!config.isFriendRemind())
				return;
			FollowInfo followInfo = new FollowInfo(bodyobj);
			// Friend notices also add the sender through ContactManager before the inbox entry.
			ContactManager.getInstance().addUser(followInfo.fromUid);
			info = new ChatInfo();
			info.timeMillis = followInfo.followTime;
			info.content = PushStruct.encode(followInfo.fromUid, followInfo.fromNick, type);
			info.type = 3;
			info.name = res.getString(R.string.prompt);
			info.uid = UserInfoManager.PUSH_PROMPT_UID;
			ChatMsgHelper.getInstance().receiveMsg(info);
			LogUtils.d("TYPE_FOLLOW", "info.name:"+info.name);
			
			break;
		}
		// Both comment subtypes share the comment switch. With no break after the setup, they fall
		// into the like case, which fills time, content and name.
		case REMIND_SUBTYPE_COMMENT_REPLY:
		case REMIND_SUBTYPE_WORK_COMMENT:
			Configure config = Configure.ins();
			if(!config.isCommentRemind())
				return;
			info = new ChatInfo();
			info.uid = UserInfoManager.PUSH_COMMENT_UID;
			info.type = 4;
		case REMIND_SUBTYPE_WORK_LIKE:{
			// comment notices arrive here with info already set and skip the like check
			if(info == null){
				config = Configure.ins();
				if(!config.isLikeRemind())
					return;
				info = new ChatInfo();
				info.uid = UserInfoManager.PUSH_PROMPT_UID;
				info.type = 3;
			}
			NoticeWorkInfo workInfo = new NoticeWorkInfo(bodyobj);
			info.timeMillis = workInfo.time;
			info.content = PushStruct.encode(workInfo, type);
			info.name = res.getString(R.string.prompt);
			ChatMsgHelper.getInstance().receiveMsg(info);
			break;
		}
		// Join-chorus notices have no Configure switch and set no timeMillis.
		case REMIND_SUBTYPE_JOIN_CHORUS:{
			ChatInfo chatInfo = new ChatInfo();
			chatInfo.type = 3;
			chatInfo.name = res.getString(R.string.prompt);
			chatInfo.uid = UserInfoManager.PUSH_PROMPT_UID;
			chatInfo.content = PushStruct.encode(new NoticeWorkInfo(bodyobj), type);
			ChatMsgHelper.getInstance().receiveMsg(chatInfo);
			break;
		}
		// New-work notices create no inbox entry. With a positive fromUid, they mark that user's
		// feed unread and post a feed status event.
		case REMIND_SUBTYPE_FOLLOW_NEWWORK:{
			if (bodyobj != null) {
				int uid = bodyobj.optInt("fromUid", 0);
				if (uid > 0) {
					Configure.ins().setFeedUnread(uid);
					EventBus.getDefault().post(new EventData(ShowEvent.B_FEED_STATUS_CHANGED, uid));
				}
			}
			break;
		}
		
		default:
			break;
		}
		// Also posted for unknown subtypes and new-work notices; only the early returns for
		// disabled switches skip it.
		EventBus.getDefault().post(new EventData(ShowEvent.ON_IM_CHAT_CHNAGE, null));
	}
}

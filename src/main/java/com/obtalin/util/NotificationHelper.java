/*
 * Posts a system notification for an incoming chat message. It chooses the text and the screen
 * opened on tap from the sender id and the message type. createInstance must run before
 * getInstance, which otherwise returns null, and the context it stores is used for every
 * notification.
 */
package com.obtalin.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.activity.WebViewActivity;
import com.obtalin.activity.WorkActivity;
import com.obtalin.im.ChatActivity;
import com.obtalin.im.model.ChatInfo;
import com.obtalin.im.utils.PushStruct;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHelper {
	public static final String CHAT_TAG = "chat";
	private Context mContext;
	public static NotificationHelper mInstance;

	private NotificationHelper(Context context) {
		mContext = context;
	}

	public static void createInstance(Context context) {
		mInstance = new NotificationHelper(context);
	}

	public static NotificationHelper getInstance() {
		return mInstance;
	}

	public void showMsg(ChatInfo info) {
		NotificationManager notifyMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notifyMgr == null) {
			return;
		}
		String userName = null;
		// Falls back to the uid as the display name.
		if (info.name == null) {
			userName = String.valueOf(info.uid);
		} else {
			userName = info.name;
		}
		String msg;
		int id = info.uid;
		Intent intent = new Intent(mContext, ChatActivity.class);
		intent.putExtra("uid", id);
		intent.putExtra("name", userName);
		if (info.type == 3) {
			intent.putExtra("ispush", true);
		}
		// Positive ids open ChatActivity unless the type is 8 or 10. Type 8 is a shared link
		// opened in WebViewActivity, and type 10 a shared work opened in WorkActivity. Other ids
		// show content decoded by PushStruct.
		if (id > 0) {
			if (info.type == 8) {
				// jsonObject shareTitle shareUrl
				msg = mContext.getString(R.string.receive_share_url, userName);
				try {
					JSONObject jsonObject = new JSONObject(info.content);
					intent = new Intent(mContext, WebViewActivity.class);
					intent.putExtra("ACTION_WEBVIEW_TITLE", jsonObject.optString("shareTitle"));
					intent.putExtra("ACTION_WEBVIEW_URL", jsonObject.optString("shareUrl"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (info.type == 10) {
				// 收到分享作品，点击进入作品详情页 消息体里就shareUrl  其实是songID
				msg = mContext.getString(R.string.receive_share_song, userName);
				try {
					JSONObject jsonObject = new JSONObject(info.content);
					String shareUrl = jsonObject.optString("shareUrl");
					// A non-numeric shareUrl keeps the ChatActivity intent. A numeric one is
					// parsed as the song id.
					if (StringUtils.isNumeric(shareUrl)) {
						intent = new Intent(mContext, WorkActivity.class);
						intent.putExtra("songId", Long.parseLong(shareUrl));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				msg = info.content;
			}
		} else {
			msg = PushStruct.decodeStringFocus(info.content, AppApplication.getContext());
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
		StringBuffer sBuffer = new StringBuffer();
		sBuffer.append(userName).append(":").append(msg);
		int resId = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_launcher
				: R.drawable.mipush_notification;
		builder.setSmallIcon(resId).setTicker(sBuffer.toString()).setContentTitle(userName).setContentText(msg)
				.setShowWhen(true);
		builder.setAutoCancel(true).setOnlyAlertOnce(true);
		builder.setDefaults(Notification.DEFAULT_LIGHTS);
		// The request code is the sender id and FLAG_UPDATE_CURRENT replaces the extras. One
		// sender's notifications therefore share a PendingIntent that holds the latest intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);
		// Negative ids get a time-based notification id, so each notification stays separate.
		// Other ids reuse the sender id, so a new message replaces that sender's earlier
		// notification.
		if (id < 0) {
			notifyMgr.notify((int) System.currentTimeMillis(), builder.build());
		} else {
			notifyMgr.notify(id, builder.build());
		}
	}
}

/*
 * Share sheet for a KTV room built on the base share dialog. The base supplies the platform grid
 * and shareModel, and this class adds a second list of three room actions: report, settings or
 * details, and tuning. That room list goes into list2 with a click listener that dispatches on its
 * own type numbers. In onActivityCreated, a separate analytics listener is attached to the base
 * platform grid. getShareContent builds the JSON share payload from the "ShareData" argument.
 * Reporting first asks for confirmation and then uploads the report together with the room id.
 */
package com.obtalin.ktv.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.http.HttpJsonResponse;
import com.task.HttpJsonTask;
import com.obtalin.R;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.event.ShowEvent;
import com.obtalin.fragments.BaseShareCompatDialog;
import com.obtalin.ktv.KtvRoomEditActivity;
import com.obtalin.ktv.beans.KtvRoomInfo;
import com.obtalin.ktv.beans.ShareItemInfo;
import com.obtalin.ktv.utils.KtvAnalyticsHelper;
import com.obtalin.ktv.utils.KtvUtils;
import com.obtalin.listener.ItemActionListener;
import com.obtalin.manager.StatisticsManager;
import com.obtalin.util.DialogUtils2;
import com.obtalin.util.ExceptionLogUtil;
import com.obtalin.util.ToastUtils2;
import com.utils.RecyclerViewUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KtvShareCompatDialog extends BaseShareCompatDialog {
    /**
     * Set only when shareModel is a KtvRoomInfo; otherwise it stays null and the edit and report
     * actions do nothing.
     */
    private KtvRoomInfo roomInfo;

    private String[] shareKeys = new String[]{
            "obtalin", "fb", "line", "wechat", "wechatFeed", "twitter",
            "link", "shareToFriend", "songRecommend"
    };
    private RecyclerView shareList;
    private AlertDialog reportDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.shareModel != null && (this.shareModel instanceof KtvRoomInfo)) {
            this.roomInfo = (KtvRoomInfo) this.shareModel;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_ktv_share, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Items are built after onCreate has set roomInfo, because the title of the settings entry
        // depends on it.
        final ShareItemAdapter adapter = new ShareItemAdapter(buildShareItems());
        adapter.setPerformDefaultAction(false);
        shareList = (RecyclerView) findView(R.id.list2);
        RecyclerViewUtils.setupLayout(shareList);
        shareList.setHasFixedSize(false);
        shareList.setAdapter(adapter);
        adapter.setItemClickListener(new ItemActionListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The types here are the room-action types from buildShareItems: 0 is report, 1 is
                // room edit and 2 is tuning.
                ShareItemInfo shareItem = adapter.getItem(position);
                if (shareItem != null) {
                    switch (shareItem.type) {
                        case 0:
                            showReportDialog();
                            break;
                        case 1:
                            if (roomInfo != null) KtvRoomEditActivity.start(view.getContext(), 0, roomInfo);
                            break;
                        case 2:
                            // Tuning is not opened here; it is announced as a ShowEvent on the
                            // default EventBus for whichever subscriber handles it.
                            EventBus.getDefault().post(new ShowEvent(2102, null));
                            break;
                    }
                }
            }

            @Override
            public boolean onItemLongClick(View view, int position) {
                // Long presses are not consumed.
                return false;
            }
        });
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void applyWindowParams() {
        // This local shadows the roomInfo field. Without the argument, the method only shows a
        // "not supported" toast.
        KtvRoomInfo roomInfo = getArguments().getParcelable("ShareData");
        if (roomInfo == null) {
            ToastUtils2.showToast(R.string.do_not_support, Gravity.CENTER);
            return;
        }
    }

    @Override
    protected void setupGridLayout(RecyclerView gridView) {
        super.setupGridLayout(gridView);
    }


    @Override
    public String getShareContent() {
        JSONObject shareObject = new JSONObject();
        // Reads the same "ShareData" argument as applyWindowParams, so the payload below depends
        // on it being present.
        KtvRoomInfo info = getArguments().getParcelable("ShareData");
        try {
            shareObject.put("shareTitle", getString(R.string.share_ktv_room_to_you));
            shareObject.put("shareContent", info.getShareText());
            shareObject.put("shareImageUrl", info.getShareImage());
            // The id is concatenated with an empty string so it is stored as a JSON string rather
            // than a number.
            shareObject.put("shareRoomId", info.getId() + "");
            shareObject.put("shareOwner", info.getRoomOwnerName());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If a put fails, the exception is printed and the partly filled object is still returned.
        return shareObject.toString();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // recyclerView and its adapter come from the base class; nothing is attached if either is
        // missing.
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            final ShareItemAdapter adapter = (ShareItemAdapter) recyclerView.getAdapter();
            // This listener only records analytics for the platform grid; it starts no share
            // itself.
            adapter.setItemClickListener(new ItemActionListener() {
                @Override
                public void onItemClick(View view, int position) {
                    KtvAnalyticsHelper.ShareType event = null;
                    String moreShareName = null;
                    // These are platform types, numbered differently from the room actions above;
                    // for example, type 5 maps to RC_MOMENT with the name "obtalin". Any type
                    // outside 0 to 7 leaves both values null, so nothing is reported.
                    switch (adapter.getItem(position).type) {
                        case 0:
                            event = KtvAnalyticsHelper.ShareType.FACEBOOK;
                            moreShareName = "fb";
                            break;
                        case 1:
                            event = KtvAnalyticsHelper.ShareType.LINE;
                            moreShareName = "line";
                            break;
                        case 2:
                            event = KtvAnalyticsHelper.ShareType.WECHAT;
                            moreShareName = "wechat";
                            break;
                        case 3:
                            event = KtvAnalyticsHelper.ShareType.WECHAT_MOMENT;
                            moreShareName = "wechatFeed";
                            break;
                        case 4:
                            event = KtvAnalyticsHelper.ShareType.TWITTER;
                            moreShareName = "twitter";
                            break;
                        case 5:
                            event = KtvAnalyticsHelper.ShareType.RC_MOMENT;
                            moreShareName = "obtalin";
                            break;
                        case 6:
                            event = KtvAnalyticsHelper.ShareType.RC_FRIEND;
                            moreShareName = "shareToFriend";
                            break;
                        case 7:
                            event = KtvAnalyticsHelper.ShareType.COPY_LINK;
                            moreShareName = "link";
                            break;
                    }
                    if (event != null) {
                        KtvAnalyticsHelper.getInstance().reportShare(event);
                    }

                    // The server-side statistics need the room id and room type, so they are
                    // skipped when no room is known.
                    if (roomInfo != null && moreShareName != null) {
                        StatisticsManager.getInstance().reportShare(moreShareName, roomInfo.getId(), roomInfo.getRoomType());
                    }
                }

                @Override
                public boolean onItemLongClick(View view, int position) {
                    return false;
                }
            });
        }
    }

    @Override
    public int getShareType() {
        return 21;
    }

    /**
     * List order is display order. The three entries always appear, with types 0, 1 and 2.
     */
    private List<ShareItemInfo> buildShareItems() {
        List<ShareItemInfo> shareList = new ArrayList<>();
        ShareItemInfo item = new ShareItemInfo();
        item.title = getString(R.string.report);
        item.iconResId = R.drawable.icon_ktv_report;
        item.type = 0;
        shareList.add(item);

        item = new ShareItemInfo();
        // Only the title depends on whether the current user manages the room owner's id; the icon
        // and type are the same either way.
        if (roomInfo != null && KtvUtils.isRoomManager(roomInfo.getRoomOwnerId())) {
            item.title = getString(R.string.ktv_room_setting);
        } else {
            item.title = getString(R.string.ktv_room_details);
        }
        item.iconResId = R.drawable.icon_ktv_setting;
        item.type = 1;
        shareList.add(item);

        item = new ShareItemInfo();
        item.title = getString(R.string.tuning);
        item.iconResId = R.drawable.ktv_sound_sett;
        item.type = 2;
        shareList.add(item);
        return shareList;
    }

    public void showReportDialog() {
        // The dialog is kept in a field so both button listeners can dismiss it;
        // dismissAllowingStateLoss avoids an exception if state has already been saved.
        reportDialog = DialogUtils2.showConfirm(R.string.title_tip,
                R.string.report_text_with_ktv_room,
                R.string.conform,
                R.string.cancel,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The report is sent before the confirmation closes; its result arrives
                        // later as a toast.
                        reportRoom();
                        reportDialog.dismissAllowingStateLoss();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reportDialog.dismissAllowingStateLoss();
                    }
                });
    }

    private void reportRoom() {
        // Rooms with a non-positive id are never reported.
        if (roomInfo != null && roomInfo.getId() > 0) {
            try {
                JSONObject data = new JSONObject();
                data.put("id", roomInfo.getId());
                data.put("text", getResources().getString(R.string.report_content));
                // The report goes out under the "ktvRoomFeedback" tag as a JSON string holding the
                // room id and a fixed text; the response's success flag picks the toast.
                ExceptionLogUtil.uploadException("ktvRoomFeedback", data.toString(), new HttpJsonTask.HttpResponseHandler() {
                    @Override
                    public void onHttpTaskResponse(int code, int seq, JSONObject response) {
                        if (new HttpJsonResponse(response).isSuccess()) {
                            ToastUtils2.showToast(R.string.report_success);
                        } else {
                            ToastUtils2.showToast(R.string.report_fail);
                        }
                    }
                });
            } catch (Exception e) {
                // Failures while building or sending the report are only printed, and the user
                // sees no toast.
                e.printStackTrace();
            }
        }
    }
}

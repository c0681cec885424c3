/*
 * Shows the room's mic queue, one row per queued singer, and runs a seconds countdown on the head
 * row. Mic-queue events replace the adapter's list, and sing-song events start a TimerCounter. The
 * counter re-posts itself on mHandler every TIME_STEP milliseconds and pushes each new
 * whole-second remainder into DataAdapter.updateTimeLeft. That method stores the remainder on
 * entry 0 and rewrites only the visible head row's label, while bindData draws the same label from
 * the stored value whenever the row is rebuilt. isViewExist and the callback removal in
 * onDestroyView keep ticks from touching the list after its view is gone.
 */
package com.obtalin.ktv.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.braderix.ktvlibrary.Karaoke;
import com.obtalin.AppData;
import com.obtalin.R;
import com.obtalin.adapter.AbstractListAdapter;
import com.obtalin.component.AvatarView;
import com.obtalin.ktv.beans.KtvEvent;
import com.obtalin.ktv.beans.KtvSongMsg;
import com.obtalin.model.TokenInfo;
import com.utils.LogUtils;
import com.utils.ViewInject;
import com.utils.ViewUtils;

import java.util.List;

/**
 * 麦序信息
 */
public class KtvRoomMicListFragment extends KtvRoomBaseFragment {

    private static final String TAG = KtvRoomMicListFragment.class.getSimpleName();

    /**
     * Poll interval in milliseconds; the countdown label changes only when a whole second has
     * passed, so several polls go by between updates.
     */
    private static final int TIME_STEP = 100;

    private DataAdapter mDataAdapter;

    @ViewInject(id = R.id.simple_listview)
    private ListView mListView;

    private Handler mHandler = new Handler();
    /**
     * At most one countdown is pending on mHandler, because timerStart removes the previous one
     * before replacing this reference.
     */
    private TimerCounter mTimerCounter;

    /**
     * Only the first EVENT_KTV_MAIXU_UPDATE starts the countdown for the head entry. Later
     * restarts come from EVENT_KTV_ROOM_ON_SING_SONG.
     */
    private boolean isInit = false;

    /**
     * Set once the list is bound and cleared in onDestroyView; updateTimeLeft checks it so that a
     * tick arriving with no view returns at once.
     */
    private boolean isViewExist = false;

    /**
     * Uid of the signed-in user, which bindData uses to mark the user's own queue entries; it
     * stays 0 when no token is present.
     */
    private int myUid;

    public static KtvRoomMicListFragment newInstance() {
        return new KtvRoomMicListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TokenInfo tokenInfo = AppData.getInstance().tokenInfo;
        if(tokenInfo != null) {
            myUid = tokenInfo.uid;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.simple_listview, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fills the @ViewInject fields such as mListView from the inflated view; init()
        // dereferences mListView, so this has to run first.
        ViewUtils.bindViewIds(this, view, null);
        init();
        isViewExist = true;
    }


    private void init() {
        mDataAdapter = new DataAdapter(getActivity());
        mListView.setAdapter(mDataAdapter);
        mListView.setDivider(new ColorDrawable(Color.parseColor("#dfdfdf")));
        mListView.setDividerHeight(1);
    }

    @Override
    public void onDestroyView() {
        isViewExist = false;
        if(mTimerCounter != null) {
            // Removing the pending tick stops TimerCounter from rescheduling itself once the view
            // is gone.
            mHandler.removeCallbacks(mTimerCounter);
        }
        super.onDestroyView();
    }

    /**
     * EVENT_KTV_MAIXU_UPDATE replaces the mic queue and, the first time only, starts the countdown
     * for entry 0. EVENT_KTV_USER_INFO_UPDATE redraws the rows. EVENT_KTV_ROOM_ON_SING_SONG
     * restarts the countdown for the given entry.
     */
    public void onEventMainThread(KtvEvent ktvEvent) {
        int type = ktvEvent.getEvent();
        switch(type) {
            case KtvEvent.EVENT_KTV_MAIXU_UPDATE: {
                // The event data is cast unchecked to a list of MaixuInfo and passed to
                // setDataList as the adapter's new contents.
                mDataAdapter.setDataList((List<Karaoke.MaixuInfo>) ktvEvent.getData());
                if(!isInit) {
                    isInit = true;
                    if(mDataAdapter.getCount() > 0) {
                        // Entry 0 is counted down from its full times value, measured from now.
                        timerStart(mDataAdapter.getItem(0));
                    }
                }
                break;
            }
            case KtvEvent.EVENT_KTV_USER_INFO_UPDATE: {
                mDataAdapter.notifyDataSetChanged();
                break;
            }
            case KtvEvent.EVENT_KTV_ROOM_ON_SING_SONG: {
                Karaoke.MaixuInfo maixuInfo = (Karaoke.MaixuInfo) ktvEvent.getData();
                // A null payload only cancels the running countdown inside timerStart.
                timerStart(maixuInfo);
                break;
            }
        }
    }

    /**
     * Replaces the running countdown: the old callback is removed first, so two counters never
     * tick at once. The new one counts from the current clock time with maixuInfo.times as its
     * total, and its first tick runs TIME_STEP ms after the call.
     */
    private void timerStart(Karaoke.MaixuInfo maixuInfo) {
        if(mTimerCounter != null) {
            mHandler.removeCallbacks(mTimerCounter);
        }
        if(maixuInfo != null) {
            mTimerCounter = new TimerCounter(maixuInfo.maixuId, maixuInfo.times);
            mHandler.postDelayed(mTimerCounter, TIME_STEP);
        }
    }

    private class DataAdapter extends AbstractListAdapter<Karaoke.MaixuInfo> {
        public DataAdapter(Context context) {
            super(context);
        }

        /**
         * The timer's maixuId is matched against the head entry only, so if another entry is now
         * first the tick is ignored. The value is saved into info.leftTimes even when row 0 is
         * scrolled away, so bindData shows it once that row is rebuilt.
         */
        public void updateTimeLeft(int maixuId, int leftTime) {
            //view destroyed already
            if(!isViewExist || isDetached()) {
                return;
            }
            if(getCount() > 0) {
                Karaoke.MaixuInfo info = mData.get(0);
                if(info != null && info.maixuId == maixuId) {
                    info.leftTimes = leftTime;
                    // Child 0 is the head row only when the first visible position is 0; otherwise
                    // it belongs to another entry and must not be rewritten.
                    int position = mListView.getFirstVisiblePosition();
                    LogUtils.e(TAG, "updateTimeLeft firstPosition:%d,info.leftTimes:%d", position, info.leftTimes);
                    if(position == 0) {
                        View v = mListView.getChildAt(0);
                        if(v != null) {
                            TextView textView = (TextView) v.findViewById(R.id.extra_text);
                            if(textView != null) {
                                String timeLeftPattern = "<font color=\"#f03849\">%d秒</font>";
                                String timeLeft = String.format(timeLeftPattern, leftTime);
                                // The colored seconds fragment is inserted into the
                                // ktv_mic_time_left string and rendered with Html.fromHtml, built
                                // the same way as in bindData.
                                String text = String.format(getString(R.string.ktv_mic_time_left), timeLeft);
                                textView.setText(Html.fromHtml(text));
                            }
                        }

                    }
                }
            }
        }

        @Override
        protected ViewHolder createItemHolder(View convertView, int position) {
            DataHolder holder = new DataHolder();
            ViewUtils.bindViewIds(holder, convertView, null);
            return holder;
        }

        @Override
        protected void bindData(Karaoke.MaixuInfo data, int position, View convertView, ViewGroup parent, ViewHolder holder) {
            DataHolder h = (DataHolder) holder;

            // Nick and song name come from the entry's info field wrapped in KtvSongMsg; without a
            // nick, the row falls back to the numeric uid.
            KtvSongMsg msg = new KtvSongMsg(data.info);

            if(TextUtils.isEmpty(msg.getNick())) {
                h.name.setText(String.valueOf(data.uid));
            } else {
                h.name.setText(msg.getNick());
            }

            // The shown index is 1-based: position 0 displays 1.
            h.index.setText(String.valueOf(position + 1));

            h.avatar.loadAvatar(data.uid);

            if(TextUtils.isEmpty(msg.getSongName())) {
                h.text.setText(R.string.ktv_no_song_info);
                h.text.setTextColor(Color.parseColor("#989393"));
            } else {
                // Row 0 gets the singing text and highlight color, and every other row with a song
                // gets the waiting text.
                h.text.setText(String.format(mContext.getString(position == 0 ? R.string.ktv_mic_singing : R.string.ktv_mic_waiting), msg.getSongName()));
                h.text.setTextColor(Color.parseColor(position == 0 ? "#41baff" : "#989393"));
            }

            // Every branch sets extra_text's visibility, because recycled rows keep whatever state
            // the previous bind left.
            if(position == 0) {
                h.extra_text.setVisibility(View.VISIBLE);
                LogUtils.e(TAG, "bindData position:%d,timeLeft:%d", position, data.leftTimes);
                String timeLeftPattern = "<font color=\"#f03849\">%d秒</font>";
                String timeLeft = String.format(timeLeftPattern, data.leftTimes);
                String text = String.format(getString(R.string.ktv_mic_time_left), timeLeft);
                h.extra_text.setText(Html.fromHtml(text));
            } else {
                // Rows after the head that belong to the signed-in user get the my-queue label
                // instead of a countdown.
                if(myUid == data.uid) {
                    h.extra_text.setVisibility(View.VISIBLE);
                    h.extra_text.setText(R.string.ktv_mic_my_maixu);
                } else {
                    h.extra_text.setVisibility(View.GONE);
                }
            }

        }

        @Override
        public View createItemView(Context context, int position) {
            return View.inflate(context, R.layout.item_ktv_room_mic, null);
        }

        private class DataHolder extends ViewHolder {
            @ViewInject(id=R.id.headImage)
            public AvatarView avatar;
            @ViewInject(id=R.id.name)
            public TextView name;
            @ViewInject(id=R.id.text)
            public TextView text;
            @ViewInject(id=R.id.extra_text)
            public TextView extra_text;
            @ViewInject(id=R.id.index)
            public TextView index;
        }
    }

    /**
     * Counts whole seconds from the wall clock at construction instead of counting ticks, so a
     * late post doesn't slow the countdown. Example: with a total of 30, after 1000 ms
     * curTimeSeconds becomes 1 and 29 is pushed; at 30000 ms 0 is pushed and nothing more is
     * posted.
     */
    private class TimerCounter implements Runnable {
        private int mCurTimeSeconds;
        private int mTotalTime;
        private long mStartTimeMillis;
        private long mTimeEclipse;
        private int mMaixuId;
        public TimerCounter(int maixuId, int totalTime) {
            mMaixuId = maixuId;
            mTotalTime = totalTime;
            mStartTimeMillis = System.currentTimeMillis();
            mTimeEclipse = 0;
            mCurTimeSeconds = 0;
        }

        @Override
        public void run() {
            long now = System.currentTimeMillis();
            mTimeEclipse = now - mStartTimeMillis;
            int curTimeSeconds = (int) (mTimeEclipse / 1000);
            // mCurTimeSeconds starts at 0, so the first update happens only after a full second,
            // and ticks within the same second push nothing.
            if(curTimeSeconds != mCurTimeSeconds ) {
                mCurTimeSeconds = curTimeSeconds;
                // Clamped at 0 in case a late tick lands past the total.
                int timeLeft = Math.max(0, mTotalTime - mCurTimeSeconds);
                mDataAdapter.updateTimeLeft(mMaixuId, timeLeft);
            }

            // Keeps rescheduling until the elapsed whole seconds reach mTotalTime. With a total of
            // 0, the first tick stops at once and the label is never updated.
            if(curTimeSeconds < mTotalTime) {
                mHandler.postDelayed(this, TIME_STEP);
            }
        }
    }
}

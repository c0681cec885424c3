/*
 * Shows a room's owner and managers as avatars in a grid, with optional removal. init() builds an
 * adapter whose list holds the owner id first, then the other manager ids, plus a sentinel minus
 * entry while enabled; tapping the minus turns on edit mode, which shows delete icons on manager
 * items. Nicknames are fetched by id through KtvApiManager into a per-view uid cache, and an
 * EventBus user-info event makes the grid redraw from that cache. The cache is emptied on detach
 * and refetched on the next attach.
 */
package com.obtalin.ktv.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.adapter.AbstractListAdapter;
import com.obtalin.component.AvatarView;
import com.obtalin.ktv.KtvApiManager;
import com.obtalin.ktv.beans.KtvEvent;
import com.obtalin.ktv.beans.SimpleUserInfo;
import com.utils.ViewInject;
import com.utils.ViewUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class KtvManagerListLayout extends LinearLayout {
    private static final String TAG = KtvManagerListLayout.class.getSimpleName();

    @ViewInject(id = R.id.admin_gridview)
    private GridView mGridView;
    @ViewInject(id = R.id.title)
    private TextView mTitle;

    private PrivateAdapter mAdapter;
    private SparseArray<SimpleUserInfo> mUserInfoCache;
    private OnItemDeleteListener mOnItemDeleteListener;
    /**
     * Set on detach so that a later attach knows the nickname cache was emptied and must be
     * refilled.
     */
    private boolean mCacheCleared;

    public KtvManagerListLayout(Context context) {
        this(context, null);
    }

    public KtvManagerListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = View.inflate(context, R.layout.layout_ktv_manager_list, this);
        ViewUtils.bindViewIds(this, view, null);
        mUserInfoCache = new SparseArray<SimpleUserInfo>();
    }

    /**
     * Must run before any other public method or any EVENT_KTV_USER_INFO_UPDATE arrives, since
     * they all use mAdapter.
     */
    public void init(int title, int roomOwnerId, int[] manager_ids, boolean isEnable) {
        mTitle.setText(title);
        mAdapter = new PrivateAdapter(getContext(), roomOwnerId, manager_ids);
        mAdapter.setEnable(isEnable);
        mGridView.setAdapter(mAdapter);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers onEventMainThread with EventBus; balanced by the unregister in
        // onDetachedFromWindow.
        EventBus.getDefault().register(this);
        // mAdapter is still null if the view is attached before init(); in that case the first
        // fetch happens in the adapter constructor instead.
        if (mCacheCleared && mAdapter != null) {
            mCacheCleared = false;
            mAdapter.reloadUserInfo();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Until a refetch completes, bound items show raw uids as names.
        mUserInfoCache.clear();
        mCacheCleared = true;
        EventBus.getDefault().unregister(this);
        // Cancels requests that were issued with this class's tag.
        KtvApiManager.getInstance().cancelByTag(TAG);
    }

    private void loadUserInfoFromNetwork(List<Integer> ids) {
        // An empty id list skips the request entirely.
        if (ids.size() == 0) return;
        KtvApiManager.getInstance().getSimpleUserInfoByIds(TAG, ids, new KtvApiManager.OnApiCallBack<List<SimpleUserInfo>>() {
            @Override
            public void onCallback(boolean isSucc, String msg, List<SimpleUserInfo> data) {
                // A failed or null response leaves the cache unchanged and posts nothing.
                if (isSucc && data != null) {
                    for (SimpleUserInfo userInfo : data) {
                        mUserInfoCache.put(userInfo.getUid(), userInfo);
                    }
                    // The event goes to the default EventBus, so every registered instance of this
                    // layout redraws; names are read from the cache when items are bound.
                    EventBus.getDefault().post(new KtvEvent(KtvEvent.EVENT_KTV_USER_INFO_UPDATE));
                }
            }
        });
    }

    /**
     * EventBus calls this on the main thread for each KtvEvent posted; only the user-info update
     * is handled, by rebinding all items.
     */
    public void onEventMainThread(KtvEvent ktvEvent) {
        switch (ktvEvent.getEvent()) {
            case KtvEvent.EVENT_KTV_USER_INFO_UPDATE:
                mAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Only the adapter state changes: enabling appends the minus entry and disabling removes it;
     * super is not called, so the view's own enabled flag is left as it was.
     */
    @Override
    public void setEnabled(boolean enabled) {
        mAdapter.setEnable(enabled);
    }

    @Override
    public boolean isEnabled() {
        return mAdapter.isEnable();
    }

    public boolean isEditable() {
        return mAdapter.isEditable();
    }

    public void setEditable(boolean isEditable) {
        mAdapter.setEditable(isEditable);
    }

    /**
     * Removes and redraws directly; unlike the delete icon path, no OnItemDeleteListener is
     * consulted.
     */
    public void removeAdmin(Integer uid) {
        mAdapter.removeData(uid);
        mAdapter.notifyDataSetChanged();
    }

    public void setOnItemDeleteListener(OnItemDeleteListener listener) {
        mOnItemDeleteListener = listener;
    }


    private class PrivateAdapter extends AbstractListAdapter<Integer> {

        /**
         * Sentinel id for the minus button item; it sits in mData next to real uids, so code that
         * treats entries as users must skip it.
         */
        private static final int BTN_MINUS = -100;
        private boolean isEnable = false;
        private boolean isEditable;
        private int roomOwnerId;

        public PrivateAdapter(Context context, int roomOwnerId, int[] manager_ids) {
            super(context);
            this.roomOwnerId = roomOwnerId;
            // The owner is always first; ids equal to the owner are skipped so it shows once, but
            // other duplicates are kept. Example: owner 7 and ids {3, 7, 5} give [7, 3, 5].
            mData.add(Integer.valueOf(roomOwnerId));
            for (int id : manager_ids) {
                if (id != roomOwnerId) {
                    mData.add(Integer.valueOf(id));
                }
            }
            // Runs before setEnable, so mData holds no sentinel yet and only real ids are
            // requested.
            loadUserInfoFromNetwork(mData);
        }

        @Override
        protected ViewHolder createItemHolder(View convertView, int position) {
            DataViewHolder ret = new DataViewHolder();
            ViewUtils.bindViewIds(ret, convertView, null);
            return ret;
        }

        public void setEditable(boolean isEditable) {
            this.isEditable = isEditable;
            notifyDataSetChanged();
        }

        private void reloadUserInfo() {
            List<Integer> ids = new ArrayList<Integer>(mData);
            // The sentinel is removed from a copy so it is not requested as a user id while mData
            // still shows the button.
            ids.remove(Integer.valueOf(BTN_MINUS));
            loadUserInfoFromNetwork(ids);
        }

        public boolean isEditable() {
            return isEditable;
        }

        public boolean isEnable() {
            return this.isEnable;
        }

        public void setEnable(boolean enable) {
            // Acts only on a change, so repeated enables do not append a second sentinel; the
            // sentinel goes after all ids and therefore shows last.
            if (this.isEnable != enable) {
                this.isEnable = enable;
                if (this.isEnable) {
                    mData.add(Integer.valueOf(BTN_MINUS));
                } else {
                    mData.remove(Integer.valueOf(BTN_MINUS));
                }
                notifyDataSetChanged();
            }
        }

        @Override
        protected void bindData(Integer data, int position, View convertView, ViewGroup parent, ViewHolder holder) {
            DataViewHolder diffHolder = (DataViewHolder) holder;
            // The minus item shows the minus image with no delete icon or owner badge, and tapping
            // it turns on edit mode.
            if (data.intValue() == BTN_MINUS) {
                diffHolder.headImage.setImageResource(R.drawable.btn_minus);
                diffHolder.icon_delete.setVisibility(GONE);
                diffHolder.room_owner_view.setVisibility(GONE);
            } else if (data.intValue() == roomOwnerId) {
                diffHolder.icon_delete.setVisibility(GONE);
                diffHolder.room_owner_view.setVisibility(VISIBLE);
            } else {
                diffHolder.icon_delete.setVisibility(isEditable ? VISIBLE : GONE);
                diffHolder.room_owner_view.setVisibility(GONE);
            }
            if (data.intValue() != BTN_MINUS) {
                diffHolder.headImage.loadAvatar(data.intValue());
                diffHolder.headImage.setOnClickListener(diffHolder.headImage);
                SimpleUserInfo userInfo = mUserInfoCache.get(data.intValue());
                // Until the nickname is cached, the uid itself is shown as the name.
                if (userInfo == null) {
                    diffHolder.name.setText(String.valueOf(data));
                } else {
                    diffHolder.name.setText(userInfo.getNick());
                }
                // The listener captures this bind's position; a removal is followed by
                // notifyDataSetChanged, which rebinds items with their new positions.
                diffHolder.icon_delete.setOnClickListener(new DeleteListener(position, data));
            } else {
                diffHolder.headImage.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setEditable(true);
                    }
                });
                diffHolder.icon_delete.setOnClickListener(null);
                diffHolder.name.setText("");
            }
        }

        @Override
        public View createItemView(Context context, int position) {
            return View.inflate(context, R.layout.item_ktv_manager_list_info, null);
        }

        private class DataViewHolder extends ViewHolder {
            @ViewInject(id = R.id.headImage)
            public AvatarView headImage;
            @ViewInject(id = R.id.name)
            public TextView name;
            @ViewInject(id = R.id.icon_delete)
            public View icon_delete;
            @ViewInject(id = R.id.room_owner_view)
            public View room_owner_view;
        }

        /**
         * Removes the item at its bound position when the external listener returns true, or
         * always when no listener is set.
         */
        private class DeleteListener implements OnClickListener {

            private int position;
            private Integer id;

            public DeleteListener(int position, Integer id) {
                this.position = position;
                this.id = id;
            }

            @Override
            public void onClick(View v) {
                if (mOnItemDeleteListener != null) {
                    if (mOnItemDeleteListener.onDelete(position, id)) {
                        mAdapter.removeData(position);
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    mAdapter.removeData(position);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Return true to let the item be removed from the grid; false keeps it.
     */
    public interface OnItemDeleteListener {
        boolean onDelete(int position, int id);
    }
}

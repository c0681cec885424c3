/*
 * Shows a bottom-style dialog for face-property levels, with one tab per name in
 * R.array.face_properties and three six-column grid lists. Selecting a tab shows its list and
 * unselecting hides it, using the tab position as the index into recyclerLists. Each list's
 * FaceAdapter reads its starting level from SettingsManager. A tap on a new level stores that
 * level and posts an EventData carrying the level on the default EventBus.
 */
package com.obtalin.component;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.SettingsManager;
import com.obtalin.adapter.BaseRecyclerAdapter2;
import com.obtalin.event.EventData;
import com.obtalin.fragments.NormalDialogFragment;
import com.utils.Logger;
import com.utils.RecyclerViewUtils;

import de.greenrobot.event.EventBus;

/**
 * 面部属性设置
 */
public class FacePropertyDialog extends NormalDialogFragment implements TabLayout.OnTabSelectedListener {
    private static final String TAG = "FacePropertyDialog";
    private TabLayout tabLayout;
    /**
     * Indexed by tab position, with one list for each of positions 0 to 2 in the order list1,
     * list2, list3.
     */
    private RecyclerView[] recyclerLists = new RecyclerView[3];

    public FacePropertyDialog() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View layout = inflater.inflate(R.layout.fragment_face_propties_layout, container, false);
        tabLayout = (TabLayout) layout.findViewById(R.id.tabs);
        String[] tabNames = getResources().getStringArray(R.array.face_properties);
        for (String tab:tabNames) {
            tabLayout.addTab(tabLayout.newTab().setText(tab));
        }
        // The listener is added only after the tabs exist, so the automatic selection of the first
        // added tab does not reach onTabSelected; the lists start with the visibility set in the
        // layout.
        tabLayout.addOnTabSelectedListener(this);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Setting the minimum width to the display's pixel width makes the dialog content span the
        // full screen width.
        layout.setMinimumWidth(dm.widthPixels);
        recyclerLists[0] = initList(layout, R.id.list1, 0);
        recyclerLists[1] = initList(layout, R.id.list2, 1);
        recyclerLists[2] = initList(layout, R.id.list3, 2);
        return layout;
    }

    @Override
    public int getStyle() {
        return R.style.DialogStyle_Transparent;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        Logger.log(TAG, "onTabSelected position:" + tab.getPosition());
        recyclerLists[tab.getPosition()].setVisibility(View.VISIBLE);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        Logger.log(TAG, "onTabUnselected position:" + tab.getPosition());
        recyclerLists[tab.getPosition()].setVisibility(View.GONE);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        Logger.log(TAG, "onTabReselected position:" + tab.getPosition());
    }

    /**
     * Each list gets its own adapter whose mode equals the type, and the six-column grid lays the
     * six levels out in a single row.
     */
    private RecyclerView initList(View layout, int id, int type) {
        RecyclerView list = (RecyclerView) layout.findViewById(id);
        FaceAdapter adapter = new FaceAdapter(type);
        list.setAdapter(adapter);
        RecyclerViewUtils.setGridLayout(list, 6);
        return list;
    }

    /**
     * The mode, 0 to 2, picks which SettingsManager getter and setter and which event id the
     * adapter uses. checkedIndex is the highlighted position, and it stays 0 for any other mode.
     */
    static class FaceAdapter extends BaseRecyclerAdapter2 {
        /**
         * Positions double as the level values, so the tapped position is the level that gets
         * stored.
         */
        private static final String[] LABELS = new String[] {
                "0", "1", "2", "3", "4", "5"
        };
        private int checkedIndex;
        private int mode;
        private SettingsManager dataManager;

        public FaceAdapter(int mode) {
            this.mode = mode;
            dataManager = SettingsManager.getInstance();
            switch (mode) {
                case 0:
                    checkedIndex = dataManager.getFirstFaceLevel();
                    break;
                case 1:
                    checkedIndex = dataManager.getSecondFaceLevel();
                    break;
                case 2:
                    checkedIndex = dataManager.getThirdFaceLevel();
                    break;
            }
            Logger.log(TAG, "mCheckedNum:" + checkedIndex);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((NumViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        public NumViewHolder createItemHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_video_item, null);
            return new NumViewHolder(view);
        }

        /**
         * The checked position gets the red background and every other position the gray one. The
         * click listener reads checkedIndex when it fires, not at bind time.
         */
        public void bindItem(NumViewHolder holder, final int position) {
            holder.numText.setText(LABELS[position]);
            if (position == checkedIndex) {
                holder.numText.setBackgroundResource(R.drawable.red_round_bg);
            } else {
                holder.numText.setBackgroundResource(R.drawable.gray_round_bg);
            }
            holder.numText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the already checked level does nothing: nothing is stored, nothing
                    // is redrawn and no event is posted.
                    if (checkedIndex == position) {
                        return;
                    }
                    int oldCheckedIndex = checkedIndex;
                    checkedIndex = position;
                    // Both the old and the new rows are rebound, so the old one turns gray and the
                    // new one turns red.
                    notifyItemChanged(oldCheckedIndex);
                    notifyItemChanged(position);
                    // Example: in mode 1, tapping position 3 calls setSecondFaceLevel(3) and posts
                    // EventData(2113, 3). Any other mode leaves eventId at 0, so nothing is stored
                    // or posted.
                    int eventId = 0;
                    switch (mode) {
                        case 0:
                            dataManager.setFirstFaceLevel(position);
                            eventId = 2112;
                            break;
                        case 1:
                            dataManager.setSecondFaceLevel(position);
                            eventId = 2113;
                            break;
                        case 2:
                            dataManager.setThirdFaceLevel(position);
                            eventId = 2114;
                            break;
                    }

                    if (eventId > 0) {
                        EventBus.getDefault().post(new EventData(eventId, position));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return LABELS.length;
        }

        public class NumViewHolder extends RecyclerView.ViewHolder {
            private TextView numText;
            public NumViewHolder(View convertView) {
                super(convertView);
                numText = (TextView) convertView.findViewById(R.id.num_tv);
            }
        }
    }
}

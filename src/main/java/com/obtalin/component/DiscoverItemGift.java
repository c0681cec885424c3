/*
 * Shows a card with a title, a "check all" text and up to three gift-giver slots, each with an
 * avatar, a nick and a formatted cost. The constructor inflates the layout, binds every slot view
 * to a field and applies an optional styled title. setDatas then fills slot i from list entry i. A
 * click on the check-all text goes through onClick to whatever listener was set with setiCheckAll,
 * which receives this view.
 */
package com.obtalin.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.model.gson.GiftPeopleInfo;
import com.obtalin.util.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class DiscoverItemGift extends FrameLayout implements View.OnClickListener {
    private TextView titleView;
    private TextView checkAllView;
    private LinearLayout head2Layout;
    private LinearLayout content2Layout;
    private LinearLayout head1Layout;
    private TextView nick1View;
    private TextView count1View;
    private LinearLayout content1Layout;
    private TextView nick2View;
    private TextView count2View;
    private LinearLayout head3Layout;
    private LinearLayout content3Layout;
    private TextView nick3View;
    private TextView count3View;
    /**
     * Holds the list from the last setDatas call, which can be null.
     */
    private List<GiftPeopleInfo> giftPeople;
    private AvatarView avatar1View;
    private AvatarView avatar2View;
    private AvatarView avatar3View;
    /**
     * Stays null until setiCheckAll is called, and check-all clicks do nothing while it is null.
     */
    private OnCheckAllListener checkAllListener;

    public DiscoverItemGift(@NonNull Context context) {
        this(context, null);
    }

    public DiscoverItemGift(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscoverItemGift(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with this as root attaches the layout's children to this FrameLayout, so the
        // returned view is this and each findViewById below searches those children.
        View view = View.inflate(context, R.layout.discover_item_gift, this);
        head2Layout = (LinearLayout) view.findViewById(R.id.ll_head_2);
        head1Layout = (LinearLayout) view.findViewById(R.id.ll_head_1);
        head3Layout = (LinearLayout) view.findViewById(R.id.ll_head_3);
        content2Layout = (LinearLayout) view.findViewById(R.id.ll_content_2);
        nick1View = (TextView) view.findViewById(R.id.tv_nick_1);
        count1View = (TextView) view.findViewById(R.id.tv_count_1);
        content1Layout = (LinearLayout) view.findViewById(R.id.ll_content_1);
        nick2View = (TextView) view.findViewById(R.id.tv_nick_2);
        count2View = (TextView) view.findViewById(R.id.tv_count_2);
        content3Layout = (LinearLayout) view.findViewById(R.id.ll_content_3);
        nick3View = (TextView) view.findViewById(R.id.tv_nick_3);
        count3View = (TextView) view.findViewById(R.id.tv_count_3);
        avatar1View = (AvatarView) view.findViewById(R.id.av_1);
        avatar2View = (AvatarView) view.findViewById(R.id.av_2);
        avatar3View = (AvatarView) view.findViewById(R.id.av_3);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        checkAllView = (TextView) view.findViewById(R.id.tv_check_all);
        // Clicks on the check-all text are routed to this class's onClick, which checks the id.
        checkAllView.setOnClickListener(this);
        // The layout's own title is kept when giftTitle is absent or empty.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DiscoverItemGift, defStyleAttr, 0);
        String title = array.getString(R.styleable.DiscoverItemGift_giftTitle);
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        // The TypedArray is recycled only after the title has been read, because reads are invalid
        // once it is recycled.
        array.recycle();
    }

    /**
     * A null list returns at once and leaves every slot as it was. Slots are only ever made
     * visible here, never hidden, so with a shorter list the slots past its end keep their earlier
     * visibility and text. Entries past the third throw IndexOutOfBoundsException on the
     * three-element slot lists, and the catch prints the error and goes on to the next index.
     */
    public void setDatas(List<GiftPeopleInfo> datas) {
        this.giftPeople = datas;
        if (this.giftPeople == null) {
            return;
        }
        // These five lists are parallel, so index i picks slot i+1's content, head, avatar, nick
        // and count views together.
        List<View> contentLayouts = new ArrayList<>();
        contentLayouts.add(content1Layout);
        contentLayouts.add(content2Layout);
        contentLayouts.add(content3Layout);

        List<View> headLayouts = new ArrayList<>();
        headLayouts.add(head1Layout);
        headLayouts.add(head2Layout);
        headLayouts.add(head3Layout);

        List<AvatarView> avatarViews = new ArrayList<>();
        avatarViews.add(avatar1View);
        avatarViews.add(avatar2View);
        avatarViews.add(avatar3View);

        List<TextView> nickViews = new ArrayList<>();
        nickViews.add(nick1View);
        nickViews.add(nick2View);
        nickViews.add(nick3View);

        List<TextView> countViews = new ArrayList<>();
        countViews.add(count1View);
        countViews.add(count2View);
        countViews.add(count3View);

        for (int i = 0; i < giftPeople.size(); ++i) {
            try {
                GiftPeopleInfo people = giftPeople.get(i);
                headLayouts.get(i).setVisibility(VISIBLE);
                contentLayouts.get(i).setVisibility(VISIBLE);
                // The avatar gets both uid and name, and the nick view shows the same name as
                // text.
                avatarViews.get(i).setUid(people.uid);
                avatarViews.get(i).setName(people.name);
                nickViews.get(i).setText(people.name);
                // The cost is shown through DensityUtils.formatNumber, not as a raw number.
                countViews.get(i).setText(DensityUtils.formatNumber(people.cost));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the check-all text is wired to this listener, and the id check keeps any other
        // caller from firing the callback.
        if (v.getId() == R.id.tv_check_all) {
            if (checkAllListener != null) {
                checkAllListener.onCheckAll(this);
            }
        }
    }

    public interface OnCheckAllListener {
        void onCheckAll(View view);
    }

    /**
     * Replaces any earlier listener; passing null turns check-all clicks into no-ops.
     */
    public void setiCheckAll(OnCheckAllListener checkAllListener) {
        this.checkAllListener = checkAllListener;
    }
}

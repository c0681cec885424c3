/*
 * Loads and shows one page of a user's wealth or popularity ranking under a header card for that
 * user. loadData picks the request by rankType and sends headInfo.uid, offset and pageSize; the
 * result arrives through onSuccess or onError, which route on the request's "cmd" parameter to one
 * of two parallel handlers. Each handler overwrites fields of the shared headInfo, builds RankItem
 * rows from the "list" array, and passes them to an adapter that ensureAdapter creates lazily,
 * binding its header from headInfo at that moment. The handler then switches the fragment to the
 * empty, content or error state.
 */
package com.obtalin.family.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.http.Response;
import com.obtalin.R;
import com.obtalin.family.net.callback.ErrorEvent;
import com.obtalin.family.net.callback.FamilyJsonReader;
import com.obtalin.family.net.callback.FamilyListener;
import com.obtalin.family.net.callback.FamilySuccessEvent;
import com.obtalin.family.request.FamilyRequestManager;
import com.obtalin.family.model.DesignationInfo;
import com.obtalin.family.model.PopularityRankInfo;
import com.obtalin.family.model.RankItem;
import com.obtalin.family.model.UserRankTitleInfo;
import com.obtalin.family.model.WealthRankInfo;
import com.obtalin.family.utils.FamilyRequestHandler;
import com.obtalin.family.utils.RankIconHelper;
import com.obtalin.family.utils.RankItemViewHolder;
import com.obtalin.util.AvatarUrlHelper;
import com.obtalin.util.BaseViewHolder;
import com.obtalin.util.DensityUtils;
import com.obtalin.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户财富/人气排行
 */
public class UserGiftRankFragment extends RankFragment<RankItem> implements FamilyListener {
    private FamilyRequestHandler requestHandler = new FamilyRequestHandler(this, this);
    private UserRankTitleInfo headInfo;
    /**
     * offset and pageSize are sent with each request but never changed here, so every load asks
     * for the first ten entries.
     */
    private int offset = 0;
    private int pageSize = 10;
    /**
     * 0 means wealth and 1 means popularity; for any other value loadData sends no request.
     */
    private int rankType;

    /**
     * The keys put into this Bundle must match the keys read in onCreate.
     */
    public static UserGiftRankFragment newInstance(UserRankTitleInfo info, int rankType) {
        UserGiftRankFragment fragment = new UserGiftRankFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", rankType);
        bundle.putParcelable("head_info_data", info);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A missing "type" argument defaults to 0, the wealth ranking.
            rankType = getArguments().getInt("type", 0);
            headInfo = getArguments().getParcelable("head_info_data");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onViewReady(View root, @Nullable Bundle savedInstanceState) {
        // Opaque white background, plus 16dp of bottom padding converted to pixels for the screen
        // density.
        recyclerView.setBackgroundColor(0xffffffff);
        int padding = DensityUtils.dip2px(getContext(), 16);
        recyclerView.setPadding(0, 0, 0, padding);
    }

    @Override
    protected void loadData() {
        // The loading state stays until a handler picks another state; headInfo must be non-null
        // here because its uid is read.
        showLoadingState();
        if (rankType == 0) {
            FamilyRequestManager.getInstance().getUserWealthRank(headInfo.uid, offset, pageSize, requestHandler);
        } else if (rankType == 1) {
            FamilyRequestManager.getInstance().getUserPopularityRank(headInfo.uid, offset, pageSize, requestHandler);
        }
    }

    @Override
    public void onSuccess(FamilySuccessEvent event) {
        // Routing on the "cmd" found in the event's params lets one listener serve both request
        // kinds; an event with no cmd or an unknown one is ignored.
        FamilyJsonReader json = new FamilyJsonReader(event.getParams());
        String cmd = json.getString("cmd");
        if (TextUtils.isEmpty(cmd)) {
            return;
        }
        if (cmd.equals("tool._userWealthList")) {
            handleWealthResult(true, event.getResult(), false);
        } else if (cmd.equals("tool._userPopularityList")) {
            handlePopularityResult(true, event.getResult(), false);
        }
    }

    @Override
    public void onError(ErrorEvent errorEvent) {
        // Same routing as onSuccess, but the ErrorEvent itself is passed on so the handler can
        // toast its message.
        FamilyJsonReader json = new FamilyJsonReader(errorEvent.getParams());
        String cmd = json.getString("cmd");
        if (TextUtils.isEmpty(cmd)) {
            return;
        }
        if (cmd.equals("tool._userWealthList")) {
            handleWealthResult(false, errorEvent, false);
        } else if (cmd.equals("tool._userPopularityList")) {
            handlePopularityResult(false, errorEvent, false);
        }
    }

    /**
     * A successful response refreshes headInfo from "userData" with the wealth fields, builds the
     * next-level tip when "nextDesignation" is present, and makes WealthRankInfo rows from "list".
     * A failed response toasts its code and a request error toasts the ErrorEvent message; both
     * show the error state. Any exception, such as a missing "userData" object, is printed and
     * leaves the current state unchanged.
     */
    private void handleWealthResult(boolean success, Object data, boolean cached) {
        try {
            if (success) {
                Response response = new Response(data.toString());
                if (response.isSuccess()) {
                    JSONObject json = response.getJSONFromData();
                    JSONObject userData = json.optJSONObject("userData");
                    headInfo.uid = userData.optInt("uid");
                    headInfo.nick = userData.optString("nick");
                    // The avatar URL is derived from the uid rather than read from the response.
                    headInfo.avatarUrl = AvatarUrlHelper.getAvatarUrl(headInfo.uid, true);
                    headInfo.levelTitle = userData.optString("wealthTitle");
                    headInfo.level = userData.optInt("wealthLevel");
                    headInfo.score = userData.optInt("wealth");
                    // nextLevelTip is set only here, so without "nextDesignation" it keeps
                    // whatever value it held before.
                    if (json.has("nextDesignation")) {
                        DesignationInfo nextInfo = new DesignationInfo();
                        nextInfo.parse(json.optJSONObject("nextDesignation"));
                        // The format takes the designation name, the amount followed by the unit
                        // suffix, and the count; for example, amount 500 becomes the text 500 with
                        // the suffix appended.
                        String content = getResources().getString(R.string.user_level_update_format, nextInfo.name,
                                String.valueOf(nextInfo.amount) + "唱豆", String.valueOf(nextInfo.count));
                        headInfo.nextLevelTip = content;
                    }

                    JSONArray jsonArray = json.optJSONArray("list");
                    JSONObject obj;
                    // A missing "list" counts as length 0, which gives an empty list and the empty
                    // state; null entries inside the array are skipped.
                    int length = jsonArray == null ? 0 : jsonArray.length();
                    List<RankItem> list = new ArrayList<>();
                    for (int i = 0; i < length; i++) {
                        obj = jsonArray.optJSONObject(i);
                        if (obj == null) {
                            continue;
                        }
                        WealthRankInfo info = new WealthRankInfo();
                        info.readFromJson(obj);
                        list.add(info);
                    }

                    // ensureAdapter must run before setData because adapter starts out null; the
                    // header is bound only when the adapter is first created, after headInfo was
                    // updated above.
                    ensureAdapter();
                    adapter.setData(list);
                    // The state is chosen from the adapter's count after setData; with zero rows
                    // the empty state replaces the list.
                    if (adapter.getDataCount() == 0) {
                        showEmptyState();
                    } else {
                        showContentState();
                    }

                } else {
                    ToastUtils.show(response.code);
                    showErrorState();
                }
            } else {
                ToastUtils.showToast(((ErrorEvent) data).getMessage());
                showErrorState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors handleWealthResult, but reads the popularity fields of "userData", appends the
     * popularity string to the tip amount, and builds PopularityRankInfo rows.
     */
    private void handlePopularityResult(boolean success, Object data, boolean cached) {
        try {
            if (success) {
                Response response = new Response(data.toString());
                if (response.isSuccess()) {
                    JSONObject json = response.getJSONFromData();
                    JSONObject userData = json.optJSONObject("userData");
                    headInfo.uid = userData.optInt("uid");
                    headInfo.nick = userData.optString("nick");
                    headInfo.avatarUrl = AvatarUrlHelper.getAvatarUrl(headInfo.uid, true);
                    headInfo.levelTitle = userData.optString("popularityTitle");
                    headInfo.level = userData.optInt("popularityLevel");
                    headInfo.score = userData.optInt("popularity");

                    if (json.has("nextDesignation")) {
                        DesignationInfo nextInfo = new DesignationInfo();
                        nextInfo.parse(json.optJSONObject("nextDesignation"));
                        String content = getResources().getString(R.string.user_level_update_format, nextInfo.name,
                                String.valueOf(nextInfo.amount) + getString(R.string.family_popularity), String.valueOf(nextInfo.count));
                        headInfo.nextLevelTip = content;
                    }

                    JSONArray jsonArray = json.optJSONArray("list");
                    JSONObject obj;
                    int length = jsonArray == null ? 0 : jsonArray.length();
                    List<RankItem> list = new ArrayList<>();
                    for (int i = 0; i < length; i++) {
                        obj = jsonArray.optJSONObject(i);
                        if (obj == null) {
                            continue;
                        }
                        PopularityRankInfo info = new PopularityRankInfo();
                        info.readFromJson(obj);
                        list.add(info);
                    }

                    ensureAdapter();
                    adapter.setData(list);
                    if (adapter.getDataCount() == 0) {
                        showEmptyState();
                    } else {
                        showContentState();
                    }

                } else {
                    ToastUtils.show(response.code);
                    showErrorState();
                }
            } else {
                ToastUtils.showToast(((ErrorEvent) data).getMessage());
                showErrorState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected BaseViewHolder createViewHolder(ViewGroup parent, int viewType, int resId) {
        // Inflates each row without a parent and passes the adapter and rankType to the holder, so
        // rows can render for the current ranking type.
        return new RankItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(resId, null), adapter, rankType);
    }

    /**
     * The adapter, its header and the RecyclerView hookup are created once; later calls, such as
     * after onReload, keep the existing adapter and header.
     */
    private void ensureAdapter() {
        if (adapter == null) {
            adapter = createAdapter();
            View headerView = LayoutInflater.from(getContext()).inflate(R.layout.view_family_rank_header, null);
            bindHeader(headerView);
            adapter.addHeaderView(headerView);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Fills the header from headInfo: the name, the titles, a level icon as the avatar image, a
     * tip row that is hidden when nextLevelTip is empty, and the formatted score on the level view
     * with a small icon for the ranking type.
     */
    private void bindHeader(View headerView) {
        ImageView img = (ImageView) headerView.findViewById(R.id.avatar);
        TextView nick = (TextView) headerView.findViewById(R.id.tv_name);
        TextView desc = (TextView) headerView.findViewById(R.id.tv_content);

        TextView title = (TextView) headerView.findViewById(R.id.tv_title);
        TextView subTitle = (TextView) headerView.findViewById(R.id.tv_sub_title);

        TextView level = (TextView) headerView.findViewById(R.id.img_level);
        TextView extraDesc = (TextView) headerView.findViewById(R.id.tv_level_content);

        int levelRes = 0, levelIconRes = 0;
        nick.setText(headInfo.nick);
        title.setText(headInfo.title);
        subTitle.setText(headInfo.subTitle);
        // Wealth clears any compound drawable on the description; popularity adds a title icon on
        // its left only when the helper returns a positive id.
        if (rankType == 0) { // 财富
            levelRes = R.drawable.icon_small_gold;
            levelIconRes = RankIconHelper.getInstance().getWealthLevelIcon(headInfo.level);
            desc.setText(headInfo.levelTitle);
            desc.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else if (rankType == 1) { // 人气
            levelRes = R.drawable.ico_family_small_hot;
            levelIconRes = RankIconHelper.getInstance().getPopularityLevelIcon(headInfo.level);
            int resId = RankIconHelper.getInstance().getPopularityTitleIcon(headInfo.level);
            desc.setText(headInfo.levelTitle);
            if (resId > 0) {
                Drawable drawable = getResources().getDrawable(resId);
                // setCompoundDrawables uses the drawable's bounds as given, so the intrinsic size
                // is applied first.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                desc.setCompoundDrawables(drawable, null, null, null);
            }
        }
        if (TextUtils.isEmpty(headInfo.nextLevelTip)) {
            extraDesc.setVisibility(View.GONE);
        } else {
            extraDesc.setText(headInfo.nextLevelTip);
            extraDesc.setVisibility(View.VISIBLE);
        }
        // A non-positive id means no icon was found, so the view keeps its current image.
        if (levelIconRes > 0) {
            img.setImageResource(levelIconRes);
        }
        if (levelRes > 0) {
            Drawable drawable = getResources().getDrawable(levelRes);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            level.setCompoundDrawables(drawable, null, null, null);
        }

        String num = DensityUtils.formatNumber(headInfo.score);
        level.setText(num);
    }

    @Override
    public void onReload() {
        // Reloading repeats the same request with the unchanged offset and pageSize.
        loadData();
    }
}

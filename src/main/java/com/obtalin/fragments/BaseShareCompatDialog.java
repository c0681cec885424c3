/*
 * Shows a bottom-anchored dialog with a grid of share targets and runs the matching share action
 * when one is tapped. createDialog instantiates a concrete subclass by reflection and packs the
 * item list, share model and height into its arguments. onCreate unpacks them and sizes the
 * window, onViewCreated binds the items to the grid, and onActivityCreated fills the
 * type-to-platform map when a share model is present. Each item's integer type, set by
 * ShareOptionsBuilder, selects the branch in performShareAction, after which the dialog dismisses
 * itself; subclasses supply the contact-screen content and type and the behaviour for type 5.
 */
package com.obtalin.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.obtalin.R;
import com.obtalin.activity.ContactActivity;
import com.obtalin.controller.LoginController;
import com.obtalin.dialog.BaseCustomDialog;
import com.obtalin.listener.ItemActionListener;
import com.obtalin.ktv.beans.ShareItemInfo;
import com.obtalin.model.IShareModel;
import com.obtalin.util.BaseViewHolder;
import com.obtalin.util.DensityUtils;
import com.obtalin.util.ShareHelper;
import com.obtalin.util.ToastUtils2;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.utils.RecyclerViewUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseShareCompatDialog extends BaseCustomDialog {
    /**
     * Read from the "Data" argument; the adapter uses it directly, so each grid position is an
     * index into this list.
     */
    private List<ShareItemInfo> shareItems;
    /**
     * Column count for the grid; with 5 columns, items from index 5 onward get the extra top
     * margin in bind.
     */
    private int spanCount = 5;
    private int dialogHeight;
    /**
     * Created in onCreate and given every activity result, which lets the Facebook SDK share
     * started with request code 1001 deliver its callback.
     */
    private CallbackManager callbackManager;
    protected RecyclerView recyclerView;
    /**
     * Maps an item type to the social SDK platform passed to ShareAction; it stays empty until
     * initPlatforms runs, and get returns null for a type with no entry.
     */
    private SparseArray<SHARE_MEDIA> platformMap = new SparseArray<>();
    private UMImage shareImage;
    protected IShareModel shareModel;
    /**
     * Shared callback for the SDK-based shares: success is silent, an error shows the throwable's
     * message and a cancel shows the cancel toast.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA share_media) {

        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            ToastUtils2.showError(throwable.getMessage());
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            ToastUtils2.show(R.string.share_cancel);
        }
    };

    /**
     * Collects share items in call order; each add method fills one ShareItemInfo with a fixed
     * type code, icon and localized title, and that type code is what performShareAction later
     * switches on. Calling the same add method twice adds a duplicate entry.
     */
    public static class ShareOptionsBuilder {
        private Context context;
        private List<ShareItemInfo> items;

        public ShareOptionsBuilder(Context context) {
            this.context = context;
            this.items = new ArrayList<>();
        }

        /**
         * Type 2 is handled together with type 3 in the ShareAction branch of performShareAction.
         */
        public ShareOptionsBuilder addWechat() {
            ShareItemInfo shareItem = new ShareItemInfo();
            shareItem.type = 2;
            shareItem.iconResId = R.drawable.share_wechat_icon;
            shareItem.title = context.getString(R.string.share_wechat);
            items.add(shareItem);
            return this;
        }

        public ShareOptionsBuilder addLine() {
            ShareItemInfo shareItem = new ShareItemInfo();
            shareItem.type = 1;
            shareItem.iconResId = R.drawable.share_line_icon;
            shareItem.title = context.getString(R.string.share_line);
            items.add(shareItem);
            return this;
        }

        public ShareOptionsBuilder addWechatMoment() {
            ShareItemInfo shareItem = new ShareItemInfo();
            shareItem.type = 3;
            shareItem.iconResId = R.drawable.share_friends_icon;
            shareItem.title = context.getString(R.string.share_wechat_moment);
            items.add(shareItem);
            return this;
        }

        public ShareOptionsBuilder addTwitter() {
            ShareItemInfo shareItem = new ShareItemInfo();
            shareItem.type = 4;
            shareItem.iconResId = R.drawable.share_twitter_icon;
            shareItem.title = context.getString(R.string.share_twitter);
            items.add(shareItem);
            return this;
        }

        /**
         * Type 6 opens the contact screen through shareToContact rather than a social platform.
         */
        public ShareOptionsBuilder addInvite() {
            ShareItemInfo shareItem = new ShareItemInfo();
            shareItem.type = 6;
            shareItem.iconResId = R.drawable.share_invite;
            shareItem.title = context.getString(R.string.share_friends);
            items.add(shareItem);
            return this;
        }

        public ShareOptionsBuilder addLink() {
            ShareItemInfo shareItem = new ShareItemInfo();
            shareItem.type = 7;
            shareItem.iconResId = R.drawable.share_uri_icon;
            shareItem.title = context.getString(R.string.share_link);
            items.add(shareItem);
            return this;
        }

        public ShareOptionsBuilder addFacebook() {
            ShareItemInfo shareItem = new ShareItemInfo();
            shareItem.type = 0;
            shareItem.iconResId = R.drawable.share_fb_icon;
            shareItem.title = context.getString(R.string.share_facebook);
            items.add(shareItem);
            return this;
        }

        /**
         * Returns the builder's own list, so add calls made afterwards also change the list
         * already handed out.
         */
        public List<ShareItemInfo> getItems() {
            return items;
        }
    }

    /**
     * The unchecked cast means clazz must name a BaseShareCompatDialog subclass, and newInstance
     * needs an accessible no-argument constructor; the method returns null when clazz is null or
     * instantiation throws.
     */
    @SuppressWarnings("unchecked")
    public static <T extends IShareModel> BaseShareCompatDialog createDialog(List<ShareItemInfo> items, T shareModel, Class<?> clazz, int height) {
        Class<? extends BaseShareCompatDialog> targetClass = (Class<? extends BaseShareCompatDialog>) clazz;
        BaseShareCompatDialog dialog = null;
        if (targetClass == null) return null;

        try {
            dialog = targetClass.newInstance();
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        if (dialog == null) return null;

        Bundle args = new Bundle();
        // The cast fails unless items is an ArrayList, which getItems on the builder provides;
        // putParcelable only compiles because IShareModel values are Parcelable.
        args.putParcelableArrayList("Data", (ArrayList<? extends Parcelable>) items);
        args.putParcelable("ShareData", shareModel);
        args.putInt("Height", height);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is not null-checked, so the dialog has to be built through createDialog or
        // given equivalent arguments; a missing height falls back to WRAP_CONTENT.
        int height = getArguments().getInt("Height", ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogHeight = height;
        setSize(ViewGroup.LayoutParams.MATCH_PARENT, height);
        setGravity(Gravity.BOTTOM);

        shareItems = getArguments().getParcelableArrayList("Data");
        shareModel = getArguments().getParcelable("ShareData");

        callbackManager = CallbackManager.Factory.create();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_share_compat, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) findView(R.id.list);

        // Overridable hook; the default sets a grid of spanCount columns before the adapter is
        // attached.
        setupGridLayout(recyclerView);

        ShareItemAdapter adapter = new ShareItemAdapter(shareItems);

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a share model the platform map stays empty.
        if (shareModel != null) {
            initPlatforms();
        }
    }

    /**
     * Registers types 2, 3, 4 and 1; types 0, 5, 6 and 7 are handled in performShareAction without
     * this map.
     */
    public void initPlatforms() {
        platformMap.put(2, SHARE_MEDIA.WEIXIN);
        platformMap.put(3, SHARE_MEDIA.WEIXIN_CIRCLE);
        platformMap.put(4, SHARE_MEDIA.TWITTER);
        platformMap.put(1, SHARE_MEDIA.LINE);
    }

    @Override
    protected int getThemeType() {
        return 2;
    }

    public abstract void applyWindowParams();

    public abstract String getShareContent();

    public abstract int getShareType();

    /**
     * Binds each ShareItemInfo to an icon-and-label cell; the click listener and default-action
     * flag are copied into each holder when it is created, so changing them later does not affect
     * holders that already exist.
     */
    public class ShareItemAdapter extends RecyclerView.Adapter {
        private List<ShareItemInfo> items;
        private ItemActionListener itemClickListener;
        private boolean performDefaultAction = true;

        public ShareItemAdapter(List<ShareItemInfo> items) {
            this.items = items;
        }

        public void setPerformDefaultAction(boolean performDefaultAction) {
            this.performDefaultAction = performDefaultAction;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_gv_item, parent, false);
            return new ShareItemViewHolder(view, itemClickListener, performDefaultAction);
        }

        /**
         * Returns null instead of throwing for a null or empty list or an index at or past the
         * end.
         */
        public ShareItemInfo getItem(int index) {
            if (items == null || items.isEmpty() || index >= items.size()) return null;
            return items.get(index);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BaseViewHolder viewHolder = (BaseViewHolder) holder;
            viewHolder.bind(position);
        }

        public void setItemClickListener(ItemActionListener mItemClickListener) {
            this.itemClickListener = mItemClickListener;
        }

        @Override
        public int getItemCount() {
            // A null list gives an empty grid.
            return items == null ? 0 : items.size();
        }

        class ShareItemViewHolder extends BaseViewHolder implements View.OnClickListener {
            public ImageView iconView;

            public TextView labelView;

            private ItemActionListener itemClickListener;

            private boolean performDefaultAction = true;

            public ShareItemViewHolder(View itemView, ItemActionListener itemClickListener, boolean performDefaultAction) {
                super(itemView);
                this.itemClickListener = itemClickListener;
                iconView = (ImageView) findView(R.id.image);
                labelView = (TextView) findView(R.id.text);
                this.performDefaultAction = performDefaultAction;
            }

            @Override
            public void bind(int position) {
                ShareItemInfo shareItem = items.get(position);
                iconView.setImageResource(shareItem.iconResId);
                labelView.setText(shareItem.title);

                // The position is kept as the view tag and parsed back in onClick to find the
                // tapped item.
                itemView.setTag(position);
                itemView.setClickable(true);
                itemView.setOnClickListener(this);

                // Reads the layout manager set by setupGridLayout; a subclass that uses a plain
                // linear layout gets a right margin in place of the top one.
                RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
                if (manager != null) {
                    if (manager instanceof GridLayoutManager) {
                        // 非首行的item增加上间距
                        if (position >= ((GridLayoutManager) manager).getSpanCount()) {
                            GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) itemView.getLayoutParams();
                            // Example: with 5 columns, position 5 starts row two and gets a 12dp
                            // top margin, while positions 0 to 4 are left as they are.
                            lp.topMargin = DensityUtils.dp2px(getContext(), 12.0F);
                            itemView.setLayoutParams(lp);
                        }
                    } else if (manager instanceof LinearLayoutManager) {
                        if (position < ((LinearLayoutManager) recyclerView.getLayoutManager()).getItemCount()) {
                            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                            lp.rightMargin = DensityUtils.dp2px(getContext(), 16.0F);
                            itemView.setLayoutParams(lp);
                        }
                    }
                }
            }

            @Override
            public void onClick(View v) {
                // Order is default action, then the external listener, then dismissal, so the
                // dialog closes on every tap even when the action returns early, as for a guest
                // tapping invite.
                final int position = Integer.parseInt(v.getTag().toString());
                final ShareItemInfo item = items.get(position);
                if (performDefaultAction) {
                    performShareAction(item);
                }
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, position);
                }
                dismiss();
            }

            /**
             * Chooses behaviour by the item's type code; a type with no case does nothing here,
             * and onClick still dismisses.
             */
            private void performShareAction(final ShareItemInfo item) {
                switch (item.type) {
                    case 2:
                    case 3:
                        // The image is built once and cached in the dialog field, so later taps in
                        // the same dialog reuse it.
                        if (shareImage == null) {
                            shareImage = new UMImage(getContext(), shareModel.getShareUrl());
                        }
                        ShareAction shareAction = new ShareAction(getActivity());
                        // Type 3 sets only a title while type 2 sets title and text; both then
                        // share the same media, target URL, platform lookup and listener.
                        if (item.type == 3) {
                            shareAction.withTitle(shareModel.getShareImage());
                        } else {
                            shareAction.withTitle(shareModel.getShareText())
                                    .withText(shareModel.getShareImage());
                        }
                        shareAction.withMedia(shareImage)
                                .withTargetUrl(shareModel.getShareTitle())
                                .setPlatform(platformMap.get(item.type))
                                .setCallback(shareListener)
                                .share();
                        break;
                    case 4: // twitter
                        // The text is two model fields appended with no separator, handed to
                        // ShareHelper together with the shared listener.
                        StringBuffer buffer = new StringBuffer()
                                .append(shareModel.getShareImage())
                                .append(shareModel.getShareTitle());
                        ShareHelper.shareTwitter(getActivity(), buffer.toString(), shareListener);
                        break;

                    case 0: // facebook
                        // Request code 1001 is matched by the CallbackManager that
                        // onActivityResult feeds; success is silent, cancel and error show toasts.
                        ShareHelper.shareFacebook(getActivity(), shareModel, 1001, callbackManager, new FacebookCallback() {
                            @Override
                            public void onSuccess(Object o) {
                            }

                            @Override
                            public void onCancel() {
                                ToastUtils2.show(R.string.share_cancel);
                            }

                            @Override
                            public void onError(FacebookException e) {
                                ToastUtils2.show(R.string.share_failed);
                            }
                        });
                        break;
                    case 6:
                        // A true result from the guest check stops the invite, so no contact
                        // screen opens.
                        if (LoginController.getInstance().checkGuestLogin(true)) {
                            return;
                        }
                        shareToContact();
                        break;
                    case 7:
                        // Nothing opens when there is no model or the field is empty.
                        if (shareModel != null && !TextUtils.isEmpty(shareModel.getShareTitle())) {
                            ShareHelper.openLink(shareModel.getShareTitle());
                        }
                        break;
                    case 1://line
                        StringBuffer lineText = new StringBuffer()
                                .append(shareModel.getShareImage())
                                .append(shareModel.getShareTitle());
                        new ShareAction(getActivity()).withText(lineText.toString())
                                .setPlatform(platformMap.get(item.type))
                                .setCallback(shareListener)
                                .share();
                        break;
                    case 5:
                        // Type 5 hands over to the subclass hook instead of sharing.
                        applyWindowParams();
                        break;
                }
            }
        }
    }

    /**
     * Starts the contact screen with the subclass's content and type as extras and does nothing
     * without a share model; any exception, including one thrown by those subclass methods,
     * becomes a failure toast instead of propagating.
     */
    public void shareToContact() {
        try {
            if (shareModel != null) {
                Intent intent = new Intent(getActivity(), ContactActivity.class);
                intent.putExtra("content", getShareContent());
                intent.putExtra("type", getShareType());
                startActivity(intent);
            }
        } catch (Exception e) {
            ToastUtils2.show(R.string.get_song_failed);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Null before onCreate; forwarding the result is what lets the callback passed in the
        // Facebook branch fire.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void setupGridLayout(RecyclerView recyclerView) {
        RecyclerViewUtils.setGridSpan(recyclerView, spanCount);
    }
}

/*
 * Bottom-anchored share dialog that shows the items passed in the "Data" argument as a five-column
 * grid. It shares the ShareInfo from "ShareData" at the height given by "Height". A tap looks up
 * the item by the position stored in the view's tag and dispatches on its type. The dispatch goes
 * to Facebook, a UMeng ShareAction, a song share, a contact picker, a plain-text share or the
 * clipboard, and the dialog then dismisses. The platform map is filled in onActivityCreated, only
 * when ShareInfo exists. Facebook results return through onActivityResult into the shared
 * CallbackManager.
 */
package com.obtalin.ktv.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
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
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.activity.ContactActivity;
import com.obtalin.controller.LoginController;
import com.obtalin.dialog.BaseCustomDialog;
import com.obtalin.ktv.beans.ShareItemInfo;
import com.obtalin.model.ShareInfo;
import com.obtalin.model.SongSummary;
import com.obtalin.util.BaseViewHolder;
import com.obtalin.util.DensityUtils;
import com.obtalin.util.ShareUtils;
import com.obtalin.util.ToastUtils2;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.utils.RecyclerViewUtils;

import java.util.List;

import org.json.JSONObject;

public class ShareCompatDialog extends BaseCustomDialog {
    private ShareInfo shareInfo;
    private RecyclerView gridView;
    private List<ShareItemInfo> shareItems;
    private CallbackManager callbackManager;
    /**
     * Number of grid columns; it also decides which rows get a top margin in bind.
     */
    private int spanCount = 5;
    private int dialogHeight;
    private UMImage shareImage;

    /**
     * Maps item types 1 to 4 to UMeng platforms. It stays empty when no ShareInfo was passed.
     */
    private SparseArray<SHARE_MEDIA> platformMap = new SparseArray<SHARE_MEDIA>();

    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA share_media) {
            //分享成功，显示获得金币数
            ToastUtils2.showToast(
                    String.format(
                            AppApplication.getContext().getString(R.string.get_coin_with_task),
                            AppApplication.getContext().getString(R.string.share_success),
                            3));
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            // The throwable's message is shown as given.
            ToastUtils2.showError(throwable.getMessage());
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            ToastUtils2.showToast(R.string.share_cancel);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "Height" reads as 0, which yields a zero-height dialog.
        dialogHeight = getArguments().getInt("Height");
        setSize(ViewGroup.LayoutParams.MATCH_PARENT, dialogHeight);
        setGravity(Gravity.BOTTOM);
        shareItems = getArguments().getParcelableArrayList("Data");
        shareInfo = getArguments().getParcelable("ShareData");
        // Created up front so onActivityResult can forward Facebook results whenever they arrive.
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
        gridView = (RecyclerView) findView(R.id.list);
        RecyclerViewUtils.setupGrid(gridView, spanCount);
        gridView.setAdapter(new ShareItemAdapter());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (shareInfo != null) {
            initPlatforms();
        }
    }

    /**
     * Type 4 is mapped to Twitter here, but handleShareClick's case 4 shares plain text and never
     * reads this entry.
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

    class ShareItemAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ShareItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_gv_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((BaseViewHolder) holder).bind(position);
        }

        @Override
        public int getItemCount() {
            // A missing "Data" list yields an empty grid instead of a crash.
            return shareItems == null ? 0 : shareItems.size();
        }
    }

    class ShareItemHolder extends BaseViewHolder implements View.OnClickListener {
        public ImageView icon;
        public TextView label;

        public ShareItemHolder(View itemView) {
            super(itemView);
            icon = (ImageView) findView(R.id.image);
            label = (TextView) findView(R.id.text);
        }

        @Override
        public void bind(int position) {
            ShareItemInfo item = shareItems.get(position);
            icon.setImageResource(item.iconResId);
            label.setText(item.title);
            // The position is stored as the tag and parsed back in onClick to find the item.
            itemView.setTag(position);
            itemView.setClickable(true);
            itemView.setOnClickListener(this);

            GridLayoutManager layoutManager = (GridLayoutManager) gridView.getLayoutManager();
            // Items from the second row down get a 12dp top margin; with 5 columns, position 5 is
            // shifted and position 4 is not.
            if (layoutManager != null && position >= (layoutManager.getSpanCount())) {
                GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) itemView.getLayoutParams();
                lp.topMargin = DensityUtils.dpToPx(getContext(), 12.0F);
                itemView.setLayoutParams(lp);
            }
        }

        @Override
        public void onClick(View v) {
            // The tag holds an Integer set in bind; going through toString and parseInt recovers
            // the same position.
            int index = Integer.parseInt(v.getTag().toString());
            handleShareClick(shareItems.get(index));
            // The dialog closes after every tap, whichever branch ran, including early returns
            // from handleShareClick.
            dismiss();
        }

        private void handleShareClick(final ShareItemInfo item) {
            switch (item.type) {
                case 0:
                    // Uses request code 1001. The success callback is empty, while cancel and
                    // error only show toasts.
                    ShareUtils.shareToFacebook(getActivity(), shareInfo, 1001, callbackManager, new FacebookCallback() {
                        @Override
                        public void onSuccess(Object result) {
                        }

                        @Override
                        public void onCancel() {
                            ToastUtils2.showToast(R.string.share_cancel);
                        }

                        @Override
                        public void onError(FacebookException e) {
                            ToastUtils2.showToast(R.string.share_failed);
                        }
                    });
                    break;
                case 1:
                    if (shareInfo == null) break;
                    StringBuffer buffer = new StringBuffer();
                    // The share text is the content followed directly by the URL, with no
                    // separator.
                    buffer.append(shareInfo.content).append(shareInfo.url);
                    new ShareAction(getActivity())
                            .withText(buffer.toString())
                            .setPlatform(platformMap.get(item.type))
                            .setCallback(shareListener)
                            .share();
                    break;
                case 2:
                case 3:
                    if (shareInfo == null) break;
                    // The image is built once from imageUrl and reused on later WeChat taps from
                    // this dialog instance.
                    if (shareImage == null) {
                        shareImage = new UMImage(getContext(), shareInfo.imageUrl);
                    }
                    new ShareAction(getActivity())
                            .withText(shareInfo.content)
                            .withMedia(shareImage)
                            .withTargetUrl(shareInfo.url)
                            .withTitle(shareInfo.title)
                            .setPlatform(platformMap.get(item.type))
                            .setCallback(shareListener)
                            .share();
                    break;
                case 5:
                    SongSummary sg = null;
                    if (shareInfo != null) {
                        sg = shareInfo.song;
                    }
                    if (sg != null) {
                        // Needs shareInfo.extra to be set whenever a song is present, since its
                        // toString result is passed along.
                        ShareUtils.shareSong(getActivity(), sg, shareInfo.extra.toString());
                    } else {
                        ToastUtils2.showToast(R.string.do_not_support, Gravity.CENTER);
                    }
                    break;
                case 6:
                    // If the guest-login check returns true, the contact share is skipped.
                    if (LoginController.getInstance().checkGuestLogin(true)) return;
                    shareSongToContact();
                    break;
                case 4:
                    // Sends the same content-plus-URL text as case 1, through a generic text share
                    // rather than a platform.
                    if (shareInfo == null) break;
                    StringBuffer buffStr = new StringBuffer();
                    buffStr.append(shareInfo.content).append(shareInfo.url);
                    ShareUtils.shareText(getActivity(), buffStr.toString(), shareListener);
                    break;
                case 7:
                    // Only a non-empty URL is copied; otherwise the tap does nothing beyond
                    // dismissing.
                    if (shareInfo != null && !TextUtils.isEmpty(shareInfo.url)) {
                        ShareUtils.copyText(shareInfo.url);
                    }
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null) {
            // Forwards every result to the Facebook callback manager, which handles the request
            // codes it issued.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void shareSongToContact() {
        try {
            if (this.shareInfo != null && this.shareInfo.song != null) {
                // Builds the payload ContactActivity expects in "content". The song id is stored
                // as a string under "shareUrl", and the extra "type" is set to 9.
                JSONObject shareObject = new JSONObject();
                SongSummary mustSong = this.shareInfo.song;
                shareObject.put("shareTitle", getString(R.string.share_song_to_you));
                shareObject.put("shareContent", mustSong.songName);
                shareObject.put("shareImageUrl", mustSong.coverUrl);
                shareObject.put("shareUrl", mustSong.songId + "");
                shareObject.put("shareSinger", mustSong.singer);
                Intent intent = new Intent(getActivity(), ContactActivity.class);
                intent.putExtra("content", shareObject.toString());
                intent.putExtra("type", 9);
                startActivity(intent);
            }
        } catch (Exception e) {
            // Any exception while building or launching shows a "get song failed" toast.
            ToastUtils2.showToast(R.string.get_song_failed);
        }
    }
}

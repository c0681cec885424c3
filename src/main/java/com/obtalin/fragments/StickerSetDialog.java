/*
 * Shows a full-width dialog of stickers, eight to a page, that starts with a blank entry. It first
 * lists the bundled asset stickers; once a JSON sticker list arrives from the cache or from
 * BannerRequestManager, the listed entries replace them. onCreateView builds the item list in
 * loadStickers, turns it into pages in setupViews, and only then registers as a listener.
 * onSuccess rebuilds stickItems and, once viewPager exists, replaces the pager adapter. Each page
 * has its own StickerAdapter, and a tap clears the check on every other page. Tapping a sticker
 * not yet on disk downloads and unzips its images.zip; a ready sticker is applied at once by
 * storing its path in the arguments and posting it on EventBus.
 */
package com.obtalin.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.aspsine.multithreaddownload.CallBack;
import com.aspsine.multithreaddownload.DownloadManager;
import com.aspsine.multithreaddownload.core.DownloadException;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.http.request.HttpError;
import com.http.request.HttpRequest;
import com.obtalin.AppApplication;
import com.obtalin.AppCacheDir;
import com.obtalin.R;
import com.obtalin.adapter.BaseRecyclerAdapter2;
import com.obtalin.adapter.SimplePagerAdapter;
import com.obtalin.event.EventData;
import com.obtalin.component.IconPagerIndicator;
import com.obtalin.component.ProgressWheel;
import com.obtalin.manager.BannerRequestManager;
import com.obtalin.model.StickItemInfo;
import android.text.TextUtils;
import com.obtalin.util.CacheManager;
import com.obtalin.util.DensityUtils;
import com.obtalin.util.ToastUtils2;
import com.utils.Logger;
import com.utils.RecyclerViewUtils;
import com.utils.ZipUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerSetDialog extends NormalDialogFragment implements BannerRequestManager.EventListener {
    /**
     * Full item list across all pages. Index 0 is the blank StickItemInfo(-1) in both loadStickers
     * and onSuccess, and createPagerAdapter skips it when matching the selected path.
     */
    private List<StickItemInfo> stickItems = new ArrayList<>();
    /**
     * One adapter per page, in page order. addPage only appends to it and nothing here clears it.
     * resetSelection walks every entry.
     */
    private List<StickerAdapter> pageAdapters = new ArrayList<>();

    private IconPagerIndicator indicator;
    private ViewPager viewPager;
    private BannerRequestManager stickerManager;
    private int version = -1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_sticker_dialog, container, false);
        // Must run before setupViews, because createPagerAdapter pages stickItems, and because it
        // assigns stickerManager, which addListener below uses.
        loadStickers();
        view.setMinimumWidth(getResources().getDisplayMetrics().widthPixels);
        setupViews(view);
        // Registers for the sticker._getConfig request after the pager exists, so onSuccess can
        // rebuild the pages. onDestroyView removes the listener.
        stickerManager.addListener(this, new HttpRequest("sticker._getConfig"));
        return view;
    }

    private void setupViews(View view) {
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        indicator = (IconPagerIndicator) view.findViewById(R.id.indicator);
        indicator.setNormalIcon(R.drawable.indicator_normal);
        indicator.setChosenIcon(R.drawable.indicator_chosen);
        SimplePagerAdapter pageAdapter = createPagerAdapter();
        viewPager.setAdapter(pageAdapter);
        // Attaches the indicator on page 0. onSuccess later calls notifyDataSetChanged on it when
        // the pages are replaced.
        indicator.setViewPager(viewPager, 0);
    }

    /**
     * Adds the blank entry, then one state-1 entry per folder under assets/sticker, whose icon is
     * <folder>/icon.png. A cached stick_file_list JSON then goes through onSuccess, which clears
     * that list and refills it from the JSON data array. Finally it gets and prepares the
     * BannerRequestManager singleton.
     */
    private void loadStickers() {
        String[] stickerDirs = null;
        try {
            stickerDirs = getContext().getAssets().list("sticker");
        } catch (IOException e) {
            e.printStackTrace();
        }
        stickItems.add(new StickItemInfo(-1));
        assert stickerDirs != null;
        for (int i = 0; i < stickerDirs.length; i++) {
            StickItemInfo stickItemInfo = new StickItemInfo();
            stickItemInfo.path = "sticker/" + stickerDirs[i];
            stickItemInfo.icon = stickItemInfo.path + "/icon.png";
            stickItemInfo.state = 1;
            stickItems.add(stickItemInfo);
        }

        String data = CacheManager.getInstance(getContext()).getString("stick_file_list");
        version = -1;
        // On first creation viewPager is still null here, so onSuccess only refills stickItems and
        // returns before touching the views.
        if (data != null) {
            try {
                JSONObject object = new JSONObject(data);
                // optInt yields 0 when "version" is absent.
                version = object.optInt("version");
                onSuccess("", object.optJSONArray("data"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        stickerManager = BannerRequestManager.getInstance();
        stickerManager.prepare();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stickerManager.removeListener(this);
    }

    /**
     * Cuts stickItems into pages of spanCount (8) items, each in a new RecyclerView, and decides
     * which item shows the check from the "path" argument. Example: 19 items give pages for
     * indices 0-7 and 8-15, then a partial page 16-18 added after the loop.
     */
    private SimplePagerAdapter createPagerAdapter() {
        int size = stickItems.size();
        RecyclerView pageRecyclerView = new RecyclerView(getContext());
        ArrayList<View> pages = new ArrayList<>();
        List<StickItemInfo> pageItems = new ArrayList<>();
        int spanCount = 8;
        // getArguments() must be non-null here. A missing "path" becomes "".
        String selectedPath = getArguments().getString("path", "");
        boolean selected = false;
        int selectedItemId = -1;
        for (int i = 0; i < size; i++) {
            StickItemInfo itemInfo = stickItems.get(i);
            pageItems.add(itemInfo);

            // Matches only the first non-blank item whose path equals the argument, and keeps its
            // global index. Example: a match at index 11 sets selected while the loop is still on
            // the second page (indices 8-15).
            if (selectedItemId<0 && i > 0 && selectedPath.equals(itemInfo.path)) {
                selectedItemId = i;
                selected = true;
            }

            // Closes a page after its eighth item, at indices 7, 15, 23 and so on. fillPage
            // returns false once the match has been placed, so later pages show no check.
            if (i % spanCount == spanCount - 1) {
                selected = fillPage(spanCount, pageRecyclerView, pages, pageItems, selectedPath, selected, selectedItemId);

                pageRecyclerView = new RecyclerView(getContext());
                pageItems = new ArrayList<>();
            }
        }

        // Remaining items form a last, shorter page. Its returned flag is no longer needed.
        if (pageItems.size() > 0) {
            fillPage(spanCount, pageRecyclerView, pages, pageItems, selectedPath, selected, selectedItemId);
        }

        return new SimplePagerAdapter(pages);
    }

    /**
     * With no path argument, only the first page checks position 0, the blank entry. With a path
     * and a pending match, the check goes to selectedItemId % spanCount, for example 11 % 8 = 3 on
     * the second page. Otherwise it is -1, which means no check.
     */
    private boolean fillPage(int spanCount, RecyclerView pageRecyclerView, List<View> pages, List<StickItemInfo> pageItems, String selectedPath, boolean selected, int selectedItemId) {
        int selectedPosition = -1;
        if (selectedPath == null || selectedPath.length() == 0) {
            if (pages.size() == 0) {
                selectedPosition = 0;
            }
        } else if (selected) {
            selectedPosition = selectedItemId % spanCount;
            selected = false;//设置只设置一次
        }
        addPage(pageRecyclerView, pages, pageItems, selectedPosition);
        return selected;
    }

    /**
     * Clears the check on every page adapter except the tapped one, and redraws only the adapters
     * that had one, so at most the tapped page keeps a check after a tap.
     */
    private void resetSelection(StickerAdapter selectAdapter) {
        for (StickerAdapter adapter : pageAdapters) {
            if (adapter != selectAdapter && adapter.selectedPosition != -1) {
                adapter.selectedPosition = -1;//only one selected
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Pages are appended in order, so a page's index in pages is its ViewPager position. The grid
     * is set up with 4 and 16dp converted to pixels.
     */
    private void addPage(RecyclerView pageRecyclerView, List<View> pages, List<StickItemInfo> pageItems, int selectedPosition) {
        StickerAdapter pageAdapter = new StickerAdapter(pageItems);
        pageAdapter.selectedPosition = selectedPosition;
        pageRecyclerView.setAdapter(pageAdapter);
        pageAdapters.add(pageAdapter);
        RecyclerViewUtils.setGridLayout(pageRecyclerView, 4, DensityUtils.dp2px(getContext(), 16.0F));
        pages.add(pageRecyclerView);
    }

    @Override
    public void onSuccess(String tag, Object response) {
        if (response == null) {
            return;
        }
        JSONArray data = (JSONArray) response;
        // Names are appended straight to this path, so if it had no trailing separator,
        // isInsideDir would reject every entry.
        String stickerPath = AppCacheDir.createCacheDir("sticker");
        stickItems.clear();
        //添加空白图封面
        stickItems.add(new StickItemInfo(-1));
        int size = data.length();
        for (int i = 0; i < size; i++) {
            JSONObject object = data.optJSONObject(i);
            if (object != null) {
                StickItemInfo stickItemInfo = new StickItemInfo(object);
                String name = stickItemInfo.name;

                File destPath = new File(stickerPath + name);
                // Skips names whose resolved folder falls outside the sticker cache folder, such
                // as ones containing "..".
                if (!isInsideDir(stickerPath, destPath)) {
                    continue;
                }
                if (destPath.exists()) {
                    File[] files = destPath.listFiles();
                    boolean hasZipDir = false;
                    boolean hasMetaJson = false;
                    for (File f : files) {
                        // Needs both a file whose name ends in meta.json and at least one
                        // subdirectory. A folder holding only images.zip keeps the state that
                        // StickItemInfo(JSONObject) set.
                        if (f.getName().endsWith("meta.json") && f.isFile()) {
                            hasMetaJson = true;
                        } else if (f.isDirectory()) {
                            hasZipDir = true;
                        }
                    }
                    if (hasZipDir && hasMetaJson) {
                        stickItemInfo.path = destPath.getAbsolutePath();
                        stickItemInfo.state = 2;
                    }
                }
                stickItems.add(stickItemInfo);
            }
        }
        // When called from loadStickers the views are not built yet; setupViews pages the new list
        // instead.
        if (viewPager == null) {
            return;
        }
        // Replaces every page, so the check again follows the "path" argument and the indicator
        // returns to page 0.
        SimplePagerAdapter pageAdapter = createPagerAdapter();
        viewPager.setAdapter(pageAdapter);

        indicator.notifyDataSetChanged();
        indicator.setCurrentItem(0);
    }

    @Override
    public void onError(String tag, HttpError error) {
        if (error == null || error.getResponse() == null || error.getResponse().length() <= 0) {
            return;
        }
        String data = error.getResponse();
        try {
            JSONObject object = new JSONObject(data);

            CacheManager.getInstance(getContext()).putString("stick_file_list", data);
            onSuccess(tag, object.optJSONArray("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getStyle() {
        return R.style.DialogStyle_Transparent;
    }

    /**
     * Compares canonical paths, so ".." segments are resolved first. The separator-terminated
     * prefix keeps a sibling such as /cache/stickerX from matching the base /cache/sticker. An
     * equal path counts as inside, and any IOException returns false.
     */
    private static boolean isInsideDir(String base, File file) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.equals(basePath) || filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Serves one page's slice of stickItems. selectedPosition is the page-local index of the
     * checked item, or -1 for none. Items are the same objects held in stickItems, so state and
     * progress set here show there too.
     */
    private class StickerAdapter extends BaseRecyclerAdapter2 {
        private LayoutInflater inflater;
        private List<StickItemInfo> items;
        private int selectedPosition = -1;

        StickerAdapter(List<StickItemInfo> items) {
            this.items = items;
            inflater = LayoutInflater.from(AppApplication.getContext());
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public StickerHolder createHolder(ViewGroup parent, int viewType) {
            View convertView = inflater.inflate(R.layout.sticker_list_item, parent, false);
            return new StickerHolder(convertView);
        }

        /**
         * Picks the image source from the item state. An empty icon shows non_icon, state 1 loads
         * from the app assets, and state 3 also shows the wheel at item.progress. Any other state
         * loads item.icon, with the download mark shown only for state 0. The wheel and the mark
         * are hidden first because holders are reused.
         */
        public void bindHolder(final StickerHolder holder, final int position) {
            if (position == selectedPosition) {
                holder.checkIcon.setVisibility(View.VISIBLE);
            } else {
                holder.checkIcon.setVisibility(View.INVISIBLE);
            }
            final StickItemInfo item = items.get(position);
            int default_image = 0;
            String url = null;
            holder.progressBar.setVisibility(View.GONE);
            holder.downloadStateIcon.setVisibility(View.GONE);

            // state: 0 not downloaded, 1 bundled asset, 2 downloaded, 3 downloading
            if (TextUtils.isEmpty(item.icon)) {
                default_image = R.drawable.non_icon;
            } else if (item.state == 1) {
                url = "file:///android_asset/" + item.icon;
            } else if (item.state == 3) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setProgress(item.progress);
                url = item.icon;
            } else {
                url = item.icon;
                if (item.state == 0) {
                    holder.downloadStateIcon.setVisibility(View.VISIBLE);
                }
            }

            RequestManager manager = Glide.with(AppApplication.getContext());
            if (url == null) {
                holder.icon.setImageResource(default_image);
            } else {
                manager.load(url).placeholder(R.drawable.default_image).centerCrop().into(holder.icon);
            }
            // Moves the check to this item first, redrawing the old and new positions, and clears
            // the other pages. The tap then does nothing more for state 3, fetches or unpacks the
            // sticker for state 0, or applies it at once for any other state.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tem = selectedPosition;
                    selectedPosition = position;
                    if (tem >= 0) {
                        notifyItemChanged(tem);
                    }
                    notifyItemChanged(position);
                    resetSelection(StickerAdapter.this);
                    if (item.state == 3) {
                        return;
                    }
                    if (item.state == 0) {
                        // Uses the same cache folder and containment check as onSuccess, so
                        // item.name cannot place files outside that folder.
                        String stickerPath = AppCacheDir.createCacheDir("sticker");
                        final File destPath = new File(stickerPath + item.name);
                        if (!isInsideDir(stickerPath, destPath)) {
                            return;
                        }
                        // Set before the request starts, so a second tap hits the state-3 return
                        // above instead of starting a new download.
                        item.state = 3;
                        if (!destPath.exists()) {
                            destPath.mkdir();
                        }
                        final File destFile = new File(destPath, "images.zip");
                        // Downloads to images.zip.tmp and renames it only in onComplete, so an
                        // existing images.zip means an earlier download finished.
                        if (!destFile.exists()) {
                            Logger.log("StickerDialog", "download:images.zip.tmp.urL;" + item.res);
                            DownloadManager.getInstance().download("images.zip.tmp", item.res, destPath, new CallBack() {
                                @Override
                                public void onDownloadPause() {
                                }

                                @Override
                                public void onDownloadStart() {
                                    Logger.log("StickerDialog", "onDownloadStart:");
                                }

                                @Override
                                public void onConnected(long total, boolean isRangeSupport) {
                                    Logger.log("StickerDialog", "onConnected:");
                                }

                                @Override
                                public void onProgress(long finished, long total, int progress) {
                                    // Progress lives on the item and the row is redrawn, so
                                    // bindHolder shows it on whichever holder is bound at that
                                    // moment.
                                    item.progress = progress;
                                    notifyItemChanged(position);
                                    Logger.log("StickerDialog", "onProgress:" + progress);
                                }

                                @Override
                                public void onComplete() {
                                    holder.progressBar.setVisibility(View.GONE);
                                    new File(destPath, "images.zip.tmp").renameTo(destFile);
                                    // Unzips next to the archive. Success sets state 2 and points
                                    // path at the archive's folder. Failure resets the state to 0,
                                    // so the next tap sees the stored images.zip and tries to
                                    // extract it again.
                                    boolean res = unzipImages(destFile);
                                    if (res) {
                                        item.state = 2;
                                        item.path = destFile.getParent();
                                        // Applies the sticker only if this item is still the
                                        // checked one on its page when the download ends.
                                        if (position == selectedPosition) {
                                            getArguments().putString("path", items.get(position).path);
                                            EventBus.getDefault().post(new EventData(2115, items.get(position)));
                                        }
                                    } else {
                                        item.state = 0;
                                    }
                                    notifyItemChanged(position);
                                }

                                @Override
                                public void onFailure(DownloadException e) {
                                    holder.progressBar.setVisibility(View.GONE);
                                    // Resets the state to 0 so the download mark returns and
                                    // another tap can start again.
                                    item.state = 0;
                                    Logger.log("StickerDialog", "onFailure:");
                                    ToastUtils2.show(R.string.download_failed);
                                    notifyItemChanged(position);
                                }

                                @Override
                                public void onDownloadCancel() {
                                    item.state = 0;
                                    holder.progressBar.setVisibility(View.GONE);
                                    Logger.log("StickerDialog", "onDownloadCancel:");
                                    notifyItemChanged(position);
                                }
                            });
                        } else if (unzipImages(destFile)) {
                            // The archive is already on disk: extract it and apply the sticker.
                            item.state = 2;
                            item.path = destFile.getParent();
                            getArguments().putString("path", item.path);
                            EventBus.getDefault().post(new EventData(2115, item));
                        } else {
                            // The stored archive cannot be extracted: remove it so the next tap
                            // downloads it again.
                            destFile.delete();
                            item.state = 0;
                        }
                        // Redraw the page so the tapped item shows its new state.
                        notifyDataSetChanged();
                    } else {
                        // Any other state is applied directly. Storing the path in the arguments
                        // makes later page rebuilds check this item, and the item is posted in an
                        // EventData with code 2115.
                        getArguments().putString("path", items.get(position).path);
                        EventBus.getDefault().post(new EventData(2115, items.get(position)));
                    }
                }
            });
        }

        /**
         * Returns true only when the file exists and ZipUtil.unzip into the file's own folder
         * finishes without an IOException. A missing file returns false.
         */
        private boolean unzipImages(File file) {
            if (file.exists()) {
                try {
                    ZipUtil.unzip(file, file.getParent());
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
            return false;
        }

        public class StickerHolder extends RecyclerView.ViewHolder {
            public ImageView icon;
            public ImageView checkIcon;
            public ProgressWheel progressBar;
            public ImageView downloadStateIcon;

            public StickerHolder(View convertView) {
                super(convertView);
                icon = (ImageView) convertView.findViewById(R.id.icon);
                checkIcon = (ImageView) convertView.findViewById(R.id.check_icon);
                progressBar = (ProgressWheel) convertView.findViewById(R.id.progress);
                downloadStateIcon = (ImageView) convertView.findViewById(R.id.download_state_iv);
            }
        }

        /**
         * The cast holds because onCreateViewHolder returns only StickerHolder instances from
         * createHolder.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((StickerHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }
}

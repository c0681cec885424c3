/*
 * Backs a photo wall grid of PhotoInfo thumbnails, plus a trailing "add photo" cell outside
 * selection mode. getView decides each position: a thumbnail cell either opens PictureActivity
 * with the whole list at that position, or in selection mode flips the item's isChosen flag and
 * reports the new count through OnDeleteNumChangedListener. The isChosen flags on the PhotoInfo
 * objects are the only selection state. getDeleteNum counts them, setCanChosen(false) clears them,
 * and deleteChosen removes the flagged items and sends their ids to SongDataMgr.deletePhotoWall.
 * The add cell opens the system image picker, whose result goes to PhotoActivity.
 */
package com.obtalin.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.activity.PhotoActivity;
import com.obtalin.activity.PictureActivity;
import com.obtalin.manager.ActivityManager;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.model.PhotoInfo;
import com.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PhotoAdapter extends BaseAdapter{

    private static final String TAG = PhotoAdapter.class.getSimpleName();

    private ArrayList<PhotoInfo> mData;
    private OnDeleteNumChangedListener mListener;
    private boolean mCanChosen;
    private LayoutInflater mInflater;
    private DisplayImageOptions mOptions;

    /**
     * Keeps the caller's list itself rather than a copy, so setData and deleteChosen change that
     * same list. Thumbnails are cached in memory and on disk and show default_image while loading,
     * on failure and for an empty URI.
     */
    public PhotoAdapter(Context context,ArrayList<PhotoInfo> data){
        mData = data;
        mInflater = LayoutInflater.from(context);
        mOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_image)
                .showImageOnFail(R.drawable.default_image)
                .showImageOnLoading(R.drawable.default_image)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    public int getCount(){
        int size = 0;
        if(mData == null)
            size = 0;
        else
            size = mData.size();
        // one extra cell for the "add photo" entry when not in selection mode
        if(!mCanChosen) size++;
        return size;
    }

    /**
     * Null is ignored and the current photos stay; otherwise the contents are replaced inside the
     * existing list.
     */
    public void setData(List<PhotoInfo> data){
        if(data != null) {
            mData.clear();
            mData.addAll(data);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns null for the add cell, whose position equals the photo count.
     */
    public Object getItem(int position){
        if(mData == null || position>=mData.size())
            return null;
        else
            return mData.get(position);
    }

    public long getItemId(int poistion){
        return poistion;
    }


    public View getView(final int position, View convertView, ViewGroup parent){
        final ViewHolder holder;
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.photo_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        // Positions below the photo count are thumbnails; the one extra position counted by
        // getCount is the add cell.
        if(position < mData.size()) {
            final PhotoInfo info = mData.get(position);
            // The target URI is stored on the view so that the load callback can check whether the
            // view still belongs to this photo.
            holder.iconview.setTag(info.thumbnail);
            LogUtils.d(TAG, "info.thumbnail:" + info.thumbnail);
            ImageLoader.getInstance().displayImage(info.thumbnail, holder.iconview, mOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (imageUri != null && loadedImage != null) {
                        LogUtils.d(TAG, "onLoadingComplete info.thumbnail:" + imageUri);
                        // Views are recycled, so a slow load for an earlier photo can finish after
                        // the view was rebound; the bitmap is applied only if the tag still holds
                        // the URI that was loaded.
                        if (imageUri.equals(holder.iconview.getTag())) {
                            holder.iconview.setImageBitmap(loadedImage);
                        }
                    }
                }
            });
            if (mCanChosen) {
                holder.iconview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!info.isChosen) {
                            holder.chosenview.setVisibility(View.VISIBLE);
                            info.isChosen = true;
                        } else {
                            holder.chosenview.setVisibility(View.GONE);
                            info.isChosen = false;
                        }
                        // The listener receives the total chosen across all photos, recounted on
                        // every tap.
                        if (mListener != null)
                            mListener.onChanged(getDeleteNum());
                    }
                });
                // Restores the check mark from the model, since a recycled view may still carry
                // the previous item's visibility.
                if (info.isChosen) {
                    holder.chosenview.setVisibility(View.VISIBLE);
                } else {
                    holder.chosenview.setVisibility(View.GONE);
                }
            } else {
                holder.iconview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Context context = ActivityManager.getInstance().currentActivity();
                        Intent intent = new Intent(context, PictureActivity.class);
                        // The picture viewer gets the whole photo list plus the tapped index.
                        intent.putParcelableArrayListExtra("infos", mData);
                        intent.putExtra("position", position);
                        ActivityManager.startActivity(intent);
                    }
                });
                holder.chosenview.setVisibility(View.GONE);
            }
        }
        else{
            holder.iconview.setTag("");
            // The add cell's image comes from the photo_add_icon drawable set as the loader's
            // empty-URI image.
            ImageLoader.getInstance().displayImage("", holder.iconview, new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.photo_add_icon).build());
            holder.chosenview.setVisibility(View.GONE);
            // The add cell is hidden while selection mode is on and shown otherwise.
            if(mCanChosen) {
                holder.root.setVisibility(View.GONE);
            } else {
                holder.root.setVisibility(View.VISIBLE);
            }
            holder.iconview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent albumIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    albumIntent.setType("image/*");
                    // The picked image comes back to PhotoActivity under this request code.
                    ActivityManager.startActivityForResult(Intent.createChooser(albumIntent, AppApplication.getContext().getResources().getString(R.string.choose_album)), PhotoActivity.REQUEST_ALBUM);
                }
            });
        }
        return convertView;
    }

    private class ViewHolder{
        public final ImageView iconview;
        public final ImageView chosenview;
        public final View root;
        public ViewHolder(View convertview){
            this.iconview = (ImageView)convertview.findViewById(R.id.icon_view);
            this.chosenview = (ImageView)convertview.findViewById(R.id.chosen_view);
            this.root = convertview;
        }
    }

    /**
     * Counts items whose isChosen flag is set; three photos with the first and third chosen give
     * 2. Returns 0 when there is no list.
     */
    public int getDeleteNum(){
        if(mData == null) return 0;
        int size = mData.size();
        int count = 0;
        for(int i=0;i<size;i++){
            PhotoInfo info = mData.get(i);
            if(info.isChosen){
                count ++;
            }

        }
        return count;
    }

    /**
     * Leaving selection mode resets every isChosen flag to false, so no choice carries into the
     * next session. The grid is invalidated because getCount changes by one between modes.
     */
    public void setCanChosen(boolean flag){
        mCanChosen = flag;
        if(!flag) {
            int size = mData.size();
            for (int i = 0; i < size; i++) {
                PhotoInfo info = mData.get(i);
                info.isChosen = flag;
            }
            LogUtils.d(TAG,"flag" + flag);
        }
        notifyDataSetInvalidated();
    }

    public void deleteChosen(){
        JSONArray array = new JSONArray();
        for(int i=0;i<mData.size();i++) {
            PhotoInfo info = mData.get(i);
            if(info.isChosen) {
                mData.remove(i);
                // Stepping back after a removal revisits the index the next item has shifted into.
                // With items 2 and 3 chosen, removing 2 moves the old item 3 to index 2, which is
                // checked next instead of skipped.
                i--;
                array.put(info.id);
            }
        }
        // The removed ids go out as one JSON array string, so ids 7 and 9 become [7,9]. When
        // nothing was chosen, an empty array is still sent.
        SongDataMgr.getInstance().deletePhotoWall(array.toString());
        notifyDataSetChanged();
    }

    public void setOnDeleteNumChangedListener(OnDeleteNumChangedListener listener){
        mListener = listener;
    }

    /**
     * Callback for the number of chosen photos, fired after each selection tap.
     */
    public interface OnDeleteNumChangedListener{
        public void onChanged(int count);
    }
}

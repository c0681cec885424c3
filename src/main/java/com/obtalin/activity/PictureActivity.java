/*
 * Shows a swipeable pager of pictures whose original URLs come from the "infos" intent extra,
 * starting at the "position" extra. Each URL goes into a Bundle, and CacheFragmentAdapter builds a
 * PictureFragment page from it. The title shows the current page number and the total, and
 * onPageSelected keeps it current as pages change. A long press on the right action can copy the
 * current picture's cached file from the ImageLoader disk cache into the app's picture cache
 * directory.
 */
package com.obtalin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.AppCacheDir;
import com.obtalin.R;
import com.obtalin.adapter.CacheFragmentAdapter;
import com.obtalin.fragments.PictureFragment;
import com.obtalin.im.fragments.AttenDialogFragment;
import com.obtalin.model.PhotoInfo;
import com.obtalin.util.TipHelper;
import com.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 图片浏览页面
 */
public class PictureActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private ViewPager mViewPager;
    /**
     * Picture count used by onPageSelected; set only when the list is non-empty.
     */
    private int mSize;
    private TextView mTitleView;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_picture);

        initViews();
    }

    @Override
    protected int getNotificationBarColor() {
        // Uses the defined black color for the notification bar on this screen.
        return getResources().getColor(R.color.defined_black);
    }

    private void initViews() {
        mViewPager = (ViewPager) findViewById(R.id.picture_viewpager);
        mViewPager.addOnPageChangeListener(this);
        Intent intent = getIntent();
        // infos is final so the long-press listener can read it when saving.
        final ArrayList<PhotoInfo> infos = intent.getParcelableArrayListExtra("infos");
        mTitleView = (TextView) findViewById(R.id.action_title);
        // A long press on the right action opens a menu. Only item 0, which saves the current
        // picture, is handled; other items only close the dialog.
        findViewById(R.id.action_right).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final AttenDialogFragment dialogFragment = AttenDialogFragment.newInstance(
                    getResources().getStringArray(R.array.pic_items), null);
                dialogFragment.setOnItemClickListener(new AttenDialogFragment.OnItemClickListener() {
                    @Override
                    public void onClickItem(ViewGroup parent, View v, int position, Parcelable p) {

                        switch (position) {
                            case 0: {
                                int current = mViewPager.getCurrentItem();
                                // Nothing is saved when there is no list or the pager position is
                                // past its end.
                                if (infos == null || current >= infos.size()) {
                                    dialogFragment.dismiss();
                                    break;
                                }
                                String url = infos.get(current).original;
                                // The source is the ImageLoader disk cache file for the original
                                // URL, so the picture must already be cached.
                                String filePath = ImageLoader.getInstance().getDiskCache().get(url).getPath();
                                File file = new File(filePath);
                                String suffix;

                                // The suffix is the text from the last dot of the last path segment,
                                // ignoring any query or fragment, for example ".png" for "a/b.png".
                                // With no dot there, or a dot as the last character, ".jpg" is used.
                                String path = url.split("[?#]")[0];
                                int index = path.lastIndexOf(".");

                                // The last condition rejects a dot that sits before the last
                                // slash: for "a.b/c" the dot is at index 1 and the slash at 3, so
                                // ".jpg" is used.
                                if (index < 0 || index >= path.length() - 1 || index < path.lastIndexOf('/')) {
                                    suffix = ".jpg";
                                } else {
                                    suffix = path.substring(index);
                                }

                                // The new name is the cache file's name with the suffix added,
                                // placed in the app's picture cache directory.
                                File newFile = new File(AppCacheDir.getPicCacheDir(), file.getName() + suffix);

                                boolean res = FileUtils.copyfile(new File(filePath), newFile, true);
                                if (res) {
                                    // On success the tip shows the saved file's absolute path
                                    // through the save_file_position string.
                                    String str = getResources().getString(R.string.save_file_position, newFile.getAbsoluteFile());
                                    TipHelper.showShort(str, Gravity.CENTER);
                                } else {
                                    TipHelper.showShort(R.string.save_file_failed, Gravity.CENTER);
                                }

                                dialogFragment.dismiss();
                                break;
                            }
                        }
                    }
                });

                // commitAllowingStateLoss adds the dialog even if the activity state has already
                // been saved.
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(dialogFragment, "AttenDialogFragment");
                ft.commitAllowingStateLoss();
                // Returning true marks the long press as handled.
                return true;
            }
        });

        if (infos != null) {
            int size = infos.size();
            // An empty list and a missing list both get the zero-picture title and no adapter.
            if (size == 0) {
                setTitleNoPicture();
            } else {
                // Each page gets a Bundle with its original URL under "url", in list order.
                ArrayList<Bundle> data = new ArrayList<Bundle>();
                for (int i = 0; i < size; i++) {
                    Bundle b = new Bundle();
                    b.putString("url", infos.get(i).original);
                    data.add(b);
                }
                CacheFragmentAdapter<PictureFragment> adapter = new CacheFragmentAdapter<PictureFragment>(getSupportFragmentManager(), data, PictureFragment.class);
                mViewPager.setAdapter(adapter);

                // Position defaults to 0. For position 2 of 5 the title gets 3 and 5, since pages
                // count from 1 on screen.
                int pos = intent.getIntExtra("position", 0);

                mViewPager.setCurrentItem(pos);
                String title = getString(R.string.picture_position, pos + 1, size);
                mTitleView.setText(title);
                mSize = size;
            }
        } else {
            setTitleNoPicture();
        }
    }

    private void setTitleNoPicture() {
        String title = getString(R.string.total_picture, 0);
        mTitleView.setText(title);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Uses mSize from initViews as the total, so the title stays in step as the user swipes.
        String title = getString(R.string.picture_position, position + 1, mSize);
        mTitleView.setText(title);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        // The pager's child views are removed when the screen is destroyed.
        if(mViewPager != null){
            mViewPager.removeAllViews();
        }
    }
}

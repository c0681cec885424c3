/*
 * Shows one song: a single-row list bound to download updates, plus a tab pager of ranking
 * fragments. The song comes either as a "songInfo" parcel or is loaded by "songId" through
 * SongDataMgr under task id 4056, and in the second case the pager is built only in the load
 * callback. Two radio buttons and the pager stay in sync, and an underline view slides under the
 * checked tab. Listeners registered on create are released on destroy.
 */
package com.obtalin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.obtalin.R;
import com.obtalin.adapter.TabSongListAdapter;
import com.obtalin.fragments.AreaRankFragment;
import com.obtalin.fragments.ChorusRankFragment;
import com.obtalin.fragments.ChorusRecomFragment;
import com.obtalin.fragments.CustomActionBar;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.model.DownloadInfo;
import com.obtalin.model.SongInfo;
import com.obtalin.util.DwnToViewHelper;
import com.obtalin.util.TipHelper;
import com.utils.LogUtils;

import java.util.List;

public class SongInfoActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, SongDataMgr.OnLoadDataListener {

    /**
     * Stays null until it arrives from the intent or the load succeeds; initData needs it to be
     * non-null.
     */
    private SongInfo mSongInfo;
    private View mViewBorder;
    private ViewPager mViewPager;
    private int mSongID;
    private ProgressBar mPb;
    private TabSongListAdapter mAdapter;
    private RecyclerView mListView;
    private DwnToViewHelper mDownHelper;
    private TextView mAreaTitleTv;
    private View mEmptyView;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_song_info);
        CustomActionBar actionBar = getCustomActionBar();

        Intent intent = getIntent();
        mSongInfo = intent.getParcelableExtra("songInfo");

        if (mSongInfo == null) {
            mSongID = intent.getIntExtra("songId", -1);
            // A missing id falls back to -1, so the screen finishes. The return skips initView,
            // which avoids building views with no song. isChorus chooses which loader runs, and
            // both report under task id 4056.
            if (mSongID <=0){
                finish();
                return;
            } else {
                boolean isChorus = intent.getBooleanExtra("isChorus", false);
                SongDataMgr.getInstance().addOnLoadDataListener(this, 4056);
                if (isChorus){
                    SongDataMgr.getInstance().loadChorusMelodyInfo(mSongID);
                } else {
                    SongDataMgr.getInstance().loadMelodyInfo(mSongID);
                }
            }
        }
        initView();
        // With "fromEvent" the title and the area tab label are blanked, and setMutiTitle can fill
        // both later.
        if (intent.getBooleanExtra("fromEvent", false)) {
            actionBar.setTitle("");
            mAreaTitleTv.setText("");
        } else {
            actionBar.setTitle(R.string.song_info);
        }
    }

    /**
     * mAreaTitleTv is the area radio button itself, so the subtitle replaces that tab's label.
     */
    public void setMutiTitle(String title, String subTitle) {
        getCustomActionBar().setTitle(title);
        mAreaTitleTv.setText(subTitle);
    }

    private void initView() {
        mListView = (RecyclerView) findViewById(R.id.list);
        LinearLayoutManager manager = new LinearLayoutManager(getApplicationContext());
        mListView.setLayoutManager(manager);

        mViewBorder = findViewById(R.id.song_info_tab_border);
        mAreaTitleTv = findTextViewById(R.id.song_info_radio_area);
        mEmptyView = findViewById(R.id.tips_no_song_layout);
        mViewPager = (ViewPager) findViewById(R.id.song_info_viewpager);
        mPb = (ProgressBar) findViewById(R.id.loading_pb);
        // Either the pager is built now, or the spinner shows until onLoadDataFinish calls
        // initData.
        if (mSongInfo != null) {
            initData();
        } else {
            mPb.setVisibility(View.VISIBLE);
        }
        initRadioBtns();
    }

    private void initData(){
        Fragment[] fragments;
        // A chorus song gets a single ranking page and a separate title in place of the radio
        // tabs. Otherwise, page 0 is area rank and page 1 is chorus recommendations, the same
        // order that onPageSelected and onCheckedChanged map to the two radio ids.
        if (mSongInfo.isChorus){ // 合唱只有排行榜列表
            ChorusRankFragment chorusRakFragment = ChorusRankFragment.newFragment(mSongInfo,
                    getIntent().getBooleanExtra("fromEvent", false), getIntent().getIntExtra("issue", 0));
            fragments = new Fragment[]{chorusRakFragment};
            findViewById(R.id.song_info_radiogroup).setVisibility(View.GONE);
            findViewById(R.id.only_chorus_title_layout).setVisibility(View.VISIBLE);
        } else {
            ChorusRecomFragment chorusRecomFragment = ChorusRecomFragment.newFragment(mSongInfo,
                    getIntent().getBooleanExtra("fromEvent", false), getIntent().getIntExtra("issue", 0));
            AreaRankFragment areaRankFragment = AreaRankFragment.newFragment(mSongInfo,
                    getIntent().getBooleanExtra("fromEvent", false), getIntent().getIntExtra("issue", 0));
            fragments = new Fragment[]{areaRankFragment, chorusRecomFragment};
            mViewBorder.setVisibility(View.VISIBLE);
        }
        // A final copy so the anonymous adapter can capture the array.
        final Fragment[] pageFragments = fragments;

        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return pageFragments.length;
            }

            @Override
            public Fragment getItem(int arg0) {
                return pageFragments[arg0];
            }
        };
        mViewPager.setAdapter(adapter);
        // There are at most two pages, so a limit of 2 keeps every page alive while switching.
        mViewPager.setOffscreenPageLimit(2);

        mViewPager.setCurrentItem(0);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPx) {
                LogUtils.e("TAG", "" + position + " , " + positionOffset + " , " + positionOffsetPx);
            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        ((RadioButton) findViewById(R.id.song_info_radio_area)).setChecked(true);
                        break;
                    case 1:
                        ((RadioButton) findViewById(R.id.song_info_radio_friend)).setChecked(true);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The underline is a third of the screen width and starts shifted by a quarter of that
        // width. For example, 1080 px gives width 360 and translationX 90.
        int width = dm.widthPixels / 3;

        // 修改过渡条下划线宽度
        ViewGroup.LayoutParams layoutParams = mViewBorder.getLayoutParams();
        layoutParams.width = width;
        ViewHelper.setTranslationX(mViewBorder, width / 4);

        mAdapter = new TabSongListAdapter(this, true);
        // The list holds just this one song, so it needs a non-null downloadInfo. A stored state
        // of 2 is reset to 0 before it is shown.
        if (mSongInfo.downloadInfo == null) {
            mSongInfo.downloadInfo = new DownloadInfo();
        } else if (mSongInfo.downloadInfo.state == 2) {
            mSongInfo.downloadInfo.state = 0;
        }
        mAdapter.append(mSongInfo);
        mListView.setAdapter(mAdapter);
        // The helper pushes download updates into mListView through mAdapter. register here is
        // paired with unregister in onActivityDestroy.
        mDownHelper = new DwnToViewHelper(mListView, false);
        mDownHelper.setAdapter(mAdapter);
        mDownHelper.register();
    }

    protected void initRadioBtns() {
        initRadioBtn(R.id.song_info_radio_area);
        initRadioBtn(R.id.song_info_radio_friend);
    }

    protected void initRadioBtn(int id) {
        final RadioButton btn = (RadioButton) findViewById(id);
        btn.setOnCheckedChangeListener(this);
    }

    @Override
    public void onLoadDataFinish(List<?> list, int task) {
        mPb.setVisibility(View.GONE);
        // A null list leaves the screen empty with the spinner hidden. Otherwise the first element
        // is taken as the song and the pager is built.
        if (list != null) {
            mSongInfo = (SongInfo) list.get(0);
            initData();
        }
    }

    @Override
    public void onError(int errorCode, String msg) {
        mPb.setVisibility(View.GONE);
        // Code 204036 brings up the empty view with the song_is_deleted message and a back button
        // that closes the screen. Any other code only shows a toast.
        if (errorCode == 204036){
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.findViewById(R.id.tips_layout).setVisibility(View.VISIBLE);
            TextView desTv = (TextView) mEmptyView.findViewById(R.id.tips_info_tv);
            desTv.setText(R.string.song_is_deleted);
            desTv.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.tips_cry_icon), null, null);
            TextView actionView = (TextView) mEmptyView.findViewById(R.id.tips_action_tv);
            actionView.setText(R.string.back);
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else {
            TipHelper.showShort(R.string.get_melody_failed, Gravity.CENTER);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int fragmentPos;
        // The button being unchecked also reaches this method, and only the newly checked one
        // acts. An unknown id falls back to page 0.
        if (isChecked) {
            switch (buttonView.getId()) {
                case R.id.song_info_radio_area:
                    fragmentPos = 0;
                    break;
                case R.id.song_info_radio_friend:
                    fragmentPos = 1;
                    break;
                default:
                    fragmentPos = 0;
                    break;
            }
            float transX = ViewHelper.getTranslationX(mViewBorder);

            // The underline slides from its current offset to the button's left edge plus a
            // quarter of its own width over 300 ms. For example, left 360 and width 360 give 450.
            final Animator animator = ObjectAnimator.ofFloat(mViewBorder, "translationX", new float[]{
                    transX,
                    buttonView.getLeft() + mViewBorder.getWidth() / 4
            });

            animator.setDuration(300);
            animator.start();

            mViewPager.setCurrentItem(fragmentPos);
        }
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        // These null checks cover the case where initData never ran, because the load failed or
        // was still pending. The listener removal uses the same 4056 id it was registered with.
        if (mAdapter != null) {
            mAdapter.onDestroy();
        }
        if (mDownHelper != null) {
            mDownHelper.unregister();
        }
        SongDataMgr.getInstance().removeOnLoadDataListener(4056);
    }

}

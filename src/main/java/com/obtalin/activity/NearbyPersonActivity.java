/*
 * Lists people near the device's current location, filtered by sex, in a pull-to-refresh list. On
 * create it registers as a location listener and starts locating. Each accepted fix is stored in
 * mLocation, given with the current sex code to the NearBySource data source, reported through
 * LocationHelper, and then triggers an auto refresh that loads the list through the MVC helper.
 * The filter dialog and the saved preference both go through setSex, which updates the title and
 * reloads only when the value changes and a location is already known.
 */
package com.obtalin.activity;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.adapter.NearByAdapter;
import com.obtalin.util.DividerItemDecoration;
import com.obtalin.component.ultraptr.PtrClassicFrameLayout;
import com.obtalin.component.ultraptr.mvc.MVCHelper;
import com.obtalin.component.ultraptr.mvc.MVCUltraHelper;
import com.obtalin.im.fragments.AttenDialogFragment;
import com.obtalin.model.NearByPersonInfo;
import com.obtalin.model.datasource.NearBySource;
import com.obtalin.template.LoadMoreViewWrapper;
import com.obtalin.template.LoadingViewWrapper;
import com.obtalin.template.OnItemClickListener;
import com.obtalin.util.IntentHelper;
import com.obtalin.util.LocationHelper;
import com.obtalin.util.TipHelper;
import com.obtalin.util.ViewUtil;

import java.util.List;

public class NearbyPersonActivity extends BaseActivity implements BDLocationListener {
    /**
     * Sex codes as named. setSex uses the same number as an index into allSexes and passes it to
     * the data source.
     */
    private static final int ALL = 2;
    private static final int FEMALE = 0;
    private static final int MALE = 1;
	private static final int DEFAULT_ONE_PAGE = 20;
    private NearByAdapter mAdapter;
	private PtrClassicFrameLayout mPtrFrameLayout;
	private NearBySource mSource;
    private int mPage;
    private LocationHelper mLocationHelper;
    private BDLocation mLocation;
    /**
     * -1 means no value has been read yet; initViews replaces it with the saved value from
     * Configure.
     */
    private int mSex = -1;
    private TextView mTitleView;
    private String[] filterSexes, allSexes;
    private MVCHelper<List<NearByPersonInfo>> listViewHelper;


    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby);
        // filterSexes labels the dialog rows, whose clicked position becomes the sex code.
        // allSexes supplies the title suffix, indexed by that code.
        filterSexes = getResources().getStringArray(R.array.filter_sexes);
        allSexes = getResources().getStringArray(R.array.all_sexes);

        // The views must exist before locating starts, because a location callback uses mSource
        // and mPtrFrameLayout through loadNearByPerson.
        initViews();
        mLocationHelper = LocationHelper.getInstance();
        mLocationHelper.addLocationListener(this);
        // 定位
        mLocationHelper.startLocate();
    }

    private void initViews() {

		TextView titleView = (TextView) findViewById(R.id.action_title);
        TextView rightView = (TextView) findViewById(R.id.action_right);
		rightView.setVisibility(View.VISIBLE);
		mPtrFrameLayout = ViewUtil.initPtrFrameLayout(this, false);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.addItemDecoration(new DividerItemDecoration(this, R.drawable.divider_line_drawable));
        recyclerView.setLayoutManager(layoutManager);

		// 创建MVC工具
		listViewHelper = new MVCUltraHelper<List<NearByPersonInfo>>(mPtrFrameLayout, new LoadingViewWrapper() {
            @Override
            public boolean showEmpty(TextView loadingTv, Button reloadBtn) {
                loadingTv.setText(R.string.nearby_no_person);
                loadingTv.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.tips_cry_icon), null, null);
                reloadBtn.setVisibility(View.GONE);
                return true;
            }
        }, new LoadMoreViewWrapper());

        // 设置和对数据源
        mSource = new NearBySource("http://api.songapp.example/?param=", "user.nearbyPeople");
		listViewHelper.setDataSource(mSource);
		mAdapter = new NearByAdapter(null);
		listViewHelper.setAdapter(mAdapter);
		mAdapter.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// Items are cast to NearByPersonInfo, and a tap opens that user's profile by uid
				// and nickname.
				NearByPersonInfo personInfo = (NearByPersonInfo) mAdapter.getItem(position);
				IntentHelper.startUserInfoActivity(personInfo.uid, personInfo.nick);
			}

			@Override
			public boolean onItemLongClick(View view, int position) {
				return false;
			}
		});
        titleView.setText(R.string.near_users);
        rightView.setText(R.string.filter);

        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog();
            }
        });

        mTitleView = titleView;

        // mSex is set to the saved value first, so setSex sees no change and only writes the
        // title. The first load waits for a location fix.
        mSex = Configure.ins().getLocationSex();
        setSex(mSex);
    }

    private void showFilterDialog() {

        AttenDialogFragment dialogFragment = AttenDialogFragment.newInstance(filterSexes, null);
        dialogFragment.setOnItemClickListener(new AttenDialogFragment.OnItemClickListener() {
            @Override
            public void onClickItem(ViewGroup parent, View view, int position, Parcelable data) {
                // The clicked row position is used directly as the sex code.
                setSex(position);
            }
        });
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(dialogFragment, "nearby_fragment");
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void setSex(int sex) {
        StringBuffer sb = new StringBuffer(getResources().getString(R.string.near_users));
        // Codes above 2 are clamped to 2; for example, a saved 5 shows the allSexes[2] label.
        if (sex > 2) {
            sex = 2;
        }
        sb.append(" (").append(allSexes[sex]).append(")");
        mTitleView.setText(sb.toString());

        // A new value is stored, saved to Configure and loaded only when a location is already
        // known. Before the first fix, only the title changes.
        if (sex != mSex) {
            if (mLocation != null) {
                if (mAdapter != null) {
                    mAdapter.clear();
                }
                mSex = sex;
                Configure.ins().setLocationSex(mSex);
                // Clearing the adapter and resetting the page keeps results from the old filter
                // out of the new list.
                mPage = 0;
                loadNearByPerson(mLocation);
            }
        }
    }

    private void loadNearByPerson(BDLocation location) {

        final double longitude = location.getLongitude();
        final double latitude = location.getLatitude();
        mSource.setData(latitude, longitude, mSex);
        // The same coordinates are reported through LocationHelper, and then autoRefresh starts
        // the load through the data source.
        mLocationHelper.reportLocation(latitude, longitude);
		mPtrFrameLayout.autoRefresh();
    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {

		// Locating stops on the first callback, so each startLocate gives a single fix whether or
		// not it succeeded.
		mLocationHelper.stopLocate();
        // GPS, offline and network fixes are used directly. The listed failure types only show a
        // tip and load nothing, while an unrecognised type shows a tip but still loads with the
        // location it carries.
        switch (bdLocation.getLocType()) {
            case BDLocation.TypeGpsLocation:
            case BDLocation.TypeOffLineLocation:
            case BDLocation.TypeNetWorkLocation:
                mLocation = bdLocation;
                loadNearByPerson(mLocation);
                break;
            case BDLocation.TypeCriteriaException:
                TipHelper.showShort(R.string.location_criteria_exception, Gravity.CENTER);
                break;
            case BDLocation.TypeNetWorkException:
                TipHelper.showShort(R.string.location_network_exception, Gravity.CENTER);
                break;
            case 167:
                TipHelper.showShort(R.string.location_server_error, Gravity.CENTER);
                break;
            default:
                TipHelper.showShort(R.string.location_unknown_error, Gravity.CENTER);
                mLocation = bdLocation;
                loadNearByPerson(mLocation);
                break;
        }
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();

        mLocationHelper.removeLocationListener(this);
		// Tears down the list helper that initViews created.
		if (listViewHelper != null) {
			listViewHelper.destory();
		}
    }


}

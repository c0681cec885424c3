/*
 * Holds one location client for the app, configured once in the constructor, and passes each
 * location result to the registered listeners. createInstance must run before getInstance, which
 * otherwise returns null. The single internal MyLocationListener receives every result. When
 * autoReportLocation has armed it, the first result's coordinates go to SongDataMgr unless its
 * type marks a failure, and then the client is stopped and the flag is cleared. getTwCity converts
 * city names using a table loaded from a string-array resource.
 */
package com.obtalin.util;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.obtalin.R;
import com.obtalin.manager.SongDataMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LocationHelper {

    private static LocationHelper mInstance;

    private LocationClient mLocationClient;
    private ArrayList<BDLocationListener> mListeners;
    /**
     * Maps a source city name to its converted form, built from resource entries of the form
     * source,converted.
     */
    private Map<String, String> mTWMap;
    private String mSimpleCounty;
    private String mComplexCounty;

    private BDLocation mLocation;
    /**
     * One-shot flag, set by autoReportLocation and cleared after the next result.
     */
    private boolean isAutoReport;

    private LocationHelper(Context context){
        mLocationClient = new LocationClient(context.getApplicationContext());
        mLocationClient.registerLocationListener(new MyLocationListener());
        mListeners = new ArrayList<BDLocationListener>();

        mTWMap = new HashMap<String, String>();
        String[] cities = context.getResources().getStringArray(R.array.tw_cities_convert);
        for(String city : cities){
            String[] array = city.split(",");
            // Each entry must contain a comma, or this line throws ArrayIndexOutOfBoundsException;
            // any text after a second comma is ignored.
            mTWMap.put(array[0], array[1]);
        }

        mSimpleCounty = context.getString(R.string.county_simple);
        mComplexCounty = context.getString(R.string.county_complex);

        initLocation();
    }

    public static void createInstance(Context context){
        mInstance = new LocationHelper(context);
    }

    public static LocationHelper getInstance(){
        return mInstance;
    }

    public LocationClient getLocationClient(){
        return mLocationClient;
    }

    public void startLocate(){
        mLocationClient.start();
    }

    public void autoReportLocation(){
        isAutoReport = true;
        startLocate();
    }

    public void stopLocate(){
        mLocationClient.stop();
    }

    public void addLocationListener(BDLocationListener listener){
        if(listener != null){
            synchronized (mListeners){
                mListeners.add(listener);
            }
        }
    }

    public String getTwCity(String src){
        String result = mTWMap.get(src);
        if(result == null){
            // A name not in the table that ends with the simple county suffix has it swapped for
            // the complex one through replaceFirst, which treats the suffix as a regular
            // expression and replaces its first match. Other names are returned as given. src must
            // be non-null.
            if(src.endsWith(mSimpleCounty)){
                result = src.replaceFirst(mSimpleCounty, mComplexCounty);
            }
            else{
                result = src;
            }
        }
        return result;
    }

    public void removeLocationListener(BDLocationListener listener){
        synchronized (mListeners){
            mListeners.remove(listener);
        }
    }

    public void reportLocation(double latitude, double longitude) {
        SongDataMgr.getInstance().reportLocation(latitude, longitude);
    }

    private void initLocation() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
        option.setCoorType("gcj02");// 设置返回的坐标系类型
        option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
        option.setOpenGps(true);// 打开 gps
        option.setLocationNotify(true);// 可选，设置是否当GPS有效时按照1S/1次频率输出GPS结果，默认false
        option.setIgnoreKillProcess(true);// 可选，定位SDK内部是一个service,并放到了独立进程。设置是否在stop的时候杀死这个进程,默认杀死
        option.setEnableSimulateGps(false);// 可选，设置是否需要过滤gps仿真结果，默认需要
        option.setIsNeedLocationDescribe(false);// 可选，是否需要位置描述信息，默认为不需要，既poiregion
        option.setIsNeedLocationPoiList(true);
        mLocationClient.setLocOption(option);
    }

    public class MyLocationListener implements BDLocationListener{

        @Override
        public void onReceiveLocation(BDLocation location) {
            if(isAutoReport){
                switch (location.getLocType()){
                    // failed location results are not reported
                    case BDLocation.TypeCriteriaException:
                    case BDLocation.TypeNetWorkException:
                    case 167:
                        break;
                    default:
                        reportLocation(location.getLatitude(), location.getLongitude());
                        break;
                }
                // The client stops after this one result even when it was a failure, so each
                // autoReportLocation call makes a single attempt.
                stopLocate();
                isAutoReport = false;
            }
            synchronized (mListeners){
                // Iterating a copy lets a listener remove itself during its callback without
                // breaking the loop. The lock is reentrant for the same thread, so that removal
                // does not block.
                for(BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)){
                    listener.onReceiveLocation(location);
                }
            }
        }
    }
}

/*
 * Lists phone regions fetched from a command endpoint and lets the user pick one, highlighting the
 * pick and reporting it. initView takes the initial selection from the argument or
 * SettingsManager, createLoader fetches and parses the list, bindItem colors the selected row, and
 * onItemClick updates the selection, redraws the list and notifies a listener or the host
 * activity.
 */
package com.obtalin.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.SettingsManager;
import com.obtalin.adapter.BaseListAdapter;
import com.obtalin.template.OnItemClickListener;
import com.obtalin.component.ultraptr.mvc.IAsyncDataSource;
import com.obtalin.model.PhoneRegion;
import com.obtalin.model.loader.CmdDataLoader;
import com.obtalin.url.URLParam;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhoneRegionFragment extends SimpleListFragment<PhoneRegion> implements OnItemClickListener {
    private RegionSelectListener listener;
    /**
     * Compared with PhoneRegion.equals in bindItem and onItemClick, so which row is highlighted
     * depends on that equality.
     */
    private PhoneRegion selectedRegion;
    private int selectedColor;
    private int normalColor;

    public interface RegionSelectListener {
        void onRegionSelected(PhoneRegion region);
    }

    /**
     * The argument key is the class's simple name, the same key initView reads; a null region
     * falls back to the settings selection.
     */
    public static PhoneRegionFragment newInstance(PhoneRegion region) {
        Bundle args = new Bundle();
        args.putParcelable(PhoneRegion.class.getSimpleName(), region);
        PhoneRegionFragment fragment = new PhoneRegionFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void initView(View contentView, @Nullable Bundle savedInstanceState) {
        super.initView(contentView, savedInstanceState);

        Bundle args = getArguments();
        // The argument, when present, wins over the stored selection.
        if (args != null && args.containsKey(PhoneRegion.class.getSimpleName())) {
            selectedRegion = args.getParcelable(PhoneRegion.class.getSimpleName());
        }

        // If the settings have no region either, selectedRegion stays null and no row is
        // highlighted.
        if (selectedRegion == null) {
            selectedRegion = SettingsManager.getInstance().getSelectedRegion();
        }

        // Parsed once here so bindItem reuses the two ints for every row.
        selectedColor = Color.parseColor("#f79a30");
        normalColor = Color.parseColor("#333333");
        // listAdapter is set up by super.initView, so this must come after that call.
        listAdapter.setOnItemClickListener(this);
    }

    @Override
    protected void setupListHolder(ListController listHolder) {
        super.setupListHolder(listHolder);
        listHolder.setBackgroundColor(Color.parseColor("#ffffff"));
    }

    @Override
    protected IAsyncDataSource<List<PhoneRegion>> createLoader() {
        // The loader reads the "data" array of the response and turns each entry into a
        // PhoneRegion.
        return new CmdDataLoader<PhoneRegion>("http://api.singapp.example/?param=", "mobilephone._areaNumberList", true) {
            @Override
            public String buildUrl(int startPage) {
                // The URL is built only from the command and startPage is ignored, so every
                // load fetches the same list.
                return new URLParam(url).outputBase64Encode(false, true);
            }

            @Override
            public List parseData(boolean refresh, JSONObject data) {
                List<PhoneRegion> ret = new ArrayList<>();
                // A missing "data" array yields an empty list, and entries for which
                // PhoneRegion.fromJson returns null are skipped.
                JSONArray array = data.optJSONArray("data");
                if (array != null) {
                    int len = array.length();
                    JSONObject region;
                    for (int i = 0; i < len; i++) {
                        region = array.optJSONObject(i);
                        PhoneRegion item = PhoneRegion.fromJson(region);
                        if (item != null) {
                            ret.add(item);
                        }
                    }
                }
                return ret;
            }
        };
    }

    @Override
    protected boolean isPullToRefreshEnabled() {
        return true;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_phone_area;
    }

    @Override
    protected void bindItem(BaseListAdapter<PhoneRegion>.ViewHolder holder, PhoneRegion item, int position, int viewType) {
        TextView textView = (TextView) holder.getView(R.id.text);
        View selectedView = holder.getView(R.id.selectedView);
        // A region is shown as name then code in brackets, for example "name (code)".
        textView.setText(String.format("%s (%s)", item.name, item.code));
        if (item.equals(selectedRegion)) {
            selectedView.setVisibility(View.VISIBLE);
            textView.setTextColor(selectedColor);
        } else {
            selectedView.setVisibility(View.GONE);
            textView.setTextColor(normalColor);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        PhoneRegion region = listAdapter.getItem(position);
        if (region != null) {
            // Tapping the already selected row changes nothing and sends no notification.
            if (!region.equals(selectedRegion)) {
                selectedRegion = region;
                listAdapter.notifyDataSetChanged();
                notifyListener();
            }
        }
    }

    /**
     * An explicit listener wins; otherwise the host activity is notified only if it implements
     * RegionSelectListener, and with neither the pick is just kept locally.
     */
    private void notifyListener() {
        if (listener != null) {
            listener.onRegionSelected(selectedRegion);
        } else {
            FragmentActivity activity = getActivity();
            if (activity instanceof RegionSelectListener) {
                ((RegionSelectListener) activity).onRegionSelected(selectedRegion);
            }
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {

        return false;
    }
}

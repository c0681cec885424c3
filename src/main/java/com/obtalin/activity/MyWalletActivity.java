/*
 * Builds a wallet screen with a balance header and two record tabs. onActivityCreate inflates and
 * injects the layout, sets up a pager with two WalletRecordFragment pages titled from a string
 * array, and shows the cached gold and diamond balance. It then registers with EventBus and asks
 * UserInfoManager to refresh. From then on, a B_MY_INFO_UPDATE event redraws the header, and a
 * ShowEvent of type 2110 redraws it and reloads both record pages. onActivityDestroy undoes the
 * registration.
 */
package com.obtalin.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.adapter.SimpleFragmentPagerAdapter;
import com.obtalin.event.ShowEvent;
import com.obtalin.event.ClientEvent;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.fragments.WalletRecordFragment;
import com.obtalin.model.UserInfo;
import com.obtalin.util.NavigationUtils;
import com.utils.ViewInject;
import com.utils.ViewInjector;

import de.greenrobot.event.EventBus;

public class MyWalletActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(id = R.id.tabs)
    private TabLayout tabs;
    @ViewInject(id = R.id.vp_container)
    private ViewPager vp_container;

    private View rootView;
    private WalletRecordFragment goldFragment;
    private WalletRecordFragment diamondFragment;


    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        // The root is inflated here so the same view can be passed to ViewInjector and kept in
        // rootView for the later lookups in updateBalance.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.activity_my_wallet, null);
        setContentView(root);
        ViewInjector.inject(this, root, this);
        setTitleRes(R.string.wallet);
        TextView tvAction = (TextView)findViewById(R.id.action_right);
        tvAction.setOnClickListener(this);
        tvAction.setVisibility(View.VISIBLE);
        tvAction.setText(R.string.wallet_recharge);

        // The gold page is created with 3 and the diamond page with 2. The page order must match
        // the order of titles in wallet_menus, because getPageTitle indexes that array by
        // position.
        goldFragment = WalletRecordFragment.newInstance(3);
        diamondFragment = WalletRecordFragment.newInstance(2);
        final String[] titles = getResources().getStringArray(R.array.wallet_menus);
        SimpleFragmentPagerAdapter pagerAdapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager(),
                new Fragment[]{goldFragment, diamondFragment}) {
            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        };
        vp_container.setAdapter(pagerAdapter);
        // setupWithViewPager takes the tab labels from the adapter's getPageTitle.
        tabs.setupWithViewPager(vp_container);
        rootView = root;
        rootView.findViewById(R.id.tv_gold_help).setOnClickListener(this);
        rootView.findViewById(R.id.tv_diamond_help).setOnClickListener(this);

        // Until fresh info arrives, the header shows the cached balance, or 0 and 0 when no user
        // info is cached.
        UserInfo userInfo = UserInfoManager.getInstance().getMyInfo();
        if (userInfo != null) {
            updateBalance(userInfo.gold, userInfo.diamond);
        } else {
            updateBalance(0, 0);
        }
        // Registration comes before updateMyInfo, so an update event posted by that refresh can
        // reach this screen.
        EventBus.getDefault().register(this);
        UserInfoManager.getInstance().updateMyInfo();
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void setTitleRes(int titleRes) {
        TextView titleView = (TextView) findViewById(R.id.action_title);
        titleView.setText(titleRes);
    }

    /**
     * Reads views through rootView, so it must not run before onActivityCreate has stored
     * rootView.
     */
    public void updateBalance(int gold, int diamond) {
        ((TextView) rootView.findViewById(R.id.tv_gold)).setText(getString(R.string.gold_format, gold));
        ((TextView) rootView.findViewById(R.id.tv_diamond)).setText(getString(R.string.diamond_format, diamond));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The recharge action and the diamond help link share one branch; both start recharge.
            case R.id.action_right:
            case R.id.tv_diamond_help:
                startRecharge();
                break;
            case R.id.tv_gold_help:
                String helpUrl = "http://music.example/app/bundle2/";
                // The gold help link opens a web page instead, titled from a string resource.
                NavigationUtils.open(getString(R.string.gold_give_help_title), helpUrl, 16);
                break;
        }
    }

    public void onEventMainThread(ShowEvent event) {
        switch (event.type) {
            case 2110:
                // The event data is read as text "gold,diamond". For example, "120,35" sets gold
                // to 120 and diamond to 35, and then both record lists reload.
                String[] balances = event.data.toString().split(",");
                updateBalance(Integer.parseInt(balances[0]), Integer.parseInt(balances[1]));
                goldFragment.reloadData();
                diamondFragment.reloadData();
                break;
        }
    }

    public void onEventMainThread(ClientEvent event) {
        switch (event.type) {
            case ClientEvent.B_MY_INFO_UPDATE:
                // Re-read the balance from UserInfoManager. The event is ignored when there is no
                // user.
                UserInfo userInfo = UserInfoManager.getInstance().getMyInfo();
                if (userInfo != null) {
                    updateBalance(userInfo.gold, userInfo.diamond);
                }
                break;
        }
    }


}

/*
 * Hosts one user wealth or popularity ranking screen: it reads a rank type and header info from
 * the launching intent, titles the action bar to match, and places a UserGiftRankFragment in the
 * container, which does the loading. The right action button opens an explanation web page chosen
 * by the same rank type.
 */
package com.obtalin.family.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.activity.BaseActivity;
import com.obtalin.activity.WebViewActivity;
import com.obtalin.manager.ActivityLauncher;
import com.obtalin.family.model.UserRankTitleInfo;

/**
 * 用户财富/人气排行榜页
 */
public class UserGiftRankActivity extends BaseActivity implements View.OnClickListener {
    private int rankType;
    private UserRankTitleInfo rankInfo;

    @Override
    protected void onActivityCreate(Bundle bundle) {
        super.onActivityCreate(bundle);
        setContentView(R.layout.act_user_gift_rank);

        try {
            // 0: 财富, 1: 人气
            rankType = getIntent().getIntExtra("type", 1);
            rankInfo = getIntent().getParcelableExtra("data");
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView tv = (TextView) findViewById(R.id.action_title);
        tv.setText(getRankTitle());

        tv = (TextView) findViewById(R.id.action_right);
        tv.setVisibility(View.VISIBLE);
        tv.setText(R.string.explain);
        tv.setOnClickListener(this);

        // The fragment is added only when the container is empty, so a recreated activity keeps
        // the fragment the fragment manager restored instead of stacking a second one.
        if (getSupportFragmentManager().findFragmentById(R.id.fl_container) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fl_container, UserGiftRankFragment.newInstance(rankInfo, rankType), null).commit();
        }
    }

    /**
     * Every value other than 0 yields the popularity title.
     */
    private String getRankTitle() {
        if (rankType == 0) {
            return getString(R.string.family_wealth);
        }
        return getString(R.string.family_popularity);
    }

    /**
     * These extra keys must match the keys read in onActivityCreate.
     */
    public static Intent createIntent(Context context, int rankType, UserRankTitleInfo info) {
        Intent intent = new Intent(context, UserGiftRankActivity.class);
        intent.putExtra("type", rankType);
        intent.putExtra("data", info);
        return intent;
    }

    @Override
    public void onClick(View v) {
        String url = null;
        // Only type 1 opens the popularity page; every other value falls through to the wealth
        // page.
        if (rankType == 1) {
            url = "http://app-host.example/app/normal_webviews2/views/porpularity.html";
        } else {
            url = "http://app-host.example/app/normal_webviews2/views/wealth.html";
        }

        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra("ACTION_WEBVIEW_URL", url);
        intent.putExtra("ACTION_WEBVIEW_TITLE", getRankTitle());
        intent.putExtra("ACTION_SHOW_LOADING", false);
        ActivityLauncher.startActivity(intent);
    }
}

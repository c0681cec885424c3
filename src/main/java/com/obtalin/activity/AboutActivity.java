/*
 * Shows the about screen with the installed version name and two underlined links. Each link opens
 * WebViewActivity, passing a page URL and a title through intent extras that WebViewActivity
 * reads.
 */
package com.obtalin.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obtalin.R;

public class AboutActivity extends BaseActivity {
    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        findTextViewById(R.id.action_title).setText(R.string.about_us);
        TextView aboutVersion = findTextViewById(R.id.about_version);
        // The version name is formatted into the R.string.version template.
        aboutVersion.setText(getString(R.string.version, getVersionName()));
        TextView tv = findTextViewById(R.id.about_agreement);
        // setFlags replaces every paint flag with underline only, so anti-aliasing is switched
        // back on right after.
        tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv.getPaint().setAntiAlias(true);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AboutActivity.this, WebViewActivity.class);
                // These extra keys must match the ones WebViewActivity reads for its URL and
                // title.
                intent.putExtra("ACTION_WEBVIEW_URL", "http://songapp.example/privacy.html");
                intent.putExtra("ACTION_WEBVIEW_TITLE", getString(R.string.user_agreement));
                startActivity(intent);
            }
        });

        TextView fb_page = findTextViewById(R.id.fb_page);
        fb_page.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        fb_page.getPaint().setAntiAlias(true);
        fb_page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AboutActivity.this, WebViewActivity.class);
                intent.putExtra("ACTION_WEBVIEW_URL", "https://www.facebook.com/songapp");
                intent.putExtra("ACTION_WEBVIEW_TITLE", getString(R.string.fb_fans_page));
                startActivity(intent);
            }
        });
    }

    /**
     * Falls back to "V1.0" when the package lookup throws.
     */
    private String getVersionName() {
        String versionName = "V1.0";
        try {
            PackageManager pm = getPackageManager();
            PackageInfo packInfo = pm.getPackageInfo(getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (Exception e) {
        }
        return versionName;
    }
}

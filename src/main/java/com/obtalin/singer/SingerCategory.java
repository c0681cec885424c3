/*
 * Hosts the singer category screen. On creation it reads the int extra "key_from_type" and then
 * puts a SingerCategoryFragment in contentFrame, reusing the one already there if possible. It
 * wires that fragment to a new SingerCategoryPresenter, which is built from the fragment, a
 * SingerCategoryModel and an ActionBarController. The same ActionBarController gets the first
 * chance at both the on-screen back button and the back key. Only when it declines does the
 * activity finish or pass the key on to super. The presenter is released when the activity is
 * destroyed.
 */
package com.obtalin.singer;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.activity.BaseActivity;
import com.obtalin.manager.StatusBarHelper;
import com.obtalin.util.DialogUtils;

public class SingerCategory extends BaseActivity {

    private SingerCategoryPresenter presenter;
    private SingerCategoryFragment fragment;
    private ActionBarController actionBar;
    /**
     * Stays 0 when the intent lacks the extra, because the current value is passed as the default
     * to getIntExtra.
     */
    private int fromType = 0;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_singer_category);
        if (getIntent() != null) {
            fromType = getIntent().getIntExtra("key_from_type", fromType);
        }
        initFragmentAndPresenter();
    }

    private void initFragmentAndPresenter() {
        // A fragment already in contentFrame, such as one restored after recreation, is reused so
        // the presenter attaches to the instance on screen. A fragment of any other type triggers
        // popBackStack and is then replaced by a new one.
        Fragment found = getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        if (found != null) {
            if (!(found instanceof SingerCategoryFragment)) {
                getSupportFragmentManager().popBackStack();
                found = null;
            }
        }
        SingerCategoryFragment fragment;
        if (found == null) {
            fragment = SingerCategoryFragment.newInstance();
            DialogUtils.replaceFragment(getSupportFragmentManager(), fragment, R.id.contentFrame);
        } else {
            fragment = (SingerCategoryFragment) found;
        }
        // The controller must exist before the presenter, which receives it. The back listeners
        // also dereference actionBar when they run.
        actionBar = new ActionBarController(this, fromType);
        presenter = new SingerCategoryPresenter(fragment, new SingerCategoryModel(), actionBar);
        fragment.setPresenter(presenter);
        this.fragment = fragment;
        String title = getString(R.string.singer_category);
        TextView titleView = (TextView) findViewById(R.id.action_title);
        titleView.setText(title);
        actionBar.setTitle(title);
    }

    @Override
    public void setSystemStatusBarTintEnabled(boolean translucent) {
        View backView = findViewById(R.id.action_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // True means the controller consumed the press, so the activity stays open.
                if (actionBar.handleBack()) {
                    return;
                }
                finish();
            }
        });
        // Below KitKat the back listener is still installed, but the translucent flag and tint are
        // skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        Window win = getWindow();
        // With FLAG_TRANSLUCENT_STATUS as the mask, only that bit is set or cleared; other window
        // flags are untouched.
        win.setFlags(translucent ? WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS : 0,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        StatusBarHelper statusBarHelper = new StatusBarHelper(this);
        statusBarHelper.setTranslucent(translucent);
        if (translucent) {
            setStatusBarTint(statusBarHelper);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // A back press the controller does not consume, and every other key, reaches
            // super.onKeyDown.
            case KeyEvent.KEYCODE_BACK:
                if (actionBar.handleBack()) {
                    return true;
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        // The null check covers a destroy that happens before initFragmentAndPresenter built the
        // presenter.
        if (presenter != null) {
            presenter.release();
        }
    }
}

/*
 * Shows a two-tab works screen on top of VPBaseActivity, which supplies the pager, the tabs and a
 * right action button. Page 0 holds a MyWorksFragment and the other page a MyVideoClipsFragment,
 * and each has its own manage flag. Tapping the action toggles the current page's flag and posts
 * ClientEvent 1067 or 1068 carrying the page index. The button label follows the flag of whichever
 * page is selected. A 1068 event arriving on the bus clears the flag of the page it names.
 */
package com.obtalin.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.obtalin.R;
import com.obtalin.event.ClientEvent;
import com.obtalin.family.activity.VPBaseActivity;
import com.obtalin.fragments.MyWorksFragment;
import com.obtalin.videoclips.fragment.MyVideoClipsFragment;

import de.greenrobot.event.EventBus;

public class MyWorksNewActivity extends VPBaseActivity {
    private int startPosition;
    private int currentPage;
    private boolean manageWorksEnabled = false;
    private boolean manageVideoEnabled = false;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        // startPosition stays 0 when the extra is absent or reading it throws, so the screen then
        // opens on the first page.
        try {
        	startPosition = getIntent().getIntExtra("key_pos",0);
        } catch(Exception e) {
        	e.printStackTrace();
        }
        viewPager.setCurrentItem(startPosition);
        // Registration lets this screen receive the 1068 events handled in onEventMainThread,
        // including the ones it posts itself.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected String[] getTabTitles() {
        return getResources().getStringArray(R.array.myworks_menu);
    }

    @Override
    protected Fragment createFragment(int index) {
        if(index == 0) {
            // Both pages come from MyWorksFragment.newInstance, given the page index and the
            // fragment class to build.
            return MyWorksFragment.newInstance(index, MyWorksFragment.class);
        }else{
            return MyWorksFragment.newInstance(index, MyVideoClipsFragment.class);
        }
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.my_works);
    }

    @Override
    protected boolean hasRightAction() {
        return true;
    }

    @Override
    protected String getRightText() {
        return getString(R.string.manage);
    }

    @Override
    protected void onActionRightClick(View v) {
        // Every page other than 0 shares manageVideoEnabled.
        if (currentPage == 0){
            manageWorksEnabled = !manageWorksEnabled;
            if (manageWorksEnabled){
                rightActionView.setText(R.string.cancel);
                EventBus.getDefault().post(new ClientEvent(1067, currentPage));
            } else{
                rightActionView.setText(R.string.manage);
                EventBus.getDefault().post(new ClientEvent(1068, currentPage));
            }
        } else{
            manageVideoEnabled = !manageVideoEnabled;
            if (manageVideoEnabled){
                rightActionView.setText(R.string.cancel);
                EventBus.getDefault().post(new ClientEvent(1067, currentPage));
            } else{
                rightActionView.setText(R.string.manage);
                EventBus.getDefault().post(new ClientEvent(1068, currentPage));
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // currentPage is stored before the label is picked, and the label is rebuilt from the new
        // page's own flag rather than kept from the page just left.
        currentPage = position;
        if (currentPage == 0){
            if (manageWorksEnabled){
                rightActionView.setText(R.string.cancel);
            } else{
                rightActionView.setText(R.string.manage);
            }
        } else{
            if (manageVideoEnabled){
                rightActionView.setText(R.string.cancel);
            } else{
                rightActionView.setText(R.string.manage);
            }
        }
    }

    /**
     * Starts the activity itself and also returns the intent it used; pos becomes the first page
     * shown.
     */
    public static Intent createIntent(Context context, int pos) {
        Intent intent = new Intent(context, MyWorksNewActivity.class);
        intent.putExtra("key_pos", pos);
        context.startActivity(intent);
        return intent;
    }
    
    public void onEventMainThread(ClientEvent busEvent) {
		switch (busEvent.type) {
		case 1068:
			// A matching page updates the label at once. For the other page, onPageSelected later
			// reads the cleared flag. A 1068 this screen posted itself only repeats the false
			// value the toggle just set.
			int pos = (int) busEvent.data;
			if (pos == 0) {
				manageWorksEnabled = false;
				if (pos == currentPage) {
					rightActionView.setText(R.string.manage);
				}
			} else {
				manageVideoEnabled = false;
				if (pos == currentPage) {
					rightActionView.setText(R.string.manage);
				}
			}
			break;
		}
	}
}

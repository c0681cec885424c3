/*
 * Presents a two-page pager, with messages at index 0 and contacts at index 1, and a RadioGroup of
 * tabs kept in step with it: tab clicks set the pager item and onPageSelected checks the matching
 * tab. Arguments from newInstance choose the opening page and whether the screen runs inside a KTV
 * room. In that mode the back button is hidden, the right button closes through Listener.dismiss,
 * and dispatchAction sends contact choices to the Listener instead of NavigationUtils. Otherwise
 * the right button opens a popup menu for adding friends or managing groups.
 */
package com.obtalin.im.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.obtalin.R;
import com.obtalin.adapter.SimpleFragmentPagerAdapter;
import com.obtalin.fragments.BaseFragment;
import com.obtalin.im.SearchFriendsActivity;
import com.obtalin.util.IoUtils;
import com.obtalin.util.NavigationUtils;

public class IMFragment extends BaseFragment implements ViewPager.OnPageChangeListener,
        View.OnClickListener {

    private RadioGroup tabGroup;
    private ViewPager viewPager;

    private Fragment[] fragments;
    private PopupWindow popupMenu;

    private Listener listener;

    private boolean fromKtvRoom = false;

    public static IMFragment newInstance(int pageIndex, boolean fromKtvRoom) {
        Bundle bundle = new Bundle();
        bundle.putInt("POSITION", pageIndex);
        bundle.putBoolean("IS_IN_KTV_ROOM", fromKtvRoom);
        IMFragment fragment = new IMFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_im, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tabGroup = (RadioGroup) findViewById(R.id.im_tab_group);
        viewPager = (ViewPager) findViewById(R.id.viewPager);

        int pageIndex = 0;

        Bundle bundle = getArguments();
        if(bundle != null){
            pageIndex = bundle.getInt("POSITION", 0);
            fromKtvRoom = bundle.getBoolean("IS_IN_KTV_ROOM", false);
        }

        setupAdapter();
        // setupAdapter must run first, since it sets the adapter and registers this fragment as
        // page listener; when pageIndex differs from the current item, setCurrentItem also fires
        // onPageSelected and checks the tab again.
        checkTab(pageIndex);
        viewPager.setCurrentItem(pageIndex);

        findViewById(R.id.tab_message).setOnClickListener(this);
        findViewById(R.id.tab_friend).setOnClickListener(this);
        View backView = findViewById(R.id.action_back);
        backView.setOnClickListener(this);
        ImageView closeBtn = (ImageView) findViewById(R.id.action_right);
        closeBtn.setOnClickListener(this);

        // In a KTV room the right button becomes a close icon, and onClick sends its clicks to the
        // Listener instead of the menu.
        if(fromKtvRoom){
            backView.setVisibility(View.GONE);
            closeBtn.setImageResource(R.drawable.fragment_close_icon);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tab_message:
                viewPager.setCurrentItem(0);
                break;
            case R.id.tab_friend:
                viewPager.setCurrentItem(1);
                break;
            case R.id.action_back:
               Activity activity = getActivity();
               if(activity != null){
                   activity.finish();
               }
                break;
            case R.id.action_right:
                if(fromKtvRoom){
                    if(listener != null){
                        listener.dismiss();
                    }
                }else {
                    showMenu();
                }
                break;
            // These menu entries exist only in the popup, so popupMenu is already built when these
            // cases run.
            case R.id.im_menu_add_focus:
                startActivity(new Intent(getActivity(), SearchFriendsActivity.class));
                popupMenu.dismiss();
                break;
            case R.id.im_menu_manage_group:
                // The group manager is added to the activity's R.id.content container, the same
                // one IMActivity places this fragment in.
                IoUtils.addFragment(getActivity(), R.id.content, new IMGroupManageFragment());
                popupMenu.dismiss();
                break;
        }
    }

    /**
     * The popup is built once and reused. The empty ColorDrawable background, together with
     * focusable and outside-touchable, lets a touch outside the menu or the back key dismiss it.
     */
    private void showMenu(){
        if(popupMenu == null){
            popupMenu = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            View menuLayout = View.inflate(getContext(), R.layout.pop_im_menu, null);
            menuLayout.findViewById(R.id.im_menu_add_focus).setOnClickListener(this);
            menuLayout.findViewById(R.id.im_menu_manage_group).setOnClickListener(this);
            popupMenu.setContentView(menuLayout);
            popupMenu.setBackgroundDrawable(new ColorDrawable());
            popupMenu.setFocusable(true);
            popupMenu.setOutsideTouchable(true);
            popupMenu.update();
        }
        popupMenu.showAsDropDown(findViewById(R.id.action_right));
    }

    private void setupAdapter(){

        fragments = new Fragment[2];

        fragments[0] = MessageFragment.newInstance(false, null);
        fragments[1] = IMFriendsFragment.newInstance(IMFriendsFragment.TYPE_CONTACT, (Bundle) null);

        SimpleFragmentPagerAdapter pagerAdapter = new SimpleFragmentPagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageSelected(int position) {
        checkTab(position);

        // Switching to the messages page hides any keyboard the contacts page opened.
        if(position == 0){
            hideFriendsKeyboard();
        }
    }

    /**
     * Relies on setupAdapter placing an IMFriendsFragment at index 1; before onViewCreated the
     * array is null and this does nothing.
     */
    public void hideFriendsKeyboard(){
        if(fragments != null) {
            IMFriendsFragment friendsFragment = (IMFriendsFragment) fragments[1];
            friendsFragment.hideKeyboard();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Maps a page position to the tab at the same child index; an index outside the group, e.g. 5
     * with two tabs, yields null and no tab changes.
     */
    private void checkTab(int position){
        RadioButton radioButton = (RadioButton) tabGroup.getChildAt(position);
        if(radioButton != null) {
            radioButton.setChecked(true);
        }
    }

    /**
     * Inside a KTV room the choice goes to the Listener after the contacts keyboard is hidden;
     * elsewhere NavigationUtils navigates directly. With no Listener set, the room case does
     * nothing.
     */
    public void dispatchAction(int uid, String name) {
        if(fromKtvRoom){
            hideFriendsKeyboard();
            if(listener != null){
                listener.onAction(uid, name);
            }
        }else {
            NavigationUtils.navigate(uid, name);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Set by the KTV-room host to receive contact actions and close requests.
     */
    public interface Listener{
        void onAction(int uid, String name);
        void dismiss();
    }
}

/*
 * Base for profile fragments. A subclass instance gets its user through newFragment, which stores
 * the user as a Parcelable argument, and initData later reads it back and fills the views. The
 * date format is shared with subclasses.
 */
package com.obtalin.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.model.UserInfo;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shows the profile of the user given under the "info" argument: avatar, nickname, signature,
 * sex, area and birthday.
 */
public abstract class UserInfoDetailsFragment extends BaseFragment {
    /**
     * Locale.US keeps the pattern's digits the same whatever the device locale is.
     */
    protected SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Returns the same fragment it was given, now carrying the info argument; any arguments set
     * earlier are replaced.
     */
    protected static UserInfoDetailsFragment newFragment(UserInfo info, UserInfoDetailsFragment fragment) {
        Bundle args = new Bundle();
        args.putParcelable("info", info);
        fragment.setArguments(args);
        return fragment;
    }

    /** Fills the profile views; without the argument they stay as laid out. */
    protected void initData(View view) {
        UserInfo info = getArguments() == null ? null : (UserInfo) getArguments().getParcelable("info");
        if (info == null) {
            return;
        }
        ((TextView) view.findViewById(R.id.me_edit_nick_content)).setText(info.getNick());
        ((TextView) view.findViewById(R.id.me_edit_sign_content)).setText(info.getSign());
        ((TextView) view.findViewById(R.id.me_edit_sex_content)).setText(UserInfo.getSexString(info.getSex()));
        ((TextView) view.findViewById(R.id.me_edit_addr_content)).setText(info.getAreaName());
        ((TextView) view.findViewById(R.id.me_edit_birthday_content))
                .setText(info.getBirthday() == null ? "-" : mDateFormat.format(info.getBirthday()));
        // The avatar loads through the shared image loader with the application's avatar display
        // options.
        ImageLoader.getInstance().displayImage(info.getAvatarUrl(), (ImageView) view.findViewById(R.id.me_edit_avatar_icon),
                AppApplication.getContext().getAvatarOptions());
    }
}

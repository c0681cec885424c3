/*
 * Shows the registration screen: it sets the toolbar title text and finishes the host activity
 * when the toolbar back button is tapped.
 */
package com.obtalin.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtalin.R;

public class RegisterFragment extends BaseFragment implements View.OnClickListener {

    private TextView titleView;
    private RelativeLayout pwdSettingLayout;
    private LinearLayout validePhoneLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_register, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = (TextView) view.findViewById(R.id.action_title);
        titleView.setText(R.string.register_account);
        pwdSettingLayout = (RelativeLayout) view.findViewById(R.id.ll_pwd_setting);
        validePhoneLayout = (LinearLayout) view.findViewById(R.id.ll_valide_phone);
        findViewById(R.id.action_back).setOnClickListener(this);
        findViewById(R.id.btn_play).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.action_back:
                // Closes the whole host activity rather than popping this fragment.
                getActivity().finish();
                break;
        }
    }
}

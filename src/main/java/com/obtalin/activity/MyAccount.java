/*
 * Account screen that shows the current account and lists every stored account, each with its
 * nickname and avatar when LoginManger has a saved entry for it. Each account other than the
 * current one gets a switch button, which stops playback and opens LoginActivity with that
 * account. Rows are separated by 1-pixel dividers. onClick asks for confirmation before logging
 * out.
 */
package com.obtalin.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.component.AvatarView;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.manager.LoginManger;
import com.obtalin.manager.UserInfoManager;
import com.utils.L;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MyAccount extends BaseActivity {
    private LoginManger loginManger;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.act_myaccount);
        loginManger = LoginManger.ins();
        initView();
    }

    private void initView() {
        findTextViewById(R.id.action_title).setText(R.string.my_account);
        // An empty account name falls back to the uid as a string, so the list can still match and
        // mark the current user.
        String curAccount = UserInfoManager.getInstance().getMyAccount();
        if (TextUtils.isEmpty(curAccount)) {
            curAccount = UserInfoManager.getInstance().getMyUid() + "";
        }
        TextView tvCurAccount = findTextViewById(R.id.tv_cur_account);
        tvCurAccount.setText(curAccount);
        LinearLayout boxAccount = findLinearLayoutById(R.id.box_account);
        Set<String> accounts = loginManger.getAccount();
        List<LoginManger.AccountInfo> accountInfos = loginManger.getAccountInfos();
        LayoutInflater inflater = LayoutInflater.from(this);
        // With no stored account set, the list shows only the current account.
        if (accounts == null) {
            accounts = new HashSet<>();
            accounts.add(curAccount);
        }
        L.d("accounts " + accounts);
        for (String account : accounts) {
            // Passing false inflates with the container's layout params without attaching; the
            // item is added by addView below.
            View item = inflater.inflate(R.layout.item_account, boxAccount,false);
            TextView tvAccount = (TextView) item.findViewById(R.id.tv_account);
            tvAccount.setText(account);
            // With no saved entry, the nickname line repeats the account string and no avatar is
            // loaded.
            LoginManger.AccountInfo info = loginManger.findInfo(accountInfos, account);
            TextView tvNick = (TextView) item.findViewById(R.id.tv_nick);
            if (info != null) {
                tvNick.setText(info.nick);
                AvatarView icon = (AvatarView) item.findViewById(R.id.iv_icon);
                icon.setUid(info.uid);
                icon.setName(info.nick);
                icon.loadAvatar(info.uid);
            } else {
                tvNick.setText(account);
            }
            Button btn = (Button) item.findViewById(R.id.btn_change_account);
            // The match ignores case, so the current account loses its switch button even when
            // stored with different letter case; the header then shows the stored spelling.
            if (account.equalsIgnoreCase(curAccount)) {
                btn.setVisibility(View.GONE);
                tvCurAccount.setText(account);
            } else {
                // The account is kept in the button's tag and read back on click, where it goes to
                // LoginActivity as the "account" extra.
                btn.setTag(account);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 停止当前播放
                        AppApplication.getContext().getMediaStore().getPlayerEngineInterface().stop();
                        Intent i = new Intent(MyAccount.this,LoginActivity.class);
                        i.putExtra("account",(String)v.getTag());
                        startActivity(i);
                    }
                });
            }
            boxAccount.addView(item);
            View divider = new View(this);
            divider.setLayoutParams(new LinearLayout.LayoutParams(-1, 1));
            divider.setBackgroundColor(Color.parseColor("#d2d2d2"));
            boxAccount.addView(divider);
        }
        // Each loop pass adds an item and then a divider, so the last child is always a divider.
        // Removing it leaves separators only between items.
        boxAccount.removeViewAt(boxAccount.getChildCount()-1);
    }

    /**
     * The confirm dialog's positive button logs out and dismisses. The negative button only
     * dismisses, and the dialog is tagged "confirmQuit" in the fragment manager.
     */
    public void onClick(View view) {
        final AlertDialog dialog = AlertDialog.newInstance(getString(R.string.prompt), getString(R.string.confirm_quit), getString(R.string.ok), getString(R.string.cancel));
        dialog.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppApplication.getContext().logout();
                dialog.dismiss();
            }
        });
        dialog.setNegativeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show(getSupportFragmentManager(), "confirmQuit");
    }
}

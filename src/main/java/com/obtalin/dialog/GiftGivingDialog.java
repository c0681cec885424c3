/*
 * Shows a bottom-anchored gift-giving panel and passes user actions to a GiftPresenter, which
 * calls back through the GiftView methods to fill in balances, the gift grid, button states and
 * the amount text. The presenter is built in onCreate from the "type" and "SongId" arguments. It
 * is attached as the text watcher of the amount field in onViewCreated and started only in
 * onActivityCreated, once every view field is bound. A custom amount is entered by switching from
 * the menu layout to the input layout. Submitting hides the keyboard, then 220 ms later a handler
 * parses the number, hands it to the presenter and switches back.
 */
package com.obtalin.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.activity.BaseActivity;
import com.obtalin.contract.GiftContract;
import com.obtalin.contract.GiftPresenter;
import com.obtalin.ktv.KtvManager;
import com.obtalin.util.DialogUtils2;
import com.obtalin.util.ToastUtils2;
import com.utils.RecyclerViewUtils;

/**
 * 送礼对话框
 */

public class GiftGivingDialog extends BaseCustomDialog implements View.OnClickListener, GiftContract.GiftView {

    private TextView tvInput, tvSubmit, tvAccountBalance;
    private LinearLayout inputLayout, menuLayout;
    private TextView tvGold, tvDiamond;
    private TextView tvRecharge;
    private EditText inputEdit;
    private ImageView lessButton, addButton;
    private TextView sendButton;
    private RecyclerView giftList;
    private int giftType;
    private String songId;
    private GiftPresenter presenter;
    private int songNumber;
    private long balance;


    /**
     * For type 1, songData must be "number,balance": "3,500" gives a song number of 3 and an
     * initial balance of 500; other types pass the id through unparsed.
     */
    public static GiftGivingDialog newInstance(int giftType, String songData) {
        GiftGivingDialog giftGivingDialog = new GiftGivingDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("type", giftType);
        bundle.putString("SongId", songData);
        giftGivingDialog.setArguments(bundle);
        return giftGivingDialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setGravity(Gravity.BOTTOM);
        setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A missing argument yields -1, which never matches the type-1 parsing branch.
        giftType = getArguments().getInt("type", -1);
        //类型为1时SongId由逗号分隔的编号和余额组成
        if (!TextUtils.isEmpty(songId = getArguments().getString("SongId", null))
                && giftType == 1) {
            // Only the first two comma-separated parts are read; "3,500" splits into {"3","500"}.
            String[] data = songId.split(",");
            songNumber = Integer.parseInt(data[0]);
            balance = Long.parseLong(data[1]);
        }
        // The presenter always gets the unsplit SongId string, including the "number,balance" form
        // for type 1, and must exist before onViewCreated registers it as a text watcher.
        presenter = new GiftPresenter(this, giftType, songId);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_gift_giving, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvAccountBalance = (TextView) findView(R.id.tv_account_balance);
        tvDiamond = (TextView) findView(R.id.tv_diamond);
        tvGold = (TextView) findView(R.id.tv_gold);
        tvRecharge = (TextView) findView(R.id.tv_recharge);
        tvRecharge.setOnClickListener(this);
        tvInput = (TextView) findView(R.id.tv_input);
        tvInput.setClickable(true);
        tvInput.setOnClickListener(this);
        menuLayout = (LinearLayout) findView(R.id.ll_menu);
        inputLayout = (LinearLayout) findView(R.id.ll_input);

        tvSubmit = (TextView) findView(R.id.tv_submit);
        tvSubmit.setOnClickListener(this);
        addButton = (ImageView) findView(R.id.img_add);
        addButton.setOnClickListener(this);
        lessButton = (ImageView) findView(R.id.img_less);
        lessButton.setOnClickListener(this);
        sendButton = (TextView) findView(R.id.tv_send);
        sendButton.setOnClickListener(this);

        inputEdit = (EditText) findView(R.id.edit_input);
        // Every edit of the amount field, including the clearing done after a custom amount is
        // submitted, is reported to the presenter.
        inputEdit.addTextChangedListener(presenter);

        giftList = (RecyclerView) findView(R.id.list);
        // Gifts are laid out in a two-column grid.
        RecyclerViewUtils.setGridLayout(giftList, 2);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started here rather than in onCreate so that presenter callbacks such as setBalances and
        // setGiftAdapter find their views already bound.
        presenter.start();
    }

    @Override
    public void setBalances(int gold, int diamond) {
        tvGold.setText(String.valueOf(gold));
        tvDiamond.setText(String.valueOf(diamond));
    }

    @Override
    public void setPresenter(GiftContract.Presenter presenter) {
        // The cast means only a GiftPresenter may be supplied here.
        this.presenter = (GiftPresenter) presenter;
    }

    @Override
    public Context getViewContext() {
        return getActivity();
    }

    @Override
    public void setGiftAdapter(RecyclerView.Adapter adapter) {
        giftList.setAdapter(adapter);
    }

    /**
     * Handles message 1, posted by the submit button. Empty text shows a toast and leaves the
     * input layout open. Otherwise the trimmed text becomes the custom amount, the field is
     * cleared and the menu layout returns.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                String text = inputEdit.getText().toString();
                if (TextUtils.isEmpty(text)) {
                    ToastUtils2.show(R.string.you_input_faiture);
                } else {
                    int amount = Integer.parseInt(text.trim());
                    if (presenter != null) {
                        presenter.setCustomAmount(amount);
                    }
                    inputEdit.setText("");
                    setInputMode(true);
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_submit://提交
                hideKeyboard();
                // Processing waits 220 ms, so it runs after the keyboard hide request has been
                // issued.
                messageHandler.sendEmptyMessageDelayed(1, 220);
                break;
            case R.id.tv_input:
                setInputMode(false);
                break;
            case R.id.img_less:
                presenter.decrease();
                break;
            case R.id.img_add:
                presenter.increase();
                break;
            case R.id.tv_send:
                presenter.send();
                break;
            case R.id.tv_recharge:
                // Recharge starts only when the host is a BaseActivity, but the dialog is
                // dismissed in either case.
                FragmentActivity activity = getActivity();
                if (activity != null && activity instanceof BaseActivity) {
                    ((BaseActivity) activity).startRecharge();
                }
                dismiss();
                break;
        }
    }

    /**
     * 设置输入模式
     *
     * @param inputMode true: 显示送礼信息 false: 输入自定义数量
     */
    private void setInputMode(boolean inputMode) {
        // Exactly one of the two layouts is visible after each call.
        if (inputMode) {
            menuLayout.setVisibility(View.VISIBLE);
            inputLayout.setVisibility(View.GONE);
        } else {
            inputLayout.setVisibility(View.VISIBLE);
            menuLayout.setVisibility(View.GONE);
        }
    }

    private void hideKeyboard() {
        // getContext returns null once the fragment is detached, and the keyboard is then left
        // alone.
        Context context = getContext();
        if (context != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0); //隐藏键盘
        }
    }

    @Override
    public void setLessEnabled(boolean enabled) {
        lessButton.setEnabled(enabled);
    }

    @Override
    public void setInputLabel(String label) {
        if (tvInput != null) {
            tvInput.setText(label);
        }
    }

    @Override
    public RecyclerView getGiftList() {
        return giftList;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.destroy();
        }
    }

    @Override
    public void closeDialog() {
        dismiss();
    }

    @Override
    public void setInputText(CharSequence text) {
        // A null text is ignored; otherwise the cursor is placed after the last character so
        // typing continues at the end.
        if (text != null) {
            inputEdit.setText(text);
            inputEdit.setSelection(text.length());
        }
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Both closing paths hide the keyboard, so it is hidden whether the dialog is dismissed by
        // the user or by code.
        hideKeyboard();
    }

    @Override
    public void dismiss() {
        // Allowing state loss lets the presenter or the recharge button close the dialog even
        // after the host has saved its state.
        super.dismissAllowingStateLoss();
        hideKeyboard();
    }

    @Override
    public void setSendEnabled(boolean enabled) {
        sendButton.setEnabled(enabled);
    }

    @Override
    public int getMinAmount() {
        // With no presenter both limits fall back to 0.
        return presenter != null ? presenter.getMinAmount() : 0;
    }

    @Override
    public int getMaxAmount() {
        return presenter != null ? presenter.getMaxAmount() : 0;
    }

    @Override
    public int getCount() {
        // Set only when the dialog was created with type 1; for other types this stays 0.
        return songNumber;
    }

    @Override
    public long getBalance() {
        // The current diamond balance comes from KtvManager. A value of 0 or less is returned
        // without touching the stored balance, so the parsed value survives. A positive value, for
        // example 800, replaces the stored balance and is returned.
        int diamond = KtvManager.getInstance().getDiamondBalance();
        if (diamond <= 0) {
            return diamond;
        } else {
            balance = KtvManager.getInstance().getDiamondBalance();
            return balance;
        }
    }

    @Override
    public void showErrorDialog(String msg) {
        // Confirming the error message opens recharge when the host is a BaseActivity; the gift
        // dialog itself stays open.
        new DialogUtils2.DialogBuilder(getActivity()).setMessage(msg).setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity activity = getActivity();
                if (activity != null && activity instanceof BaseActivity) {
                    ((BaseActivity) activity).startRecharge();
                }
            }
        }).show();
    }

}

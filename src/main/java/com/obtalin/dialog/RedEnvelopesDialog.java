/*
 * A full-screen, bottom-aligned dialog for sending a red envelope in a room. costType 1 uses the
 * diamond layout with two recipient buttons (all = 1, current singer = 2). Any other costType uses
 * the box layout, and 0 also fixes recipientType at 3. Watchers on the amount and count fields
 * keep the cost label and the submit button's enabled state current. Submit parses the fields,
 * checks them against the balance and the online count, checks send permission and passes cost,
 * count and message to RedEnvelopePresenter. The presenter is subscribed in onStart and
 * unsubscribed in onDestroy, and it reads the room id, recipient type and singer id back through
 * the view interface.
 */
package com.obtalin.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.contract.RedEnvelopeContract;
import com.obtalin.contract.RedEnvelopePresenter;
import com.obtalin.ktv.KtvManager;
import com.obtalin.ktv.utils.KtvUtils;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.UserInfo;
import com.obtalin.util.DensityUtils;
import com.obtalin.util.InputRangeWatcher;
import com.obtalin.util.MaxLengthWatcher;
import com.obtalin.util.ToastUtils2;
import com.utils.HintFocusListener;

public class RedEnvelopesDialog extends BaseCustomDialog
        implements View.OnClickListener, RedEnvelopeContract.RedEnvelopeView {

    /**
     * Upper bound for the count field's range watcher and for count validation.
     */
    private int onlinePeopleCount;
    private int roomId;
    /**
     * Balance supplied by the caller; it fills the balance label and caps the cost, and nothing
     * here changes it.
     */
    private int myMoney;

    private TextView toSingerButton;
    private TextView toAllButton;
    private TextView submitButton;
    private TextView totalView;
    private TextView consumeView;
    private EditText messageInput;
    private EditText costInput;
    private EditText countInput;
    private View sendNumLayout;

    private RedEnvelopePresenter presenter;

    private int costType = 1;  //消费类型 钻石or金币

    /**
     * 发送对象:1.所有人; 2.当前演唱者
     */
    private int recipientType = 1;

    /**
     * Parameter order differs from the key order; onCreate reads each value back by key, and a
     * missing key reads as 0.
     */
    public static RedEnvelopesDialog newInstance(int costType, int peopleNums, int myMoney, int roomId) {

        RedEnvelopesDialog fragment = new RedEnvelopesDialog();
        Bundle b = new Bundle();
        b.putInt("ONLINE_PEOPLES_NUMS", peopleNums);
        b.putInt("ROOM_ID", roomId);
        b.putInt("MY_MONEY", myMoney);
        b.putInt("COST_TYPE", costType);
        fragment.setArguments(b);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSize(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        setGravity(Gravity.BOTTOM);
        if (getArguments() != null) {
            onlinePeopleCount = getArguments().getInt("ONLINE_PEOPLES_NUMS");
            myMoney = getArguments().getInt("MY_MONEY");
            roomId = getArguments().getInt("ROOM_ID");
            costType = getArguments().getInt("COST_TYPE");
            // Box mode: the recipient buttons are never wired for it, so recipientType stays 3 for
            // the dialog's whole life.
            if (costType == 0) {
                //金币红包盒子
                recipientType = 3;
            }
        }
        // The presenter gets costType at construction, so it must be read from the arguments
        // first.
        presenter = new RedEnvelopePresenter(this, costType);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(costType == 1 ?
                        R.layout.dialog_red_envelopes : R.layout.dialog_red_envelopes_box
                , container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A tap on the base area only hides the keyboard; a tap on the touch area also closes the
        // dialog.
        view.findViewById(R.id.rl_base).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
            }
        });

        view.findViewById(R.id.touch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);
                dismiss();
            }
        });

        sendNumLayout = findView(R.id.layout_red_envelops_send_num);
        costInput = (EditText) findView(R.id.red_envelops_cost_input);
        costInput.setOnFocusChangeListener(new HintFocusListener(costInput.getHint()));
        // Keeps the amount between 1 and 99999. After the base watcher runs, unparsable or empty
        // text counts as 0, so the label shows 0 and submit is disabled.
        costInput.addTextChangedListener(new InputRangeWatcher(costInput, 1, 99999){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                setConsumeText(DensityUtils.parseInt(s.toString().trim(), 0));
                updateSubmitState();
            }
        });

        messageInput = (EditText) findView(R.id.red_envelopes_message_input);
        messageInput.addTextChangedListener(new MaxLengthWatcher(messageInput, 30));
        messageInput.setOnFocusChangeListener(new HintFocusListener(messageInput.getHint()));

        countInput = (EditText) findView(R.id.red_envelops_count_input);

        countInput.setOnFocusChangeListener(new HintFocusListener(countInput.getHint()));

        // The bound is the online count passed in, fixed when the view is created.
        countInput.addTextChangedListener(new InputRangeWatcher(countInput, 1, onlinePeopleCount){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                updateSubmitState();
            }
        }) ;

        toSingerButton = (TextView) findView(R.id.tv_to_singer);
        toAllButton = (TextView) findView(R.id.tv_to_all);
        // Only the diamond layout lets the user switch targets.
        if (costType == 1) {
            toSingerButton.setOnClickListener(this);
            toAllButton.setOnClickListener(this);
        }
        consumeView = (TextView) findView(R.id.tv_consume);
        totalView = (TextView) findView(R.id.tv_total);
        submitButton = (TextView) findView(R.id.tv_submit);
        submitButton.setOnClickListener(this);

        // Starts disabled; refreshRecipientView then recomputes the real state from the field
        // contents.
        setSubmitState(false, false);
        refreshRecipientView();
        setConsumeText(0);
        showConsumeTips(view);
    }

    private void showConsumeTips(View view) {
        String tips = getString(costType == 1 ? R.string.ktv_consume_tips_diamond_to_gold : R.string.ktv_consume_tips_box);
        // The tips resource holds HTML markup, rendered here into styled text.
        Spanned spanned = Html.fromHtml(tips);
        TextView tv = (TextView) view.findViewById(R.id.ktv_consume_tips_diamond_to_gold);
        tv.setText(spanned);
    }

    private void refreshRecipientView() {
        // The button for the active target is disabled so it reads as selected. recipientType 3
        // matches neither branch and leaves the buttons and count layout untouched.
        if (recipientType == 1) {
            toSingerButton.setEnabled(true);
            toAllButton.setEnabled(false);
            sendNumLayout.setVisibility(View.VISIBLE);
        } else if (recipientType == 2) {
            toSingerButton.setEnabled(false);
            toAllButton.setEnabled(true);
            // Sending to the singer hides the count field; updateSubmitState and validateSend then
            // ignore its value.
            sendNumLayout.setVisibility(View.GONE);
        }
        setBalanceText(myMoney);
        updateSubmitState();
    }

    @Override
    public void setPresenter(RedEnvelopeContract.RedEnvelopePresenterView presenter) {
        this.presenter = (RedEnvelopePresenter) presenter;
    }

    public void setConsumeText(int costText) {
        if (costType == 1) {
            consumeView.setText(getString(R.string.ktv_consume_format, costText));
        } else {
            consumeView.setText(getString(R.string.ktv_consume_format_gold, costText));
        }

    }

    public void setBalanceText(int myMoney) {
        if (costType == 1) {
            totalView.setText(getString(R.string.ktv_account_balance_format, myMoney));
        } else {
            totalView.setText(getString(R.string.ktv_account_balance_format_gold, myMoney));
        }
    }

    @Override
    public int getRecipientType() {
        return recipientType;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_to_all:
                recipientType = 1;
                refreshRecipientView();
                break;
            case R.id.tv_to_singer:
                recipientType = 2;
                refreshRecipientView();
                break;
            case R.id.tv_submit:
                if (null == presenter) {
                    return;
                }
                // Blank fields parse as 0 and are rejected by validateSend with a specific toast.
                int cost = parseCount(costInput);
                int count = parseCount(countInput);
                if (false == validateSend(cost, count)) {
                    return;
                }
                String meg = messageInput.getText().toString();
                // An empty message falls back to the field's hint text.
                String message = TextUtils.isEmpty(meg) ? messageInput.getHint().toString() : meg;
                UserInfo myInfo = UserInfoManager.getInstance().getMyInfo();
                if (myInfo == null) {
                    return;
                }
                // Sending is refused only when both checks fail: KtvUtils does not grant the uid
                // and the user's own sendPermission flag is false.
                if (!KtvUtils.hasSendPermission(myInfo.getUid())) {
                    if (!myInfo.sendPermission) {
                        ToastUtils2.show(R.string.send_red_envelopes_condition);
                        return;
                    }
                }
                hideKeyboard(getView());
                // (true, false) shows the disabled "sending" label until the presenter calls
                // setSubmitState again.
                setSubmitState(true, false);
                presenter.sendRedEnvelopes(0, cost, count, message);
                break;
        }
    }

    /**
     * 验证发红包
     *
     * @param cost  总钻石/金币值
     * @param count 红包数量
     * @return true 满足条件, false 不满足条件
     */
    private boolean validateSend(int cost, int count) {

        // Checks run in order, and the first failure shows its toast and returns false. In singer
        // mode the count is never checked, but a singer must be present, meaning an id above 0.
        if (recipientType == 2) {
            if (cost == 0) {
                ToastUtils2.show(R.string.ktv_is_not_setting_red_envelopes_gold);
                return false;
            } else if (cost > myMoney) {
                ToastUtils2.show(R.string.lack_of_diamond);
                return false;
            } else if (KtvManager.getInstance().getCurrentSingerId() <= 0) {
                ToastUtils2.show(R.string.current_no_singing);
                return false;
            }
        } else if (recipientType == 1) {
            if (cost == 0) {
                ToastUtils2.show(R.string.ktv_is_not_setting_red_envelopes_gold);
                return false;
            } else if (count == 0) {
                ToastUtils2.show(R.string.ktv_is_not_setting_red_envelopes_num);
                return false;
            } else if (cost < count) {
                ToastUtils2.show(R.string.ktv_setting_red_envelopes_error);
                return false;
            } else if (cost > myMoney) {
                ToastUtils2.show(R.string.lack_of_diamond);
                return false;
            } else if (count > onlinePeopleCount) {
                ToastUtils2.show(R.string.ktv_setting_red_envelopes_num_error);
                return false;
            }
        } else if (recipientType == 3) {
            if (cost == 0) {
                ToastUtils2.show(R.string.ktv_is_not_setting_red_envelopes_gold_box);
                return false;
            } else if (count == 0) {
                ToastUtils2.show(R.string.ktv_is_not_setting_red_envelopes_num_box);
                return false;
            } else if (cost < count) {
                ToastUtils2.show(R.string.ktv_setting_red_envelopes_error_box);
                return false;
            } else if (cost > myMoney) {
                ToastUtils2.show(R.string.lack_of_coin);
                return false;
            } else if (count > onlinePeopleCount) {
                ToastUtils2.show(R.string.ktv_setting_red_envelopes_num_error_box);
                return false;
            }
        }
        // A recipientType outside 1 to 3 passes without any check.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The balance label is rewritten from the stored myMoney on every start.
        if (null != presenter) {
            presenter.subscribe();
        }
        setBalanceText(myMoney);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the subscribe in onStart.
        if (null != presenter) {
            presenter.unsubscribe();
        }
    }

    @Override
    public int getRoomId() {
        return roomId;
    }

    @Override
    public long getCurrentSingerId() {
        // Read from KtvManager on each call, so the presenter sees the singer at the moment it
        // asks.
        return KtvManager.getInstance().getCurrentSingerId();
    }

    private int parseCount(TextView view) {
        // Unparsable text yields the fallback 0.
        return DensityUtils.parseInt(view.getText().toString(), 0);
    }

    private void hideKeyboard(View view) {
        if (null != view) {
            // Both the view and the system service are null-checked, so a missing view just skips
            // hiding.
            final InputMethodManager imm = ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
            if (null != imm) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void setSubmitState(boolean submitting, boolean couldSend) {
        submitButton.setEnabled(couldSend);
        submitButton.setText(R.string.ktv_red_envelopes_send);
        if (submitting && !couldSend) {
            submitButton.setText(R.string.ktv_red_envelopes_sending);
        }
    }

    private void updateSubmitState() {
        int cost = parseCount(costInput);
        int count = parseCount(countInput);
        //如果发送对象为一个，人数为1
        if (recipientType == 2) {
            count = 1;
        }
        if (cost > 0 && count > 0) {
            setSubmitState(false, true);
        } else {
            setSubmitState(false, false);
        }
    }

    @Override
    public void close() {
        dismiss();
    }
}

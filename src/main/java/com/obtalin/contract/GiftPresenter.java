/*
 * Drives the gift giving dialog: start shows the balances, attaches the gift adapter and loads the
 * gift list; a tap on a gift selects it and enables sending; the amount is kept between 1 and 9999
 * by the step buttons and the text watcher. send checks the cost against the right balance and
 * posts the gift; the reply updates the stored balances, broadcasts them and closes the dialog, or
 * re-enables sending on failure. Both tasks share onHttpTaskResponse and are kept so destroy can
 * cancel them.
 */
package com.obtalin.contract;

import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.http.HttpJsonResponse;
import com.obtalin.R;
import com.obtalin.adapter.BaseRecyclerAdapter2;
import com.obtalin.event.ShowEvent;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.UserInfo;
import com.obtalin.model.gson.GiftInfo;
import com.obtalin.url.URLParam;
import com.obtalin.util.BaseViewHolder;
import com.obtalin.util.TipHelper;
import com.task.HttpJsonTask;
import com.task.TaskManager;
import com.utils.GsonTools;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Gift giving: loads the gifts on offer, keeps the chosen gift and amount, and sends it to a song
 * (type 0, paid in gold) or, in a KTV room, to a user (type 1, "roomId,uid", paid in diamonds).
 * After a gift is sent the new balances are broadcast (ShowEvent 2110 "gold,diamond").
 */
public class GiftPresenter implements GiftContract.Presenter, TextWatcher, HttpJsonTask.HttpResponseHandler,
        BaseRecyclerAdapter2.ContentListener {
    private static final int TASK_LIST = 4605;
    private static final int TASK_SEND = 4606;
    private static final int MIN_AMOUNT = 1;
    private static final int MAX_AMOUNT = 9999;
    private GiftContract.GiftView view;
    private final int giftType;
    private final String target;
    private final BaseRecyclerAdapter2<GiftInfo> adapter;
    private final List<HttpJsonTask> tasks = new ArrayList<>();
    /**
     * Index of the chosen gift in the adapter; -1 means none, and send does nothing then.
     */
    private int selected = -1;
    private int amount = MIN_AMOUNT;

    public GiftPresenter(GiftContract.GiftView view, int giftType, String target) {
        this.view = view;
        this.giftType = giftType;
        this.target = target;
        adapter = new BaseRecyclerAdapter2<GiftInfo>() {
            @Override
            public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
                return new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gift, parent, false)) {
                    @Override
                    public void bind(int position) {
                        GiftInfo gift = getItem(position);
                        // Only the chosen row is drawn selected; onItemClick rebinds all rows when
                        // the choice changes.
                        itemView.setSelected(position == selected);
                        Glide.with(itemView.getContext()).load("http://app-host.example/image/tool/" + gift.icon)
                                .placeholder(R.drawable.shape_retangle_img_loading_bg).into((ImageView) findView(R.id.img_gift));
                        ((TextView) findView(R.id.tv_name)).setText(String.valueOf(gift.price));
                        ((TextView) findView(R.id.tv_count)).setText("");
                    }
                };
            }

            @Override
            public void bindItemHolder(RecyclerView.ViewHolder holder, int position) {
                ((BaseViewHolder) holder).bind(position);
            }
        };
        adapter.setContentListener(this);
    }

    @Override
    public void start() {
        UserInfo me = UserInfoManager.getInstance().getMyInfo();
        view.setBalances(me.gold, me.diamond);
        view.setGiftAdapter(adapter);
        showAmount();
        // Sending stays off until a gift is tapped.
        view.setSendEnabled(false);
        request(TASK_LIST, new URLParam("tool._getToolList"));
    }

    private void request(int taskId, URLParam param) {
        HttpJsonTask task = new HttpJsonTask(taskId, param.outputBase64Encode(true, true));
        task.setHandler(this);
        tasks.add(task);
        TaskManager.getInstance().addTask(task);
    }

    private void showAmount() {
        view.setInputLabel(String.valueOf(amount));
        // The less button is off at the minimum of 1.
        view.setLessEnabled(amount > MIN_AMOUNT);
    }

    public void increase() {
        setCustomAmount(amount + 1);
    }

    public void decrease() {
        setCustomAmount(amount - 1);
    }

    public void setCustomAmount(int value) {
        // Clamps to 1..9999; e.g. 0 becomes 1 and 12000 becomes 9999.
        amount = Math.max(MIN_AMOUNT, Math.min(MAX_AMOUNT, value));
        showAmount();
    }

    public int getMinAmount() {
        return MIN_AMOUNT;
    }

    public int getMaxAmount() {
        return MAX_AMOUNT;
    }

    @Override
    public void onItemClick(android.view.View itemView, int position) {
        selected = position;
        adapter.notifyDataSetChanged();
        view.setSendEnabled(true);
    }

    public void send() {
        if (selected < 0) return;
        GiftInfo gift = adapter.getItem(selected);
        UserInfo me = UserInfoManager.getInstance().getMyInfo();
        // Type 1 gifts are checked against the balance the view reports; other gifts against the
        // user's gold.
        long balance = giftType == 1 ? view.getBalance() : me.gold;
        // The cost is computed as a long so a large price times up to 9999 cannot overflow int;
        // e.g. 300000 times 9999 is about three billion.
        if ((long) gift.price * amount > balance) {
            view.showErrorDialog(view.getViewContext().getString(giftType == 1 ? R.string.lack_of_diamond : R.string.lack_of_coin));
            return;
        }
        URLParam param = new URLParam("tool.giveTool");
        param.addParam("toolId", gift.id);
        param.addParam("num", amount);
        if (giftType == 1) {
            // target is taken as "roomId,uid"; the two parts go out as separate parameters.
            String[] room = target.split(",");
            param.addParam("roomId", room[0]);
            param.addParam("uid", room[1]);
        } else {
            param.addParam("songId", target);
        }
        // Disabled while the send runs, so a second tap cannot send the gift twice; a failed reply
        // turns it back on.
        view.setSendEnabled(false);
        request(TASK_SEND, param);
    }

    @Override
    public void onHttpTaskResponse(int taskid, int retCode, JSONObject data) {
        if (view == null) return;
        HttpJsonResponse response = new HttpJsonResponse(data);
        if (taskid == TASK_LIST) {
            JSONObject body = response.optJSONObject("data");
            JSONArray list = body == null ? null : body.optJSONArray("list");
            if (response.isSuccess() && list != null) {
                // The gift list is parsed with Gson and replaces the adapter's data.
                List<GiftInfo> gifts = GsonTools.fromJson(list.toString(), new TypeToken<List<GiftInfo>>() {}.getType());
                adapter.setData(gifts);
            } else {
                TipHelper.showShort(R.string.load_failed);
            }
            return;
        }
        // Shows the server's message when it gives one, else a general failure text.
        if (!response.isSuccess()) {
            TipHelper.showShort(response.message != null ? response.message : view.getViewContext().getString(R.string.send_failed));
            view.setSendEnabled(true);
            return;
        }
        JSONObject body = response.optJSONObject("data");
        if (body != null) {
            UserInfo me = UserInfoManager.getInstance().getMyInfo();
            // Balances missing from the reply keep their old values.
            me.gold = body.optInt("gold", me.gold);
            me.diamond = body.optInt("diamond", me.diamond);
            EventBus.getDefault().post(new ShowEvent(2110, me.gold + "," + me.diamond));
        }
        TipHelper.showShort(R.string.gift_send_success);
        // The dialog closes only after a successful send; failures leave it open.
        view.closeDialog();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString().trim();
        // Text longer than four digits or above 9999, e.g. 12000, is rewritten to 9999; an empty
        // field is left as it is.
        if (text.length() > 0 && (text.length() > 4 || Integer.parseInt(text) > MAX_AMOUNT)) {
            view.setInputText(String.valueOf(MAX_AMOUNT));
        }
    }

    @Override
    public void destroy() {
        // Cancels the list and send tasks still held; with view null, later replies are ignored.
        for (HttpJsonTask task : tasks) task.cancelTask();
        tasks.clear();
        view = null;
    }
}

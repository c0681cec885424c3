/*
 * The dialog supplies the room, the recipient type and the current singer, and sendRedEnvelopes
 * turns them and the amounts into one room.sendRedEnvelopes request. The presenter handles that
 * reply itself. The subscribed flag, set by subscribe and cleared by unsubscribe, decides whether
 * a reply may touch the dialog, and unsubscribe also cancels the pending request. On failure the
 * dialog is unlocked for another try; on success it is closed.
 */
package com.obtalin.contract;

import com.http.HttpJsonResponse;
import com.obtalin.R;
import com.obtalin.event.ShowEvent;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.UserInfo;
import com.obtalin.url.URLParam;
import com.obtalin.util.TipHelper;
import com.task.HttpJsonTask;
import com.task.TaskManager;

import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * Sends a red envelope into a KTV room: an amount of diamonds (cost type 1) or gold (box) shared
 * among a number of people, or given to the current singer. Replies reach the dialog only while it
 * is subscribed. After sending, the new balances are broadcast (ShowEvent 2110 "gold,diamond").
 */
public class RedEnvelopePresenter implements RedEnvelopeContract.RedEnvelopePresenterView, HttpJsonTask.HttpResponseHandler {
    private final RedEnvelopeContract.RedEnvelopeView view;
    private final int costType;
    /**
     * Starts false, so every reply is dropped until subscribe has been called; subscribe before
     * sending.
     */
    private boolean subscribed;
    private HttpJsonTask task;

    public RedEnvelopePresenter(RedEnvelopeContract.RedEnvelopeView view, int costType) {
        this.view = view;
        this.costType = costType;
    }

    @Override
    public void subscribe() {
        subscribed = true;
    }

    @Override
    public void unsubscribe() {
        subscribed = false;
        if (task != null) task.cancelTask();
        task = null;
    }

    @Override
    public void sendRedEnvelopes(int delay, int cost, int count, String message) {
        // Read once, then used for the type parameter, for adding the singer and for choosing the
        // count.
        int recipientType = view.getRecipientType();
        URLParam param = new URLParam("room.sendRedEnvelopes");
        param.addParam("roomId", view.getRoomId());
        param.addParam("costType", costType);
        param.addParam("type", recipientType);
        if (recipientType == 2) {
            param.addParam("singerId", view.getCurrentSingerId());
        }
        param.addParam("delay", delay);
        param.addParam("money", cost);
        // A singer envelope always goes to one person whatever count the dialog gave, e.g. type 2
        // with count 10 sends num 1.
        param.addParam("num", recipientType == 2 ? 1 : count);
        param.addParam("mess", message);
        task = new HttpJsonTask(4607, param.outputBase64Encode(true, true));
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    @Override
    public void onHttpTaskResponse(int taskid, int retCode, JSONObject data) {
        // Cleared before the subscribed check, so a reply that arrives after unsubscribe still
        // frees the field.
        task = null;
        if (!subscribed) return;
        HttpJsonResponse response = new HttpJsonResponse(data);
        if (!response.isSuccess()) {
            if (response.message != null) {
                TipHelper.showShort(response.message);
            } else {
                TipHelper.showShort(R.string.send_failed);
            }
            // Not submitting and allowed to send, so the user can try again.
            view.setSubmitState(false, true);
            return;
        }
        JSONObject body = response.optJSONObject("data");
        if (body != null) {
            UserInfo me = UserInfoManager.getInstance().getMyInfo();
            // A missing key keeps the current balance, e.g. a reply holding only gold leaves
            // diamond unchanged.
            me.gold = body.optInt("gold", me.gold);
            me.diamond = body.optInt("diamond", me.diamond);
            EventBus.getDefault().post(new ShowEvent(2110, me.gold + "," + me.diamond));
        }
        // Closes on any success, whether or not the reply carried new balances.
        view.close();
    }
}

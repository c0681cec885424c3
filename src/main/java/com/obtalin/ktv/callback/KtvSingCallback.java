package com.obtalin.ktv.callback;

import com.obtalin.ktv.KtvManager2;
import com.obtalin.ktv.contract.KtvQueueContract;

/**
 * Acts on a KTV room's sing queue for the queue list: opening and closing the queue (room
 * message 29, "1" or "0") and taking a user's song off it (room message 28, the uid). The list is
 * told once the request has gone out.
 */
public class KtvSingCallback implements KtvQueueContract.Presenter {
    private static final int MSG_QUEUE_REMOVE = 28;
    private static final int MSG_QUEUE_SWITCH = 29;
    private final KtvQueueContract.QueueView view;

    public KtvSingCallback(KtvQueueContract.QueueView view) {
        this.view = view;
    }

    @Override
    public void openQueue() {
        send(MSG_QUEUE_SWITCH, "1");
    }

    @Override
    public void closeQueue() {
        send(MSG_QUEUE_SWITCH, "0");
    }

    @Override
    public void removeSong(int uid) {
        send(MSG_QUEUE_REMOVE, String.valueOf(uid));
    }

    private void send(int type, String content) {
        KtvManager2.getInstance().sendMessage(type, System.currentTimeMillis(), content);
        view.onQueueUpdated(0);
    }
}

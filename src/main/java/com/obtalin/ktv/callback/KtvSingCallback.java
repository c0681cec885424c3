package com.obtalin.ktv.callback;

import com.obtalin.ktv.KtvManager2;
import com.obtalin.ktv.contract.KtvQueueContract;

/**
 * Acts on a KTV room's sing queue for the queue list: opening and closing the queue and taking a
 * user's song off it. The list is told once the request has gone to the room.
 */
public class KtvSingCallback implements KtvQueueContract.Presenter {
    private final KtvQueueContract.QueueView view;

    public KtvSingCallback(KtvQueueContract.QueueView view) {
        this.view = view;
    }

    @Override
    public void openQueue() {
        KtvManager2.getInstance().setQueueOpen(true);
        view.onQueueUpdated(0);
    }

    @Override
    public void closeQueue() {
        KtvManager2.getInstance().setQueueOpen(false);
        view.onQueueUpdated(0);
    }

    @Override
    public void removeSong(int uid) {
        KtvManager2.getInstance().removeSong(uid);
        view.onQueueUpdated(0);
    }
}

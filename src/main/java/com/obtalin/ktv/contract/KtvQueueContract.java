package com.obtalin.ktv.contract;

/**
 * The contract between a KTV room's sing queue list and what acts on the queue.
 */
public class KtvQueueContract {
    public interface Presenter {
        void openQueue();

        void closeQueue();

        void removeSong(int uid);
    }

    public interface QueueView {
        void setPresenter(Presenter presenter);

        void onQueueUpdated(int rcResult);
    }
}

package com.obtalin.contract;

/**
 * The red envelope dialog of a KTV room and its presenter.
 */
public class RedEnvelopeContract {
    public interface RedEnvelopeView {
        void setPresenter(RedEnvelopePresenterView presenter);

        /** 1 everyone in the room, 2 the current singer, 3 a gold box. */
        int getRecipientType();

        int getRoomId();

        long getCurrentSingerId();

        void setSubmitState(boolean submitting, boolean couldSend);

        void close();
    }

    public interface RedEnvelopePresenterView {
        void subscribe();

        void unsubscribe();

        void sendRedEnvelopes(int delay, int cost, int count, String message);
    }
}

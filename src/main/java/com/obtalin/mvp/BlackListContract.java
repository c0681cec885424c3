package com.obtalin.mvp;

/**
 * The presenter side shared by the room user screens (user card, black list).
 */
public class BlackListContract {
    public interface Presenter {
        void start();

        void stop();
    }
}

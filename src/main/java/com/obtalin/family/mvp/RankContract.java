package com.obtalin.family.mvp;

/**
 * A rank list view and the presenter that loads it.
 */
public class RankContract {
    public interface View {
        void setPresenter(Presenter presenter);
    }

    public interface Presenter {
        void start();
    }
}

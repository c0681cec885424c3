package com.obtalin.contract;

/**
 * The discover screen as its presenter sees it.
 */
public class DiscoverContract {
    public interface DiscoverView {
        void setPresenter(DiscoverPresenter presenter);
    }
}

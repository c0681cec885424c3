package com.obtalin.singer;

import com.obtalin.singer.model.SingerItem;

import java.util.List;

/** The singer index screen: tabs 0 hot, 1 male, 2 female, 3 orchestra. */
public class SingerCategoryContract {
    public interface View2 {
        void setPresenter(Presenter presenter);

        void showSingers(int tab, List<SingerItem> singers);

        void showLoadError(int tab, String errorTip, int retCode);

        void showArtistNotFound();
    }

    public interface Presenter {
        /** Loads the singers of a tab, or (a singer tag's id) opens that singer. */
        void loadSingers(int tabOrSingerId);

        List<SingerItem> getSingers(int tab);

        void search(String keyword, int tab);
    }
}

package com.obtalin.family.utils;

import com.obtalin.AppApplication;
import com.utils.Utils;

/**
 * Finds the badge drawable of a wealth level, a popularity level or title, or a brand (rank
 * title) by its name, as the singer level badges are found: wealth_level3, popularity_level3,
 * popularity_title3, rank_brand3. 0 when the app holds no such drawable.
 */
public class RankIconHelper {
    private static RankIconHelper instance;

    public static synchronized RankIconHelper getInstance() {
        if (instance == null) {
            instance = new RankIconHelper();
        }
        return instance;
    }

    public int getWealthLevelIcon(int level) {
        return find("wealth_level", level);
    }

    public int getPopularityLevelIcon(int level) {
        return find("popularity_level", level);
    }

    public int getPopularityTitleIcon(int level) {
        return find("popularity_title", level);
    }

    public int getRankIcon(int brandId) {
        return find("rank_brand", brandId);
    }

    private int find(String kind, int number) {
        return Utils.getResId(AppApplication.getContext(), kind + number, "drawable");
    }
}

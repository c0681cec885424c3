package com.obtalin.family.model;

/**
 * One row of a rank list (wealth, popularity): who, their level and title, and the ranked value.
 */
public interface RankItem {
    int getUid();

    String getNick();

    int getLevel();

    int getValue();

    String getTitle();

    String getRankDisplay();
}

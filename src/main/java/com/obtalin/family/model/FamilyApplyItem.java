package com.obtalin.family.model;

/**
 * One request to join a family, as the apply list shows it.
 */
public interface FamilyApplyItem {
    int getApplyId();

    int getUid();

    String getNick();

    String getDescription();
}

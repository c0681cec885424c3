package com.obtalin.family.utils;

/**
 * A request host that can tell whether it is still on screen, so a late reply is dropped.
 */
public interface FamilyLifecycleCheck {
    boolean isDialogActive();
}

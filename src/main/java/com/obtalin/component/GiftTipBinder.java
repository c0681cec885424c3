package com.obtalin.component;

import com.obtalin.ktv.beans.gson.KtvGiftInfo;

/**
 * One row of the gift tip area: shows a gift, hides it again, and tells which gift it holds.
 */
public interface GiftTipBinder {
    void bind(KtvGiftInfo giftInfo);

    void reset();

    KtvGiftInfo getBindData();
}

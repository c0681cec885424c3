package com.obtalin.billingUtil;

import com.obtalin.model.RechargeInfo;

/**
 * A recharge product: what the server sells (coins for an amount of a currency) and the price the
 * app store shows for it.
 */
public class RechargeProduct {
    public RechargeInfo info;
    public String price;

    public RechargeProduct(RechargeInfo info, String price) {
        this.info = info;
        this.price = price;
    }
}

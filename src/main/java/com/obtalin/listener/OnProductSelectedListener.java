package com.obtalin.listener;

import com.obtalin.billingUtil.RechargeProduct;

/**
 * Told which recharge product the user picked.
 */
public interface OnProductSelectedListener {
    void onProductSelected(RechargeProduct product);
}

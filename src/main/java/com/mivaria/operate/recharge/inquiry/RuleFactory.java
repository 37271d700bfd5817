/*
 * Chooses the verdict for an inquiry that runs out of rounds, based on the pay channel code.
 */
package com.mivaria.operate.recharge.inquiry;

import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

/**
 * Alipay (77, 71) answers at once, so an order still unpaid failed; other channels stay processing.
 */
public class RuleFactory {

    public static Rule create(String channel) {
        // "77" or "71" gives failed (3, false); any other code, including null, falls through to
        // processing.
        if ("77".equals(channel) || "71".equals(channel)) {
            return new Rule() {
                @Override
                public AlResult<Void> evaluate() {
                    return new AlResult<>(3, false, Res.string("thee_ope_pay_status_failed"));
                }
            };
        }
        return new Rule() {
            @Override
            public AlResult<Void> evaluate() {
                // Returns the shared constant, so every such verdict is the same instance.
                return NO_RESULT;
            }
        };
    }
}

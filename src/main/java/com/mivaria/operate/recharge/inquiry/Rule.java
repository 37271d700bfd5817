package com.mivaria.operate.recharge.inquiry;

import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

/**
 * A channel's verdict when the inquiry's rounds end without a final answer.
 */
public abstract class Rule {

    public static final AlResult<Void> SUCCESS = new AlResult<>(0, true, Res.string("thee_ope_pay_status_success_subject"));
    public static final AlResult<Void> NO_RESULT = new AlResult<>(2, true, Res.string("thee_ope_pay_status_processing_details"));

    public abstract AlResult<Void> evaluate();
}

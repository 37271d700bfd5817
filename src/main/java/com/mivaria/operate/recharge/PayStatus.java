/*
 * A mutable record of a payment's state: a code plus message, details and tips text, where details
 * and tips are resolved from resource ids when set. Setters return this so they can be chained, as
 * ApiRecharge does with setCode and setMessage.
 */
package com.mivaria.operate.recharge;

import com.mivaria.operate.support.Res;

/**
 * Where a payment stands: 0 paid, 1 cancelled, 2 processing, 3 failed, 5 refused before paying,
 * with its message, details and tips.
 */
public class PayStatus {

    private int code;
    /**
     * The text fields start empty rather than null.
     */
    private String message = "";
    private String details = "";
    private String tips = "";
    private int tipsType;

    /**
     * ApiRecharge uses -1 for "no result yet".
     */
    public PayStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public PayStatus setCode(int code) {
        this.code = code;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public PayStatus setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getDetails() {
        return details;
    }

    public PayStatus setDetails(int detailsRes) {
        // Stores the resolved text, not the resource id.
        this.details = Res.getString(detailsRes);
        return this;
    }

    public String getTips() {
        return tips;
    }

    public PayStatus setTips(int tipsRes, int tipsType) {
        this.tips = Res.getString(tipsRes);
        this.tipsType = tipsType;
        return this;
    }

    @Override
    public String toString() {
        return "PayStatus{code=" + code + ", message='" + message + "', details='" + details + "', tips='" + tips + "'(" + tipsType + ")}";
    }
}

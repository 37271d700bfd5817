/*
 * Maps an Alipay result string to a result carrying a PayStatus. The regex picks out the braced
 * values of resultStatus and memo wherever they appear. A missing or unknown status falls to the
 * failed branch. A non-empty memo replaces the status's default text as the message.
 */
package com.mivaria.operate.recharge.channel;

import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads Alipay's result text ("resultStatus={9000};memo={...};result={...}"): 9000 paid (0),
 * 8000 and 6004 processing (2), 6001 cancelled by the user (1), anything else failed (3).
 */
public class AliResultParser {

    /**
     * Braced values cannot contain '}', so a memo with one inside is cut short at it.
     */
    private static final Pattern FIELD = Pattern.compile("(resultStatus|memo)=\\{([^}]*)\\}");

    public static AlResult<PayStatus> parse(String result) {
        String status = "";
        String memo = "";
        // A null result is read as empty, which ends in the failed branch.
        Matcher matcher = FIELD.matcher(result == null ? "" : result);
        // If a field appears more than once, the last occurrence wins.
        while (matcher.find()) {
            if ("resultStatus".equals(matcher.group(1))) {
                status = matcher.group(2);
            } else {
                memo = matcher.group(2);
            }
        }
        int code;
        int messageRes;
        switch (status) {
            case "9000":
                code = 0;
                messageRes = Res.string("thee_ope_pay_status_success_subject");
                break;
            case "8000":
            case "6004":
                code = 2;
                messageRes = Res.string("thee_ope_pay_status_processing_details");
                break;
            case "6001":
                code = 1;
                messageRes = Res.string("thee_ope_pay_status_cancelled");
                break;
            default:
                code = 3;
                messageRes = Res.string("thee_ope_pay_status_failed");
        }
        String message = memo.isEmpty() ? Res.getString(messageRes) : memo;
        // Processing counts as success here; for example, 8000 gives code 2 with success true.
        // Only code 2, not the success flag, separates it from paid.
        return new AlResult<>(code, code == 0 || code == 2, message, new PayStatus(code).setMessage(message));
    }
}

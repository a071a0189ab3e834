/*
 * Stand-in for the CCB pay SDK (com.ccb.ccbnetpay), a billing service that can't be had: the
 * pay result, on the main looper.
 */
package com.ccb.ccbnetpay.message;

import java.util.Map;

public interface CcbPayResultListener {
    void onSuccess(Map<String, String> result);

    void onFailed(String reason);
}

/*
 * Stand-in for the CCB pay SDK (com.ccb.ccbnetpay), a billing service that can't be had. No
 * payment is made: every order answers unpaid (N), unless a test's own call to answerPaid made
 * it answer paid (Y). Empty params fail.
 */
package com.ccb.ccbnetpay.platform;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ccb.ccbnetpay.message.CcbPayResultListener;

import java.util.HashMap;
import java.util.Map;

public abstract class Platform {

    public enum PayStyle {
        APP_OR_H5_PAY
    }

    private static boolean sPaid = false;

    protected final Activity mActivity;
    private final CcbPayResultListener mListener;
    private final String mParams;

    protected Platform(Builder builder) {
        mActivity = builder.activity;
        mListener = builder.listener;
        mParams = builder.params;
    }

    /**
     * For tests only: whether later orders answer paid.
     */
    public static void answerPaid(boolean paid) {
        sPaid = paid;
    }

    public void pay() {
        new Handler(Looper.getMainLooper()).post(() -> {
            String refusal = mParams == null || mParams.isEmpty() ? "支付参数为空" : refusal();
            if (refusal != null) {
                mListener.onFailed(refusal);
            } else {
                Map<String, String> result = new HashMap<>();
                putResult(result, sPaid ? "Y" : "N");
                mListener.onSuccess(result);
            }
        });
    }

    /**
     * Why this channel can't pay, or null.
     */
    protected String refusal() {
        return null;
    }

    protected void putResult(Map<String, String> result, String paid) {
        result.put("SUCCESS", paid);
    }

    public abstract static class Builder {
        private Activity activity;
        private CcbPayResultListener listener;
        private String params;

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setListener(CcbPayResultListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setParams(String params) {
            this.params = params;
            return this;
        }

        /**
         * The stand-in pays no way at all, so the style changes nothing.
         */
        public Builder setPayStyle(PayStyle payStyle) {
            return this;
        }

        public abstract Platform build();
    }
}

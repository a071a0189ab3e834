/*
 * Stand-in for the CCB pay SDK (com.ccb.ccbnetpay): the CCB (long pay) channel; see Platform.
 */
package com.ccb.ccbnetpay.platform;

public class CcbPayPlatform extends Platform {

    private CcbPayPlatform(Builder builder) {
        super(builder);
    }

    public static class Builder extends Platform.Builder {
        @Override
        public Platform build() {
            return new CcbPayPlatform(this);
        }
    }
}

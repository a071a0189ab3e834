/*
 * Stand-in for the CCB pay SDK (com.ccb.ccbnetpay): the UnionPay channel; see Platform.
 */
package com.ccb.ccbnetpay.platform;

public class CcbPayUnionPlatform extends Platform {

    private CcbPayUnionPlatform(Builder builder) {
        super(builder);
    }

    public static class Builder extends Platform.Builder {
        @Override
        public Platform build() {
            return new CcbPayUnionPlatform(this);
        }
    }
}

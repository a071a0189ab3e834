/*
 * Stand-in for the CCB pay SDK (com.ccb.ccbnetpay): the WeChat channel, which needs
 * CCBWXPayAPI initialised in this app and answers STATUS and ERRMSG; see Platform.
 */
package com.ccb.ccbnetpay.platform;

import java.util.Map;

public class CcbPayWechatPlatform extends Platform {

    private CcbPayWechatPlatform(Builder builder) {
        super(builder);
    }

    @Override
    protected String refusal() {
        return CCBWXPayAPI.getInstance().isInitialized(mActivity) ? null : "微信支付未初始化";
    }

    @Override
    protected void putResult(Map<String, String> result, String paid) {
        result.put("STATUS", paid);
        if (!"Y".equals(paid)) {
            result.put("ERRMSG", "用户未支付");
        }
    }

    public static class Builder extends Platform.Builder {
        @Override
        public Platform build() {
            return new CcbPayWechatPlatform(this);
        }
    }
}

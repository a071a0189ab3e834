/*
 * Calls the XhwlPay methods through the runtime host and asserts success, result and desString.
 * Platform.answerPaid switches whether the payment platform reports a payment, and the @After
 * method turns it back off so each test starts unpaid. Options that cannot be parsed get an error
 * text of each method's own, and Alipay answers by starting a view intent instead of waiting for a
 * result.
 */
package com.obdafen.plugin_pay;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.ccb.ccbnetpay.platform.Platform;
import com.jalronix.universal.owner.AppTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.UniHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class XhwlPayTest extends AppTestBase {
    /**
     * The order value keeps its surrounding double quotes inside the JSON string, and the pay
     * methods accept it in that form.
     */
    private static final String ORDER = "{order:'\"MERCHANTID=105000000000001&ORDERID=2026121700001&PAYMENT=0.01\"', type:'1'}";
    private UniHost host;

    @Before
    public void runtimeScreen() throws Exception {
        host = runtime();
    }

    @After
    public void unpaidAgain() {
        // answerPaid is static, so without this reset a paid answer would carry into the tests
        // that follow.
        Platform.answerPaid(false);
    }

    private JSONObject pay(String method, String options) throws Exception {
        return host.call("XhwlPay", method, json(options));
    }

    @Test
    public void longPayAnswersUnpaidThenPaidOrItsOwnErrorText() throws Exception {
        // Unpaid gives success 0 with an empty desString; options without an order give this
        // method's parse error text.
        assertEquals(json("{success:0, result:'', desString:''}"), pay("initiateLPay", ORDER));
        Platform.answerPaid(true);
        assertEquals(json("{success:1, result:'Y', desString:''}"), pay("initiateLPay", ORDER));
        assertEquals(json("{success:0, result:'', desString:'建行龙支付参数解析异常'}"), pay("initiateLPay", "{type:'1'}"));
    }

    @Test
    public void unionPayAnswersUnpaidThenPaidOrItsOwnErrorText() throws Exception {
        assertEquals(json("{success:0, result:'', desString:''}"), pay("initiateUPay", ORDER));
        Platform.answerPaid(true);
        assertEquals(json("{success:1, result:'Y', desString:''}"), pay("initiateUPay", ORDER));
        assertEquals(json("{success:0, result:'', desString:'建行银联支付参数解析异常'}"), pay("initiateUPay", "{}"));
    }

    @Test
    public void weChatPayReadsStatusAndErrMsg() throws Exception {
        // Unlike long pay and UnionPay, an unpaid WeChat answer carries a text in desString.
        assertEquals(json("{success:0, result:'', desString:'用户未支付'}"), pay("initiateCCbWxPay", ORDER));
        Platform.answerPaid(true);
        assertEquals(json("{success:1, result:'Y', desString:''}"), pay("initiateCCbWxPay", ORDER));
        assertEquals(json("{success:0, result:'', desString:'建行微信支付参数解析异常'}"), pay("initiateCCbWxPay", "{}"));
    }

    @Test
    public void aPayFailureAnswersItsReason() throws Exception {
        // An order that is only two quote marks gets its own empty-parameters text, not the parse
        // error.
        assertEquals(json("{success:0, result:'', desString:'支付参数为空'}"), pay("initiateLPay", "{order:'\"\"'}"));
    }

    @Test
    public void alipayStartsABrowsableIntentForAlipaysUrlsOnly() throws Exception {
        String url = "alipays://platformapi/startapp?appId=20000067&url=https%3A%2F%2Fpay.example%2F1";
        // Success comes at once with an empty result, because Alipay only hands the URL to another
        // app.
        assertEquals(json("{success:1, result:'', desString:''}"), pay("initiateApay", "{order:'\"" + url + "\"'}"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(intent.getComponent());

        // A URL without the alipays scheme is answered with the parse error, and no intent is
        // started.
        assertEquals(json("{success:0, result:'', desString:'建行支付宝参数解析异常'}"), pay("initiateApay", "{order:'https://pay.example/1'}"));
        // With activity checking on, nothing resolves the intent, so the start throws; the answer
        // keeps the exception text after a fixed prefix, and this unquoted order is accepted too.
        shadowOf(app).checkActivities(true); // no Alipay on the phone
        JSONObject notHandled = pay("initiateApay", "{order:'" + url + "'}");
        assertEquals(0, notHandled.getIntValue("success"));
        assertTrue(notHandled.getString("desString").startsWith("支付宝无法跳转:android.content.ActivityNotFoundException"));
    }
}

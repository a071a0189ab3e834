/*
 * configSDK sets userId on the live module object, and the two token calls then answer success 1
 * with that userId and a token that differs on each call. Without configSDK, both calls answer
 * only success 0.
 */
package com.obdafen.tyylogin;

import com.alibaba.fastjson.JSONObject;
import com.jalronix.universal.owner.AppTestBase;

import org.junit.Before;
import org.junit.Test;

import standin.UniHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

public class TyyLoginTest extends AppTestBase {
    private UniHost host;

    @Before
    public void runtimeScreen() throws Exception {
        host = runtime();
    }

    @Test
    public void preLoginAfterConfigAnswersTheTokenAndTheUserIdFromInit() throws Exception {
        host.call("TyyLoginModule", "configSDK", null);
        // host.module gives the module instance, so the test can read its userId field directly
        // from the same package.
        String userId = ((TyyLoginModule) host.module("TyyLoginModule")).userId;
        assertFalse(userId.isEmpty());

        JSONObject login = host.call("TyyLoginModule", "preLoginModule", null);
        assertEquals(1, login.getIntValue("success"));
        assertEquals(userId, login.getString("userId"));
        assertFalse(login.getString("token").isEmpty());

        JSONObject again = host.call("TyyLoginModule", "getTokenModule", null);
        assertEquals(userId, again.getString("userId"));
        // A second call gives the same userId but a new token.
        assertNotEquals(login.getString("token"), again.getString("token"));
        // closeAuthPage answers nothing back to the host.
        assertNull(host.call("TyyLoginModule", "closeAuthPage", null));
    }

    @Test
    public void aNonZeroResultCodeAnswersFailure() throws Exception {
        // Without configSDK in this test, the answer has no userId or token keys at all.
        assertEquals(json("{success:0}"), host.call("TyyLoginModule", "preLoginModule", null));
        assertEquals(json("{success:0}"), host.call("TyyLoginModule", "getTokenModule", null));
    }
}

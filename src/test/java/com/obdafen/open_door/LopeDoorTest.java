/*
 * Exercises the LopeDeviceModule bridge calls through the runtime host, with configSDK already run
 * in setup. A scan matches the door_info list against the sample doors in range and answers a
 * sucess flag, a desString and a devices array. One of those device entries can then be passed
 * back unchanged as bleBean to openDoorWithInfo. Each test asserts the exact JSON that host.call
 * returns.
 */
package com.obdafen.open_door;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalronix.universal.owner.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import standin.UniHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LopeDoorTest extends AppTestBase {
    /**
     * The MAC is lower case, yet the first test's scan still answers this door as door_id 21.
     */
    private static final String IN_RANGE = "{equipment_mac:'e8:31:cd:42:07:9a', secret_key:'7C1B51CB67D8FB18', door_id:21}";
    /**
     * The scan does not find this door, so it is left out of devices, and opening it is refused
     * with desString '4'.
     */
    private static final String AWAY = "{equipment_mac:'E8:31:CD:42:07:00', secret_key:'0000000000000000', door_id:22}";
    private UniHost host;

    @Before
    public void configured() throws Exception {
        host = runtime();
        host.call("LopeDeviceModule", "configSDK", null);
    }

    /**
     * The options are built by concatenation, so doorInfo must start with a comma or be empty; for
     * example ", door_info:[]" gives {scanTime:'1500', door_info:[]}, and "" gives scanTime alone.
     */
    private JSONObject scan(String doorInfo) throws Exception {
        return host.call("LopeDeviceModule", "scanBluetoothDeviceCallBack", json("{scanTime:'1500'" + doorInfo + "}"));
    }

    @Test
    public void scanFindsThePermittedLockAndOpensIt() throws Exception {
        // configSDK in setup must already have logged its init success under the module's log tag
        // before any scan is made.
        assertTrue(ShadowLog.getLogsForTag("LopeDeviceModule").stream().anyMatch(log -> log.msg.equals("智锁（诺普顿）:onInitSuccess")));
        JSONObject scan = scan(", door_info:[" + IN_RANGE + "," + AWAY + "]");
        assertEquals(1, scan.getIntValue("sucess"));
        assertEquals("", scan.getString("desString"));
        JSONArray devices = scan.getJSONArray("devices");
        assertEquals(1, devices.size());
        assertEquals(21, devices.getJSONObject(0).getIntValue("door_id"));
        // The scan adds equipment_ver to each found entry, and the next call passes that entry on
        // as bleBean exactly as answered.
        assertEquals("3", devices.getJSONObject(0).getString("equipment_ver"));

        JSONObject open = host.call("LopeDeviceModule", "openDoorWithInfo", new JSONObject().fluentPut("bleBean", devices.get(0)));
        assertEquals(json("{sucess:1, desString:'门已开启'}"), open);
    }

    @Test
    public void aWrongKeyOrALockOutOfRangeIsRefused() throws Exception {
        // No scan is made here, so the bean is built by hand with the equipment_ver a scan would
        // add; changing only the key's last digit is refused with '2'.
        JSONObject bean = json(IN_RANGE).fluentPut("secret_key", "7C35FB4049031976").fluentPut("equipment_ver", "3");
        assertEquals(json("{sucess:0, desString:'2'}"), host.call("LopeDeviceModule", "openDoorWithInfo", new JSONObject().fluentPut("bleBean", bean)));
        bean = json(AWAY).fluentPut("equipment_ver", "3");
        assertEquals(json("{sucess:0, desString:'4'}"), host.call("LopeDeviceModule", "openDoorWithInfo", new JSONObject().fluentPut("bleBean", bean)));
        assertEquals(json("{sucess:0, desString:'4'}"), host.call("LopeDeviceModule", "openDoorWithInfo", new JSONObject())); // no bleBean
    }

    @Test
    public void nothingInRangeFailsTheScanWithItsCode() throws Exception {
        // With an empty door set nothing advertises, and the scan fails; its desString is the
        // number 3, not a string, which the JSON equality tells apart.
        doors = standin.Doors.install(new JSONObject());
        assertEquals(json("{sucess:0, desString:3}"), scan(", door_info:[" + IN_RANGE + "]"));
    }

    @Test
    public void aMacListedTwiceAnswersTwiceAndNoDoorInfoAnswersNoDevice() throws Exception {
        // Duplicate entries are not merged, so each copy gets a device; an empty or absent
        // door_info is still a success with an empty devices array.
        assertEquals(2, scan(", door_info:[" + IN_RANGE + "," + IN_RANGE + "]").getJSONArray("devices").size());
        assertEquals(json("{sucess:1, devices:[], desString:''}"), scan(", door_info:[]"));
        assertEquals(json("{sucess:1, devices:[], desString:''}"), scan(""));
    }
}

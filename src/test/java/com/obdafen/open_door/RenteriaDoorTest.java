/*
 * Drives MSscanDeviceModule through the runtime host against the sample doors, with configSDK run
 * in setup. A 2000 ms scan is matched against three door_info entries. Its device entries are then
 * opened with openDoorWithInfo, which also takes a certification string and a 5000 ms timeout. The
 * tests cover matching by MAC or by key id, the adapter and permission error codes, a key
 * mismatch, a timeout, an unknown model and a reconnect after a dropped link. Every answer carries
 * sucess and desString.
 */
package com.obdafen.open_door;

import android.bluetooth.BluetoothAdapter;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalronix.universal.owner.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import standin.UniHost;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class RenteriaDoorTest extends AppTestBase {
    /**
     * Doors 11 and 13 are listed by MAC and door 12 by a 16-character key id; the scan answers 11
     * and 12, while 13 is never found.
     */
    private static final String DOOR_INFO = "door_info:["
            + "{door_id:11, equipment_mac:'C4:7F:51:00:10:05', secret_key:'8F4896DC872D4C3B'},"
            + "{door_id:12, equipment_mac:'5B2E9F13C07A64D8', secret_key:'D43B25F7259E1B04'},"
            + "{door_id:13, equipment_mac:'C4:7F:51:00:30:06', secret_key:'1122334455667788'}]";
    private UniHost host;

    @Before
    public void configured() throws Exception {
        host = runtime();
        host.call("MSscanDeviceModule", "configSDK", null);
    }

    private JSONObject scan() throws Exception {
        return host.call("MSscanDeviceModule", "scanBluetoothDeviceCallBack", json("{scanTime:'2000'," + DOOR_INFO + "}"));
    }

    /**
     * Looks entries up by door_id because the tests do not rely on the order of devices; a missing
     * door fails with the whole scan answer in the message.
     */
    private JSONObject device(JSONObject scan, int doorId) {
        JSONArray devices = scan.getJSONArray("devices");
        for (int i = 0; i < devices.size(); i++) {
            if (devices.getJSONObject(i).getIntValue("door_id") == doorId) {
                return devices.getJSONObject(i);
            }
        }
        throw new AssertionError("door " + doorId + " not found in " + scan);
    }

    /**
     * openDoorTimeoutNew is passed as the string "5000", which is the wait that the timeout test
     * measures; open(null) sends a null bleBean.
     */
    private JSONObject open(JSONObject bleBean) throws Exception {
        return host.call("MSscanDeviceModule", "openDoorWithInfo", new JSONObject().fluentPut("bleBean", bleBean)
                .fluentPut("doors_certification_info_by_service", "0A1B2C3D4E5F60718293").fluentPut("openDoorTimeoutNew", "5000"));
    }

    @Test
    public void scanAnswersEachPermittedDoorInRangeOnceWithItsBleDevice() throws Exception {
        JSONObject scan = scan();
        assertEquals(1, scan.getIntValue("sucess"));
        assertEquals(2, scan.getJSONArray("devices").size()); // each advertised some 20 times
        JSONObject ee05 = device(scan, 11).getJSONObject("bleDevice");
        assertEquals("C4:7F:51:00:10:05", ee05.getString("address"));
        assertEquals("EE05", ee05.getString("model"));
        assertEquals("1.2.0.5", ee05.getString("version"));
        // model, version and communitySign come from the parsed advertisement, and equipment_ver
        // repeats the bleDevice version.
        assertEquals("3A1F0C5D7E9B2468ACE0", ee05.getString("communitySign"));
        assertEquals("1.2.0.5", device(scan, 11).getString("equipment_ver"));
        JSONObject ee04 = device(scan, 12).getJSONObject("bleDevice");
        assertEquals("EE04", ee04.getString("model"));
        // Door 12 was listed by 5B2E9F13C07A64D8, which matches the first sixteen characters of
        // this keyId.
        assertEquals("5B2E9F13C07A64D8E1F2A3B4", ee04.getString("keyId"));
        assertEquals("2.0.1.3", ee04.getString("version"));
        assertEquals("小区南大门", device(scan, 12).getString("door_name"));
    }

    @Test
    public void scanErrorsAnswerTheirCodes() throws Exception {
        // The adapter stays off for both calls, so 10031 shows that the permission check runs
        // before the adapter check; 9001 appears only while the permissions are granted.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(json("{sucess:0, desString:9001}"), scan());
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(json("{sucess:0, desString:10031}"), scan());
    }

    @Test
    public void smartLockOpensWithItsKeyAndNotWithAnother() throws Exception {
        JSONObject ee05 = device(scan(), 11);
        assertEquals(json("{sucess:1, desString:''}"), open(ee05));
        // fluentPut changes the scanned entry in place, so the second open sends the same device
        // with a key that differs only in its last digit.
        assertEquals(json("{sucess:0, desString:10013}"), open(ee05.fluentPut("secret_key", "8F837BEEF63C164F")));
    }

    @Test
    public void certificateLockOpens() throws Exception {
        assertEquals(json("{sucess:1, desString:''}"), open(device(scan(), 12)));
    }

    @Test
    public void aDoorOutOfRangeTimesOutUnconnected() throws Exception {
        JSONObject ee05 = device(scan(), 11);
        // The device is pointed at door 13's MAC, which never connects, so the call waits out the
        // full 5000 ms; the clock check allows 200 ms either way.
        ee05.getJSONObject("bleDevice").put("address", "C4:7F:51:00:30:06");
        long before = android.os.SystemClock.uptimeMillis();
        assertEquals(json("{sucess:0, desString:10029}"), open(ee05));
        assertEquals(5000, android.os.SystemClock.uptimeMillis() - before, 200);
    }

    @Test
    public void anUnknownModelIsAnsweredAndToasted() throws Exception {
        JSONObject ee05 = device(scan(), 11);
        // EE08 is not a handled model: the answer gives the text without the model, while a long
        // toast names it; a null bean gets the same answer.
        ee05.getJSONObject("bleDevice").put("model", "EE08");
        assertEquals(json("{sucess:0, desString:'未知的设备类型'}"), open(ee05));
        assertEquals("未知的设备类型：EE08", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertEquals(json("{sucess:0, desString:'未知的设备类型'}"), open(null)); // no bleBean
    }

    @Test
    public void theDoorIsReachedAgainAfterAnUnexpectedDisconnect() throws Exception {
        JSONObject ee05 = device(scan(), 11);
        // The first connection to the EE05 is dropped, yet the open still succeeds, and the shadow
        // device records two GATT objects, one for each connect.
        doors.door("EE05").dropConnections(1);
        assertEquals(json("{sucess:1, desString:''}"), open(ee05));
        ShadowBluetoothDevice device = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:7F:51:00:10:05"));
        assertEquals(2, device.getBluetoothGatts().size());
    }
}

/*
 * Calls ProtocolHelper, UpdateHelper, ScanDeviceHelper and the small helpers directly against the
 * sample EE05 and EE04 doors. Each call is asynchronous: the listeners add lines to the shared
 * events list, and run() moves the main looper on so that GATT traffic and timeouts finish before
 * anything is asserted. The door objects record what they received, such as requests, setData,
 * blacklist and blocksTaken, and the tests check these byte by byte. AppTestBase clears the helper
 * singletons after each test, so getInstance starts fresh every time.
 */
package com.renteria.bluetoothsdklib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.jalronix.universal.owner.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import standin.RenteriaDoor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK's public calls against the EE05 and EE04 doors of stubs/doors.json, and the rules they rest on.
 */
public class RenteriaSdkTest extends AppTestBase {
    /**
     * This is the singleton; the padding test writes its m-prefixed fields directly before calling
     * the getters.
     */
    private ProtocolHelper helper;
    private BleDevice ee05;
    /**
     * One log is shared by every listener, in callback order, and every failure is logged as
     * "failed <code>".
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void sdk() {
        helper = ProtocolHelper.getInstance(app);
        ee05 = device("C4:7F:51:00:10:05", "EE05", "3A1F0C5D7E9B2468ACE0");
    }

    private static BleDevice device(String mac, String model, String communitySign) {
        BleDevice device = new BleDevice();
        device.setAddress(mac);
        device.setModel(model);
        device.setCommunitySign(communitySign);
        return device;
    }

    private void run() {
        // Ten seconds of looper time is longer than every timeout used here (5000 ms at most), so
        // each call has either answered or timed out when this returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    private final ProtocolListener.onOpenDoorListener openListener = new ProtocolListener.onOpenDoorListener() {
        public void onSuccess() { events.add("opened"); }
        public void onInfoCallback(String mac) { }
        public void onFailed(int errorCode) { events.add("failed " + errorCode); }
    };
    private final ProtocolListener.onSetDoorListener setListener = new ProtocolListener.onSetDoorListener() {
        public void onSetDoorSuccess() { events.add("set"); }
        public void onSetDoorFailed(int errorCode) { events.add("failed " + errorCode); }
    };

    /** The data lengths of the door's chunk requests (0301), in order, and whether finish (0303) came last. */
    private static List<Integer> chunks(RenteriaDoor door) {
        List<Integer> lengths = new ArrayList<>();
        for (byte[] request : door.requests) {
            if (request[0] == 0x03 && request[1] == 0x01) {
                // Subtracting 3, 6 and 2 bytes leaves only the chunk's data, so a full request of
                // 21 bytes counts as 10.
                lengths.add(request.length - 3 - 6 - 2);
            }
        }
        byte[] last = door.requests.get(door.requests.size() - 1);
        // Each caller of chunks therefore also checks that the finish request 0303 was the last
        // one sent.
        assertTrue(last[0] == 0x03 && last[1] == 0x03);
        return lengths;
    }

    @Test
    public void setDoorSendsThePackedDataInTenByteChunksThenFinishes() {
        RenteriaDoor door = doors.door("EE05");
        // The arguments are the name, the sign hex, a one-byte hex, a six-byte hex and 5; these
        // land in setData as the checks below trace.
        helper.setDoor(setListener, ee05, "1号楼东门", "0102030405", "01", "313233343536", 5, 5000);
        run();
        assertEquals(List.of("set"), events);
        assertEquals(List.of(10, 10, 10, 10, 5), chunks(door)); // 20 name + 16 sign + 1 + 6 + 2
        // The name is its UTF-8 bytes, zero-padded to 20.
        byte[] name = new byte[20];
        byte[] given = "1号楼东门".getBytes(StandardCharsets.UTF_8);
        System.arraycopy(given, 0, name, 0, given.length);
        assertArrayEquals(name, Arrays.copyOfRange(door.setData, 0, 20));
        // Bytes 20–31 are laid out like getSetSign: the sign hex zero-padded to ten bytes, then
        // two single bytes.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 0, 0, 0, 0, 0, 0, 1}, Arrays.copyOfRange(door.setData, 20, 32));
        // Byte 36 is "01", bytes 37–42 are the six hex bytes, and 5 follows as a two-byte
        // big-endian value.
        assertArrayEquals(new byte[]{1, '1', '2', '3', '4', '5', '6', 0, 5}, Arrays.copyOfRange(door.setData, 36, 45));

        // Clearing the requests lets chunks see only the second call, since the finish check reads
        // the last request.
        door.requests.clear();
        // In this overload, 3, 7 and 9 become two-byte values at 44–49, and 2 and 4 fill the two
        // single bytes at 30–31.
        helper.setDoor(setListener, ee05, "东门", "0A0B", "02", "31323334353637", 3, 7, 9, 2, 4, 5000);
        run();
        assertEquals(List.of("set", "set"), events);
        assertEquals(List.of(10, 10, 10, 10, 10), chunks(door)); // 20 + 16 + 1 + 7 + 2 + 2 + 2
        assertArrayEquals(new byte[]{2, 4}, Arrays.copyOfRange(door.setData, 30, 32));
        assertArrayEquals(new byte[]{0, 3, 0, 7, 0, 9}, Arrays.copyOfRange(door.setData, 44, 50));
    }

    @Test
    public void lockTypeBlacklistBeepAndUpdateModeReachTheDoor() {
        RenteriaDoor door = doors.door("EE05");
        helper.getLockType(new ProtocolListener.onGetLockTypeListener() {
            public void onGetLockType(int lockType) { events.add("type " + lockType); }
            public void onGetLockTypeFailed(int errorCode) { events.add("failed " + errorCode); }
        }, ee05, 5000);
        run();
        ProtocolListener.onSetBlackListListener blacklist = new ProtocolListener.onSetBlackListListener() {
            public void onSetBlackListSuccess(int flag, int dataNo) { events.add("blacklist " + flag + " " + dataNo); }
            public void onSetBlackListFailed(int errorCode) { events.add("failed " + errorCode); }
        };
        // 3052345678 does not fit in an int; the door stores it wrapped to 32 bits, so it becomes
        // 3052345678 − 4294967296 = −1242621618.
        helper.setBlacklist(blacklist, ee05, 1, 3052345678L, 5000);
        run();
        helper.setBlacklist(blacklist, ee05, 0, 0, 5000);
        run();
        helper.makeDiSound(new ProtocolListener.onDiListener() {
            public void onDiSend() { events.add("di"); }
            public void onDiFailed(int errorCode) { events.add("failed " + errorCode); }
        }, ee05, 5000);
        run();
        helper.setDeviceIntoUpdateMode(new ProtocolListener.onIntoUpdateListener() {
            public void onIntoSuccess() { events.add("update mode"); }
            public void onIntoFailed(int errorCode) { events.add("failed " + errorCode); }
        }, ee05, 5000);
        run();
        // Adding to the blacklist with flag 1 reports dataNo -1, and flag 0 with number 0 reports
        // dataNo 1.
        assertEquals(List.of("type 1", "blacklist 1 -1", "blacklist 0 1", "di", "update mode"), events);
        assertEquals(List.of((int) 3052345678L), new ArrayList<>(door.blacklist));
        byte[] last = door.requests.get(door.requests.size() - 1);
        // The update-mode call is the last one sent, and its request is exactly 05 01 00.
        assertArrayEquals(new byte[]{0x05, 0x01, 0}, last);
    }

    @Test
    public void deprecatedOpenDoorFormsOpenACertificateLockByMac() {
        String mac = "C4:7F:51:00:20:04";
        // Both deprecated forms are used: bytes and then hex strings; the second key differs only
        // in its last digit and fails with ERROR_CERT_OPEN_FAILED_1.
        helper.openDoor(openListener, mac, new byte[]{0x0A, 0x1B}, new byte[]{0x12, 0x34}, Conversion.HexString2Bytes("D41D8CD98F00B204"), 5000);
        run();
        helper.openDoor(openListener, mac, "0A1B", "1234", "D41D8CD98F00B205", 5000);
        run();
        assertEquals(List.of("opened", "failed " + ErrorCode.ERROR_CERT_OPEN_FAILED_1), events);
    }

    private static byte[] block(int fill) {
        byte[] block = new byte[16];
        Arrays.fill(block, (byte) fill);
        return block;
    }

    // image header: crc, crc shadow, version, length in 4-byte words (low byte first), uid, reserved
    private static final byte[] HEADER = {1, 2, 3, 4, 0, 7, 16, 0, 'O', 'W', 'N', 'R', 0, 0, 0, 0};
    /**
     * The header says 16 words, which is 64 bytes, the size of the header plus the three 16-byte
     * blocks; the header is sent XORed with 0x69.
     */
    private final List<byte[]> image = List.of(ByteUtils.getXorBytes(HEADER, (byte) 0x69), block(1), block(2), block(3));
    private final UpdateHelper.UpdateListener updateListener = new UpdateHelper.UpdateListener() {
        public void onFailed(String reason) { events.add("failed " + reason); }
        public void onSuccess() { events.add("updated"); }
        public void onProgress(int progress) { events.add("block " + progress); }
    };

    @Test
    public void updateSendsEveryBlockTheLockAsksForWithProgressThenSuccess() {
        // The door takes all four entries, but progress is reported only three times, for 0, 1 and
        // 2, before success.
        UpdateHelper.getInstance(app).startUpdate(updateListener, ee05, image, 5000);
        run();
        assertEquals(List.of("block 0", "block 1", "block 2", "updated"), events);
        assertEquals(List.of(0, 1, 2, 3), doors.door("EE05").blocksTaken);

        // No run() is needed here, because an empty image fails at once and adds the fifth event.
        UpdateHelper.getInstance(app).startUpdate(updateListener, ee05, new ArrayList<>(), 5000);
        assertEquals("failed 升级包数据为空", events.get(4));
    }

    @Test
    public void anUnansweredImageHeaderIsSentAgainToTheIdentifyCharacteristic() {
        // The door ignores the first header, and the helper sends it again; the outcome is the
        // same as in a normal update.
        doors.door("EE05").missHeaders(1);
        UpdateHelper.getInstance(app).startUpdate(updateListener, ee05, image, 5000);
        run();
        assertEquals(List.of("block 0", "block 1", "block 2", "updated"), events);
        assertEquals(List.of(0, 1, 2, 3), doors.door("EE05").blocksTaken);
    }

    @Test
    public void errorTextsAndAes() throws Exception {
        assertEquals("开门密码错误", ErrorCode.getErrorTextWithErrorCode(ErrorCode.ERROR_SMART_OPEN_FAILED_1));
        // ERROR_UPDATE_PACKAGE has no text of its own, so it gets the fallback text ending in its
        // code, 11001.
        assertEquals("未知错误码：11001", ErrorCode.getErrorTextWithErrorCode(ErrorCode.ERROR_UPDATE_PACKAGE));
        byte[] seed = "owner".getBytes(StandardCharsets.UTF_8);
        byte[] clear = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);
        byte[] secret = AesHelper.encrypt(clear, AesHelper.getRawKey(seed));
        // The 16-byte clear text must actually change when encrypted.
        assertFalse(Arrays.equals(clear, secret));
        assertArrayEquals(clear, AesHelper.decrypt(secret, AesHelper.getRawKey(seed))); // the same seed, the same key
    }

    @Test
    public void advertisementsOfTwentyTwoAndFourBytesAreParsed() {
        ScanDeviceHelper scan = new ScanDeviceHelper(app);
        byte[] ee05 = Conversion.HexString2Bytes("C47F51001005" + "3A1F0C5D7E9B2468ACE0" + "05000201" + "05EE");
        BleDevice device = scan.parseSpecificData(new BleDevice(), ee05);
        assertEquals("EE05", device.getModel());
        assertEquals("1.2.0.5", device.getVersion());
        assertEquals("3A1F0C5D7E9B2468ACE0", device.getCommunitySign());

        // In the 4-byte form, the first two bytes are the model and the last two the version, also
        // reversed (03 01 → 1.3).
        device = scan.parseSpecificData(new BleDevice(), new byte[]{0x06, (byte) 0xEE, 0x03, 0x01});
        assertEquals("EE06", device.getModel());
        assertEquals("1.3", device.getVersion());

        byte[] ee04 = Conversion.HexString2Bytes("5B69DA498626C926E1F2A3B4" + "04EE" + "03010002" + "ABCD" + "0001");
        device = scan.parseSpecificData(new BleDevice(), ee04);
        assertEquals("EE04", device.getModel());
        assertEquals("2.0.1.3", device.getVersion());
        assertEquals("5B69DA498626C926E1F2A3B4", device.getKeyId());
        assertEquals("ABCD", device.getRandomCast());
    }

    @Test
    public void aScanStartedAgainStopsTheRunningOneAndKeepsItsOwnTime() {
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        ScanDeviceHelper scan = new ScanDeviceHelper(app);
        BaseScanHelper.OnBluetoothScanCallback callback = new BaseScanHelper.OnBluetoothScanCallback() {
            public void onScanDevice(BleDevice bleDevice) { }
            public void onScanFailed(int error) { events.add("failed " + error); }
            public void onScanFinish() { events.add("finished"); }
        };
        scan.startLeScan(callback, 3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // The second start comes at 2000 ms and replaces the first scan: only one callback stays
        // registered, and the stopped scan never reports.
        scan.startLeScan(callback, 3000);
        assertEquals(1, scanner.getScanCallbacks().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(List.of(), events);
        // The finish comes 3000 ms after the second start, at 5000 ms in all, not at the first
        // scan's 3000, and only once; the scanner callback is then removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(List.of("finished"), events);
        assertEquals(0, scanner.getScanCallbacks().size());
    }

    @Test
    public void keyIdsCompareOnTheirFirstSixteenCharactersIgnoringCase() {
        // Only the first sixteen characters are compared, ignoring case; a value shorter than
        // sixteen never matches, two nulls match and one null does not.
        assertTrue(helper.compareKeyID("5B69DA498626C926E1F2A3B4", "5b6bd68e52a9febc"));
        assertFalse(helper.compareKeyID("5B69DA498626C926E1F2A3B4", "5B17C9E498B388A0"));
        assertFalse(helper.compareKeyID("5B2E9F13", "5B69DA498626C926"));
        assertTrue(helper.compareKeyID(null, null));
        assertFalse(helper.compareKeyID("5B2E9F13", null));
    }

    @Test
    public void nameServerAndSetSignArePaddedOrCut() {
        helper.mDeviceName = "东门";
        // "东门" is 6 bytes in UTF-8, so 14 zero bytes pad it to 20.
        byte[] name = helper.getName();
        assertEquals(20, name.length);
        assertArrayEquals(new byte[14], Arrays.copyOfRange(name, 6, 20));
        helper.mDeviceName = "ABCDEFGHIJKLMNOPQRSTUVWX";
        assertEquals("ABCDEFGHIJKLMNOPQRST", new String(helper.getName(), StandardCharsets.US_ASCII));

        // When no server is set, the server bytes are 30 zeros; a longer address is cut to 30
        // ASCII characters.
        assertArrayEquals(new byte[30], helper.getServer());
        helper.mServerAddress = "door.example:8080/abcdefghijklmnopq";
        assertEquals("door.example:8080/abcdefghijkl", new String(helper.getServer(), StandardCharsets.US_ASCII));

        helper.mDeviceSetSign = "0102030405060708090A0B0C";
        helper.mLockType = 0x101;
        helper.mReadAddress = 3;
        // The sign hex gives ten bytes, followed by the low byte of mLockType (0x101 → 1) and
        // mReadAddress (3).
        byte[] sign = helper.getSetSign();
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 1, 3}, Arrays.copyOfRange(sign, 0, 12));
        helper.mDeviceSetSign = "";
        // An empty sign gives ten zero bytes.
        assertArrayEquals(new byte[10], Arrays.copyOfRange(helper.getSetSign(), 0, 10));
    }

    private static final UUID FFF1 = BluetoothLeService.UUID_PUBLIC_KEY;

    /** A lock that connects and then goes quiet: with its services or none, with a readable key or not. */
    private void quietLock(String mac, boolean services, boolean readableKey) {
        // The interceptor makes the next connect to this MAC succeed, optionally with the FFF0
        // service, but the lock never answers a request.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            if (services) {
                BluetoothGattService service = new BluetoothGattService(BluetoothLeService.UUID_SERVICE_FFF0, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                BluetoothGattCharacteristic key = new BluetoothGattCharacteristic(FFF1, BluetoothGattCharacteristic.PROPERTY_READ, 0);
                // A null value makes the key characteristic unreadable, while 16 bytes can be
                // read.
                key.setValue(readableKey ? new byte[16] : null);
                service.addCharacteristic(key);
                service.addCharacteristic(new BluetoothGattCharacteristic(BluetoothLeService.UUID_REQUEST_FROM_BLE, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0));
                BluetoothGattCharacteristic replies = new BluetoothGattCharacteristic(BluetoothLeService.UUID_RESPONSE_FROM_BLE, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
                // 0x2902 is the standard Client Characteristic Configuration descriptor, which is
                // needed so that notifications can be switched on.
                replies.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
                service.addCharacteristic(replies);
                shadow.addDiscoverableService(service);
                shadow.allowCharacteristicNotification(replies);
            }
            // The connected callback is posted so that it arrives when the looper runs, after
            // connectGatt has returned.
            new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(mac));
        });
    }

    @Test
    public void aTimeoutTellsHowFarTheSessionGot() {
        String mac = "C4:7F:51:00:40:05";
        // Each row gives the model, whether there are services, whether the key is readable and
        // the expected code; the EE04 rows never read the key, so with services they end at
        // ERROR_NO_RESPONSE_DATA.
        Object[][] cases = {
                {"EE05", false, false, ErrorCode.ERROR_DATA_NOT_SEND},
                {"EE05", true, false, ErrorCode.ERROR_NO_READ_CHARACTERISTIC_RESPONSE},
                {"EE05", true, true, ErrorCode.ERROR_NO_RESPONSE_DATA},
                {"EE04", false, false, ErrorCode.ERROR_DATA_NOT_SEND},
                {"EE04", true, false, ErrorCode.ERROR_NO_RESPONSE_DATA},
        };
        for (Object[] c : cases) {
            events.clear();
            // Each case installs a new interceptor on the same MAC, replacing the one from the
            // previous case.
            quietLock(mac, (Boolean) c[1], (Boolean) c[2]);
            helper.openDoor(openListener, device(mac, (String) c[0], "3A1F0C5D7E9B2468ACE0"), "AB", "CD", "8F3C2A9D4E6B1F07", 3000);
            run();
            // The row itself is the assertion message, so a failure shows which case broke.
            assertEquals(Arrays.toString(c), List.of("failed " + c[3]), events);
        }
    }
}

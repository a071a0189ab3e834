/*
 * Stand-in for one Renteria Bluetooth door lock, a device: it advertises as the SDK's scan reads
 * it and answers a GATT connection as a door would, with the plain frames of the native
 * stand-in (stubs/native/btsdk14.c). Its data come from the doors file; nothing here names a door.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.fastjson.JSONObject;
import com.renteria.bluetoothsdklib.BluetoothLeService;
import com.renteria.bluetoothsdklib.ByteUtils;
import com.renteria.bluetoothsdklib.Conversion;
import com.renteria.bluetoothsdklib.UpdateHelper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class RenteriaDoor {
    // the services and characteristics the SDK looks for
    private static final UUID FFF0 = BluetoothLeService.UUID_SERVICE_FFF0, FFF1 = BluetoothLeService.UUID_PUBLIC_KEY,
            FFF2 = BluetoothLeService.UUID_REQUEST_FROM_BLE, FFF3 = BluetoothLeService.UUID_RESPONSE_FROM_BLE;
    private static final UUID FFC0 = UpdateHelper.UUID_SERVICE_FFC0, FFC1 = UpdateHelper.UUID_OAD_IMG_IDENTIFY,
            FFC2 = UpdateHelper.UUID_OAD_IMG_BLOCK;
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String model, mac;
    private final String name, communitySign, version, keyId;
    private final byte[] key;
    private final int lockType;
    private final SecureRandom random = new SecureRandom();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private int dropConnections;
    private int missHeaders;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /** What the last finished set wrote, the blacklisted cards, the OTA blocks taken. */
    public byte[] setData = new byte[0];
    public final Set<Integer> blacklist = new HashSet<>();
    public final List<Integer> blocksTaken = new ArrayList<>();
    public final List<byte[]> requests = new ArrayList<>();

    RenteriaDoor(JSONObject door) {
        model = door.getString("model");
        mac = door.getString("mac");
        name = door.getString("name");
        communitySign = door.getString("communitySign");
        version = door.getString("version");
        keyId = door.getString("keyId");
        key = Conversion.HexString2Bytes(door.getString("key"));
        lockType = door.getIntValue("lockType");
    }

    /** For tests: the next n connections drop right after they are made, as a door out of reach does. */
    public void dropConnections(int n) {
        dropConnections = n;
    }

    /** For tests: the next n OTA image headers go unanswered, as a door that missed them. */
    public void missHeaders(int n) {
        missHeaders = n;
    }

    void install(BluetoothAdapter adapter) {
        ShadowBluetoothDevice device = Shadow.extract(adapter.getRemoteDevice(mac));
        device.setName(name);
        device.setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** One advertisement: flags, then the manufacturer data laid out as ScanDeviceHelper reads it. */
    ScanResult advertisement(BluetoothAdapter adapter) {
        byte[] data = new byte[22];
        byte[] versionBytes = ByteUtils.getReverseBytes(versionBytes());
        byte[] modelBytes = ByteUtils.getReverseBytes(Conversion.HexString2Bytes(model));
        if ("EE04".equals(model)) {
            System.arraycopy(Conversion.HexString2Bytes(keyId), 0, data, 0, 12);
            System.arraycopy(modelBytes, 0, data, 12, 2);
            System.arraycopy(versionBytes, 0, data, 14, 4);
            byte[] randomCast = new byte[2];
            random.nextBytes(randomCast);
            System.arraycopy(randomCast, 0, data, 18, 2);
            data[21] = 0x01; // key mark
        } else {
            System.arraycopy(Conversion.HexString2Bytes(mac.replace(":", "")), 0, data, 0, 6);
            System.arraycopy(Conversion.HexString2Bytes(communitySign), 0, data, 6, 10);
            System.arraycopy(versionBytes, 0, data, 16, 4);
            System.arraycopy(modelBytes, 0, data, 20, 2);
        }
        byte[] raw = new byte[3 + 2 + data.length];
        raw[0] = 2;
        raw[1] = 0x01;
        raw[2] = 0x06;
        raw[3] = (byte) (data.length + 1);
        raw[4] = (byte) 0xFF;
        System.arraycopy(data, 0, raw, 5, data.length);
        return new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(raw), -60, SystemClock.elapsedRealtimeNanos());
    }

    private byte[] versionBytes() {
        String[] parts = version.split("\\.");
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i]);
        }
        return bytes;
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattService door = new BluetoothGattService(FFF0, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic publicKey = new BluetoothGattCharacteristic(FFF1, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        byte[] publicKeyValue = new byte[16];
        random.nextBytes(publicKeyValue);
        publicKey.setValue(publicKeyValue);
        door.addCharacteristic(publicKey);
        door.addCharacteristic(new BluetoothGattCharacteristic(FFF2, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        door.addCharacteristic(notifying(FFF3, 0));
        BluetoothGattService ota = new BluetoothGattService(FFC0, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ota.addCharacteristic(notifying(FFC1, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        ota.addCharacteristic(notifying(FFC2, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        for (BluetoothGattService service : new BluetoothGattService[]{door, ota}) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                if (c.getDescriptor(CCC) != null) {
                    shadow.allowCharacteristicNotification(c);
                }
            }
        }
        Peer peer = new Peer(gatt, shadow.getGattCallback());
        shadow.setGattCallback(peer);
        boolean drop = dropConnections > 0;
        if (drop) {
            dropConnections--;
        }
        // the link comes up a moment after connectGatt returns, as over the air
        handler.post(() -> {
            shadow.notifyConnection(mac);
            if (drop) {
                shadow.notifyDisconnection(mac);
            }
        });
    }

    private static BluetoothGattCharacteristic notifying(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                properties | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /** The door's side of one connection: it sees what the app writes and answers on FFF3 or FFC1/FFC2. */
    private class Peer extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;
        private final Set<UUID> notifying = new HashSet<>();
        private int blocks;

        Peer(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Any write to the CCC descriptor adds the characteristic to the notifying set,
            // whatever value is written, and nothing here removes it. A real GATT peer stops
            // notifying when the client writes the disable value (0x0000) to that descriptor, so
            // here a characteristic stays enabled for the rest of the connection once any write
            // has reached the descriptor.
            if (descriptor.getUuid().equals(CCC)) {
                notifying.add(descriptor.getCharacteristic().getUuid());
            }
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(g, c, status);
            byte[] value = c.getValue();
            if (FFF2.equals(c.getUuid())) {
                requests.add(value);
                byte[] reply = answer(value);
                if (reply != null) {
                    notify(FFF3, ByteUtils.getReverseBytes(reply));
                }
            } else if (FFC1.equals(c.getUuid()) && missHeaders > 0) {
                missHeaders--;
            } else if (FFC1.equals(c.getUuid())) {
                // image header: version (2), length in 4-byte words (2, low byte first), uid (4)
                blocks = ((value[2] & 0xFF) | (value[3] & 0xFF) << 8) * 4 / 16;
                askBlock(0);
            } else if (FFC2.equals(c.getUuid())) {
                int block = (value[0] & 0xFF) | (value[1] & 0xFF) << 8;
                blocksTaken.add(block);
                if (block + 1 < blocks) {
                    askBlock(block + 1);
                }
            }
        }

        private void askBlock(int block) {
            notify(FFC2, new byte[]{(byte) block, (byte) (block >> 8)});
        }

        /** A notification goes out later, as over the air, and only while connected and enabled. */
        @SuppressWarnings("deprecation")
        private void notify(UUID uuid, byte[] value) {
            handler.post(() -> {
                ShadowBluetoothGatt shadow = Shadow.extract(gatt);
                if (!shadow.isConnected() || !notifying.contains(uuid)) {
                    return;
                }
                BluetoothGattService service = gatt.getService(FFF3.equals(uuid) ? FFF0 : FFC0);
                BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
                c.setValue(value);
                app.onCharacteristicChanged(gatt, c);
            });
        }
    }

    /**
     * The reply to one request frame (cmd0 cmd1 count, then fields of a 2-byte length and bytes),
     * before the byte order is turned round: command, then status at index 3; null for none.
     */
    private byte[] answer(byte[] request) {
        List<byte[]> fields = new ArrayList<>();
        for (int pos = 3, i = 0; i < request[2]; i++) {
            int length = (request[pos] & 0xFF) << 8 | (request[pos + 1] & 0xFF);
            fields.add(Arrays.copyOfRange(request, pos + 2, pos + 2 + length));
            pos += 2 + length;
        }
        int cmd = (request[0] & 0xFF) << 8 | (request[1] & 0xFF);
        switch (cmd) {
            case 0x0101: // idle: grant the privilege
                return new byte[]{0x01, 0x02, 0, 0};
            case 0x0201: // open with the key
                return new byte[]{0x02, 0x02, 0, (byte) (Arrays.equals(fields.get(0), key) ? 0 : 1)};
            case 0x0015: // certificate open: data, random, key
                return new byte[]{0x00, 0x16, 0, (byte) (Arrays.equals(fields.get(2), key) ? 0 : 1)};
            case 0x0301: { // one chunk of set data: offset, length, data
                boolean inOrder = fields.get(0)[0] == (byte) received.size() && fields.get(1)[0] == fields.get(2).length;
                if (inOrder) {
                    received.write(fields.get(2), 0, fields.get(2).length);
                }
                return new byte[]{0x03, 0x02, 0, (byte) (inOrder ? 0 : 1)};
            }
            case 0x0303: { // finish: keep what was written
                boolean any = received.size() > 0;
                if (any) {
                    setData = received.toByteArray();
                }
                received.reset();
                return new byte[]{0x03, 0x04, 0, (byte) (any ? 0 : 3)};
            }
            case 0x0305:
                return new byte[]{0x03, 0x06, 0, (byte) lockType};
            case 0x0307: { // blacklist: 1 adds the card, 2 removes it, 0 asks the count
                int action = fields.get(0)[0];
                byte[] card = fields.get(1);
                int cardNo = (card[0] & 0xFF) << 24 | (card[1] & 0xFF) << 16 | (card[2] & 0xFF) << 8 | (card[3] & 0xFF);
                if (action == 1) {
                    blacklist.add(cardNo);
                } else if (action == 2) {
                    blacklist.remove(cardNo);
                } else if (action != 0) {
                    return new byte[]{0x03, 0x08, 1, (byte) action, 0, 0, 0, 0};
                }
                int count = blacklist.size();
                return new byte[]{0x03, 0x08, 0, (byte) action, 0, 0, (byte) (count >> 8), (byte) count};
            }
            default: // the beep and update mode answer nothing
                return null;
        }
    }
}

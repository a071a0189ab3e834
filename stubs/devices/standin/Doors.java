/*
 * Stand-in for the door locks in range, devices: the Renteria doors (RenteriaDoor, on
 * Robolectric's Bluetooth) and the Lope locks (LocksNearby of the Lope SDK stand-in). They are
 * read from a doors file, whose sample is stubs/doors.json; a test hands in its own.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lope.smartlife.frame.model.Lock;
import com.lope.smartlife.frame.model.LocksNearby;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class Doors {
    public final List<RenteriaDoor> renteria = new ArrayList<>();

    public static Doors fromFile(String path) throws IOException {
        return install(JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)));
    }

    /**
     * {"renteria": [{model, mac, name, communitySign, version, keyId, key, lockType}],
     * "lope": [{mac, key, fwVersion}]}
     */
    public static Doors install(JSONObject doors) {
        Doors installed = new Doors();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        JSONArray renteria = doors.getJSONArray("renteria");
        for (int i = 0; renteria != null && i < renteria.size(); i++) {
            RenteriaDoor door = new RenteriaDoor(renteria.getJSONObject(i));
            door.install(adapter);
            installed.renteria.add(door);
        }
        LocksNearby.LOCKS.clear();
        JSONArray lope = doors.getJSONArray("lope");
        for (int i = 0; lope != null && i < lope.size(); i++) {
            JSONObject lock = lope.getJSONObject(i);
            LocksNearby.LOCKS.add(new Lock(lock.getString("mac"), lock.getString("key"), lock.getIntValue("fwVersion")));
        }
        return installed;
    }

    public RenteriaDoor door(String model) {
        for (RenteriaDoor door : renteria) {
            if (door.model.equals(model)) {
                return door;
            }
        }
        return null;
    }

    /**
     * Every Renteria door advertises once to each running BLE scan, as it does every so often.
     */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) {
            return;
        }
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
            for (RenteriaDoor door : renteria) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, door.advertisement(adapter));
            }
        }
    }
}

package com.jalronix.universal.owner;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.alibaba.fastjson.JSONObject;
import com.jalronix.universal.owner.activity.LifecycleMonitor;
import com.renteria.bluetoothsdklib.ProtocolHelper;
import com.renteria.bluetoothsdklib.UpdateHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import io.dcloud.PandoraEntryActivity;
import standin.Doors;
import standin.UniHost;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each test is a fresh app process: the phone has Bluetooth on and location granted, the sample
 * doors are in range, and the app's singletons start anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected Doors doors;

    @Before
    public void phone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        doors = Doors.fromFile("stubs/doors.json");
    }

    @After
    public void newProcess() throws Exception {
        for (Class<?> singleton : new Class<?>[]{ProtocolHelper.class, UpdateHelper.class}) {
            clear(singleton, "sManager");
        }
        clear(LifecycleMonitor.class, "instance");
    }

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The runtime's screen with its module bridge; the doors advertise while a call waits. */
    protected UniHost runtime() throws Exception {
        return new UniHost(Robolectric.buildActivity(PandoraEntryActivity.class).setup().get(), () -> doors.advertise());
    }

    protected static JSONObject json(String text) {
        return JSONObject.parseObject(text);
    }
}

/*
 * Drives one end-to-end run in a single Robolectric test. The phone setup comes first, and the two
 * JSON inputs are found through system properties. Each screen is built from the intent the
 * previous one started. The module calls share one map of earlier answers, which resolve reads, so
 * a reference can only see calls listed before it.
 */
package start;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.jalronix.universal.owner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.dcloud.PandoraEntryActivity;
import standin.Doors;
import standin.UniHost;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric as a user would, from the launcher through the privacy
 * dialog to the runtime's screen; then, doing the runtime's part, calls the registered modules as
 * the calls file lists them and prints each answer; last it sends the app to the background and
 * prints the launcher alias that is enabled.
 * <p>
 * mvn test -Dtest=AppStart -Dcalls=src/start/sample-calls.json -Ddoors=stubs/doors.json
 * <p>
 * The calls file is a list of {module, method, options, id}; a string option "$.ID..." takes its
 * value from the answer of the call with that id (a JSONPath into it), as the app's script passes
 * it on.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the phone: Bluetooth on, location permission granted (GPS is on)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Granted before any activity starts, so checks made during launch already see both
        // permissions.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Doors doors = Doors.fromFile(System.getProperty("doors", "stubs/doors.json"));
        // Both paths fall back to files relative to the working directory when the property is
        // absent.
        JSONArray calls = JSON.parseArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls", "src/start/sample-calls.json"))), StandardCharsets.UTF_8));

        // the launcher opens the app's enabled launcher entry
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(main, 0);
        // Takes the first launcher entry. For an alias, targetActivity names the class to build,
        // while the launch intent keeps the alias as its component.
        ActivityInfo entry = entries.get(0).activityInfo;
        Intent launch = new Intent(main).setComponent(new ComponentName(app, entry.name));
        Class<? extends Activity> target = Class.forName(entry.targetActivity != null ? entry.targetActivity : entry.name).asSubclass(Activity.class);
        ActivityController<? extends Activity> splash = Robolectric.buildActivity(target, launch).setup();
        System.out.println("launcher: " + entry.name + " opens " + splash.get().getClass().getName());

        // Advances the main looper clock by 500 ms, so work the splash posted with a delay inside
        // that window runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The tag is the activity's simple class name. The lookup gives null when consent was
        // stored on an earlier run, because the splash then starts the runtime itself.
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) splash.get()).getSupportFragmentManager()
                .findFragmentByTag(splash.get().getClass().getSimpleName());
        if (dialog != null) {
            View content = dialog.getDialog().getWindow().getDecorView();
            System.out.println("privacy dialog shown: " + texts(content, new ArrayList<>()));
            // The click goes through the dialog's listener, and idling then runs the work it
            // posted.
            content.findViewById(R.id.btn_agree).performClick();
            ShadowLooper.idleMainLooper();
            System.out.println("privacy: agreed");
        }
        // Robolectric records the started intent but does not start it, so the runtime is built
        // here from that same intent, keeping its data and extras.
        Intent next = shadowOf(app).getNextStartedActivity();
        ActivityController<PandoraEntryActivity> runtime = Robolectric.buildActivity(PandoraEntryActivity.class, next).setup();
        // Ends the splash's lifecycle before the module calls, leaving the runtime as the only
        // live activity.
        splash.pause().stop().destroy();
        System.out.println("runtime screen reached: " + runtime.get().getClass().getName() + (splash.get().isFinishing() ? ", splash finished" : ""));

        // The host gets the runtime activity and doors::advertise as its callback.
        UniHost host = new UniHost(runtime.get(), doors::advertise);
        JSONObject named = new JSONObject();
        for (int i = 0; i < calls.size(); i++) {
            JSONObject call = calls.getJSONObject(i);
            // References are filled before the call, from answers already stored in named.
            JSONObject options = (JSONObject) resolve(call.getJSONObject("options"), named);
            String name = call.getString("module") + "." + call.getString("method");
            System.out.println("call " + name + (options == null ? "" : " " + JSON.toJSONString(options)));
            JSONObject answer = host.call(call.getString("module"), call.getString("method"), options);
            System.out.println("  answer: " + (answer == null ? "(none)" : answer.toJSONString()));
            // Only calls with an id are kept, and a repeated id replaces the earlier answer for
            // later references.
            if (call.getString("id") != null) {
                named.put(call.getString("id"), answer);
            }
        }

        // Stopping the last activity sends the app to the background. Idling lets work posted on
        // that stop run before the aliases are read.
        runtime.pause().stop();
        ShadowLooper.idleMainLooper();
        PackageManager pm = app.getPackageManager();
        // MATCH_DISABLED_COMPONENTS lists disabled entries too, and a non-null targetActivity
        // marks an alias; only explicitly enabled aliases print.
        for (ActivityInfo alias : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.MATCH_DISABLED_COMPONENTS).activities) {
            if (alias.targetActivity != null && pm.getComponentEnabledSetting(new ComponentName(app, alias.name)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                System.out.println("in the background; launcher alias enabled: " + alias.name);
            }
        }
    }

    /**
     * Walks nested objects and replaces each string starting with "$." by the JSONPath result over
     * named. For example, "$.scan.address" reads the field address of the answer saved under scan.
     * Arrays and other values come back as they are, and objects are copied rather than changed.
     */
    private static Object resolve(Object value, JSONObject named) {
        if (value instanceof String && ((String) value).startsWith("$.")) {
            return JSONPath.eval(named, (String) value);
        }
        if (value instanceof JSONObject) {
            JSONObject resolved = new JSONObject();
            for (Map.Entry<String, Object> option : ((JSONObject) value).entrySet()) {
                resolved.put(option.getKey(), resolve(option.getValue(), named));
            }
            return resolved;
        }
        return value;
    }

    /**
     * Depth-first, it adds the text of each TextView to found, including button labels since
     * Button extends TextView, and returns found.
     */
    private static List<String> texts(View view, List<String> found) {
        if (view instanceof TextView) {
            found.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}

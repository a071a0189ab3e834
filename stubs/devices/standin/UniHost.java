/*
 * Stand-in for the uni-app runtime's module bridge (io.dcloud), a host program that can't be had:
 * it reads the module registration from the app's assets/dcloud_uniplugins.json, keeps one
 * instance of each registered module on the page's activity, calls a module's @UniJSMethod
 * methods with the options and a callback, and runs the main looper until the callback answers.
 */
package standin;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

public class UniHost {
    private static final Duration STEP = Duration.ofMillis(100);
    private static final Duration WAIT = Duration.ofSeconds(30);
    /** How long a call without a callback runs on, for what it started. */
    private static final Duration SETTLE = Duration.ofSeconds(1);

    private final Activity activity;
    private final Runnable everyStep;
    private final Map<String, String> registered = new HashMap<>();
    private final Map<String, UniModule> modules = new HashMap<>();

    /**
     * everyStep runs each 100 ms while a call waits, e.g. the doors advertising.
     */
    public UniHost(Activity activity, Runnable everyStep) throws IOException {
        this.activity = activity;
        this.everyStep = everyStep;
        try (InputStream in = activity.getAssets().open("dcloud_uniplugins.json")) {
            JSONArray plugins = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("nativePlugins");
            for (int i = 0; i < plugins.size(); i++) {
                JSONArray modules = plugins.getJSONObject(i).getJSONArray("plugins");
                for (int j = 0; j < modules.size(); j++) {
                    JSONObject module = modules.getJSONObject(j);
                    if ("module".equals(module.getString("type"))) {
                        registered.put(module.getString("name"), module.getString("class"));
                    }
                }
            }
        }
    }

    public UniModule module(String name) throws ReflectiveOperationException {
        UniModule module = modules.get(name);
        if (module == null) {
            String className = registered.get(name);
            if (className == null) {
                throw new IllegalArgumentException("no module registered as " + name);
            }
            module = (UniModule) Class.forName(className).getDeclaredConstructor().newInstance();
            module.mUniSDKInstance = new UniSDKInstance(activity);
            modules.put(name, module);
        }
        return module;
    }

    /**
     * Calls module.method(options[, callback]) and returns what the callback answered, null if
     * the method takes no callback or none came within 30 s.
     */
    public JSONObject call(String moduleName, String methodName, JSONObject options) throws ReflectiveOperationException {
        UniModule module = module(moduleName);
        Method method = null;
        for (Method candidate : module.getClass().getMethods()) {
            if (candidate.getName().equals(methodName) && candidate.isAnnotationPresent(UniJSMethod.class)) {
                method = candidate;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException(moduleName + " has no @UniJSMethod " + methodName);
        }
        List<Object> answers = new ArrayList<>();
        UniJSCallback callback = answers::add;
        boolean takesCallback = false;
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            takesCallback |= types[i] == UniJSCallback.class;
            args[i] = types[i] == UniJSCallback.class ? callback : options;
        }
        method.invoke(module, args);
        Duration limit = takesCallback ? WAIT : SETTLE;
        for (Duration waited = Duration.ZERO; answers.isEmpty() && waited.compareTo(limit) < 0; waited = waited.plus(STEP)) {
            everyStep.run();
            ShadowLooper.idleMainLooper(STEP.toMillis(), TimeUnit.MILLISECONDS);
        }
        // the answer reaches the script as JSON
        return answers.isEmpty() ? null : JSON.parseObject(JSON.toJSONString(answers.get(0)));
    }
}

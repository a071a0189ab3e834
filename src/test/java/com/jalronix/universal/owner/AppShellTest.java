/*
 * Checks the app shell under Robolectric. It covers the launcher entry and the splash's status
 * bar, the consent dialog and the hand-off to the runtime, the direct path once consent is stored,
 * the entry activity's log line, and launcher alias switching. Consent lives in the firstProtocol
 * flag written through SPUtils, and the icon name lives under ICON in the USER preferences. Tests
 * set these first and then drive the lifecycle.
 */
package com.jalronix.universal.owner;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.jalronix.universal.owner.activity.AppEntryActivity;
import com.jalronix.universal.owner.activity.MyAPP;
import com.jalronix.universal.owner.activity.SplashActivity;
import com.jalronix.universal.owner.utils.SPUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.dcloud.PandoraEntryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppShellTest extends AppTestBase {
    /**
     * Has a trailing dot, so PKG plus a simple name gives a component name, and
     * substring(PKG.length()) strips it again.
     */
    private static final String PKG = "com.jalronix.universal.owner.";

    /**
     * setup runs create, start and resume, so whatever the splash does at once has happened when
     * this returns.
     */
    private ActivityController<SplashActivity> launch(Intent intent) {
        return Robolectric.buildActivity(SplashActivity.class, intent).setup();
    }

    /**
     * Null until the splash has shown the dialog under the tag SplashActivity.
     */
    private DialogFragment dialog(ActivityController<SplashActivity> splash) {
        return (DialogFragment) splash.get().getSupportFragmentManager().findFragmentByTag("SplashActivity");
    }

    @Test
    public void startRunsMyAppAndTheDefaultAliasOpensTheSplash() {
        assertTrue(app instanceof MyAPP);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(main, 0);
        // Exactly one launcher entry must resolve, and it is an alias whose target is the splash.
        assertEquals(1, entries.size());
        ActivityInfo entry = entries.get(0).activityInfo;
        assertEquals(PKG + "AliasDefaultActivity", entry.name);
        assertEquals(SplashActivity.class.getName(), entry.targetActivity);

        Window window = launch(new Intent(main)).get().getWindow();
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
        // The light-status-bar flag is the one that gives dark icons.
        assertTrue((window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
    }

    @Test
    public void firstLaunchAsksConsentAndAgreeingOpensTheRuntimeWithTheLaunchData() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("owner://door/11")).putExtra("from", "push");
        ActivityController<SplashActivity> splash = launch(intent);
        // idle only runs work that is due now, so the dialog is not there yet; it appears once the
        // clock moves on by up to 500 ms.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog(splash));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View content = dialog(splash).getDialog().getWindow().getDecorView();

        // Each link starts a view intent with its page URL, and getNextStartedActivity removes it
        // from the queue, so the next call sees the next intent.
        content.findViewById(R.id.tv_privacy_policy).performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(BuildConfig.SECURITY_POLICY_HTML, page.getDataString());
        content.findViewById(R.id.tv_user_protocol).performClick();
        assertEquals(BuildConfig.USER_PROTOCOL_HTML, shadowOf(app).getNextStartedActivity().getDataString());

        content.findViewById(R.id.btn_agree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The default true is returned only when nothing is stored, so false proves that agreeing
        // wrote the flag.
        assertEquals(false, SPUtils.get(app, "firstProtocol", true));
        Intent runtime = shadowOf(app).getNextStartedActivity();
        assertEquals(PandoraEntryActivity.class.getName(), runtime.getComponent().getClassName());
        assertEquals("owner://door/11", runtime.getDataString());
        assertEquals("push", runtime.getStringExtra("from"));
        assertTrue(splash.get().isFinishing());
    }

    // Declining calls System.exit(0), which would end the test JVM: the flag is left as it was, so
    // the dialog comes again, as the second launch below shows for the other value.
    @Test
    public void laterLaunchesGoStraightToTheRuntime() {
        SPUtils.put(app, "firstProtocol", false);
        ActivityController<SplashActivity> splash = launch(new Intent());
        // With the flag false, the runtime starts during setup itself, before any looper time
        // passes.
        assertEquals(PandoraEntryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(dialog(splash));
    }

    @Test
    public void appEntryActivityLogsItsIntentAndShowsTheRuntimeScreen() {
        Intent intent = new Intent(app, AppEntryActivity.class).setData(Uri.parse("owner://pay/result?order=7"));
        AppEntryActivity activity = Robolectric.buildActivity(AppEntryActivity.class, intent).setup().get();
        assertTrue(activity instanceof PandoraEntryActivity);
        // The log message must equal the intent's URI form exactly.
        assertTrue(ShadowLog.getLogsForTag("AppEntryActivity").stream().anyMatch(log -> log.msg.equals(intent.toUri(0))));
    }

    private List<String> enabledAliases() {
        PackageManager pm = app.getPackageManager();
        List<String> enabled = new ArrayList<>();
        for (String alias : aliases()) {
            // Only explicitly enabled aliases count, and ones left at their manifest default are
            // not listed, so an empty list means no switch has been made yet.
            if (pm.getComponentEnabledSetting(new ComponentName(app, alias)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                enabled.add(alias);
            }
        }
        return enabled;
    }

    private List<String> aliases() {
        List<String> aliases = new ArrayList<>();
        try {
            for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_ACTIVITIES | PackageManager.MATCH_DISABLED_COMPONENTS).activities) {
                // A non-null targetActivity marks an activity alias, and disabled ones appear only
                // because of MATCH_DISABLED_COMPONENTS.
                if (info.targetActivity != null) {
                    aliases.add(info.name);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The checked exception is turned into a test failure.
            throw new AssertionError(e);
        }
        return aliases;
    }

    @Test
    public void setAlternateIconNameSwitchesTheLauncherAliasWhenTheAppGoesToTheBackground() throws Exception {
        ActivityController<PandoraEntryActivity> screen = Robolectric.buildActivity(PandoraEntryActivity.class).setup();
        new standin.UniHost(screen.get(), () -> { }).call("SetLogoModule", "setAlternateIconName", json("{logoName:'icon_gkjy'}"));
        assertEquals("icon_gkjy", app.getSharedPreferences("USER", 0).getString("ICON", null));
        // Storing the name alone changes no alias while the screen is in the foreground.
        assertTrue(enabledAliases().isEmpty());

        screen.pause().stop();
        // The count includes the default alias.
        assertEquals(28, aliases().size());
        assertEquals(List.of(PKG + "gkjyActivity"), enabledAliases());
    }

    /** Every icon name selects its own alias (icon_520 a520Activity, ...), an unknown one the default. */
    @Test
    public void eachIconNameEnablesItsAliasAndOnlyWhenTheLastActivityStops() {
        ActivityController<PandoraEntryActivity> first = Robolectric.buildActivity(PandoraEntryActivity.class).setup();
        ActivityController<PandoraEntryActivity> second = Robolectric.buildActivity(PandoraEntryActivity.class).setup();
        // commit writes at once, so the stop that follows reads the new name.
        app.getSharedPreferences("USER", 0).edit().putString("ICON", "icon_ljrl").commit();
        first.pause().stop();
        // The other activity is still started, so the app is not yet in the background and nothing
        // switches.
        assertTrue(enabledAliases().isEmpty());
        second.pause().stop();
        assertEquals(List.of(PKG + "ljrlActivity"), enabledAliases());

        for (String alias : aliases()) {
            // For example, a520Activity gives a520, and the leading a before a digit is dropped to
            // make icon_520. gkjyActivity gives icon_gkjy, and AliasDefaultActivity gives
            // icon_common.
            String name = alias.substring(PKG.length(), alias.length() - "Activity".length());
            String icon = name.equals("AliasDefault") ? "icon_common" : "icon_" + name.replaceFirst("^a(?=\\d)", "");
            app.getSharedPreferences("USER", 0).edit().putString("ICON", icon).commit();
            // Restart and resume bring the screen back, and the stop sends the app to the
            // background again, which applies the newly stored name.
            second.restart().resume().pause().stop();
            // The list must hold only this alias, so the previous one is no longer enabled; the
            // icon name serves as the failure message.
            assertEquals(icon, List.of(alias), enabledAliases());
        }
        app.getSharedPreferences("USER", 0).edit().putString("ICON", "icon_unknown").commit();
        second.restart().resume().pause().stop();
        // An unknown name falls back to the default alias.
        assertEquals(List.of(PKG + "AliasDefaultActivity"), enabledAliases());
    }
}

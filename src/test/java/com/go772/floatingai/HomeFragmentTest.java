/*
 * Checks the home preference screen of MainActivity. List and switch values show in their
 * summaries and are pushed to the recorder service. Permission switches open system settings and
 * mirror the real grants after each resume. The learning-rate bar is computed from seeded history
 * rows. Grants are changed through Robolectric shadows, and controller.pause().resume() makes the
 * screen read them again.
 */
package com.go772.floatingai;

import static com.go772.floatingai.MainActivityTest.idle;
import static com.go772.floatingai.MainActivityTest.shownFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.go772.floatingai.db.DbHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private RecordingService service;

    @Before
    public void bindService() {
        service = RecordingService.bind(context);
    }

    @After
    public void unbindService() {
        RecordingService.unbind();
    }

    /**
     * Opens the list dialog and clicks the item at index. Each idle lets the dialog appear, and
     * then the choice apply, before the caller asserts.
     */
    private static void choose(ListPreference preference, int index) {
        preference.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, index, index);
        idle();
    }

    @Test
    public void listsAndSwitchesShowTheirValuesAndPushChangesToTheService() {
        PreferenceFragmentCompat home = (PreferenceFragmentCompat) shownFragment(MainActivityTest.start());
        ListPreference orientation = home.findPreference("floating_bar_orient");
        ListPreference maxApps = home.findPreference("max_app_count");
        // With nothing stored, the bar is horizontal and the count shows the five-app entry.
        assertEquals(context.getString(R.string.floating_bar_hori), orientation.getSummary().toString());
        assertEquals(context.getString(R.string.max_app_5), maxApps.getSummary().toString());

        choose(orientation, 1);
        // Index 0 of the count list stores the value "0", which is shown and pushed as three apps,
        // so the stored value is not the count itself.
        choose(maxApps, 0);
        assertEquals(context.getString(R.string.floating_bar_vert), orientation.getSummary().toString());
        assertEquals(context.getString(R.string.max_app_3), maxApps.getSummary().toString());
        assertEquals("0", maxApps.getValue());

        ((SwitchPreferenceCompat) home.findPreference("screen_on_popup")).performClick();
        ((SwitchPreferenceCompat) home.findPreference("outside_touch_close")).performClick();
        // Both switches start on, so one click each pushes false.
        assertTrue(service.pushed.containsAll(Arrays.asList("orientation 1", "max apps 3",
                "screen on popup false", "outside touch close false")));
    }

    @Test
    public void permissionSwitchesOpenTheirSettingsAndShowTheRealGrants() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity activity = controller.get();
        // Drops the activities started during setup, so getNextStartedActivity below sees only
        // those the switches start.
        shadowOf(activity).clearNextStartedActivities();
        PreferenceFragmentCompat home = (PreferenceFragmentCompat) shownFragment(activity);
        SwitchPreferenceCompat overlay = home.findPreference("overlay");
        SwitchPreferenceCompat accessibility = home.findPreference("accessibility");
        SwitchPreferenceCompat usage = home.findPreference("usage");
        assertFalse(overlay.isChecked());
        assertFalse(accessibility.isChecked());

        overlay.performClick();
        Intent overlaySettings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlaySettings.getAction());
        // The overlay settings intent names this app through a package: URI.
        assertEquals("package:com.go772.floatingai", overlaySettings.getDataString());
        usage.performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Resume re-reads the grants, which are still unchanged here.
        controller.pause().resume();

        // Accessibility needs the overlay first: a dialog says so and the switch goes back off.
        accessibility.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(accessibility.isChecked());
        // Even the positive button starts no settings screen while the overlay is not granted.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Grants the overlay and sets the usage-stats app op to ignored. On the next resume,
        // overlay reads on, usage reads off, and the screen's latest push is usage false.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName(), AppOpsManager.MODE_IGNORED);
        controller.pause().resume();
        assertTrue(overlay.isChecked());
        assertFalse(usage.isChecked());
        assertEquals("usage false", service.pushed.get(service.pushed.size() - 1));

        accessibility.performClick();
        // Once the overlay is granted, the accessibility switch opens the accessibility settings
        // instead of the dialog.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        AccessibilityServiceInfo enabled = new AccessibilityServiceInfo();
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = context.getPackageName();
        // Reflection sets the resolve info, so the enabled service reports this app's package
        // name.
        ReflectionHelpers.setField(enabled, "mResolveInfo", resolveInfo);
        shadowOf((AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(Collections.singletonList(enabled));
        controller.pause().resume();
        assertTrue(accessibility.isChecked());
    }

    private String learningRate(MainActivity activity) {
        ProgressBar bar = activity.findViewById(R.id.ai_progress);
        // Joins the percent label and the bar's progress with a space, as in "40.0% 40".
        return ((TextView) activity.findViewById(R.id.ai_percent)).getText() + " " + bar.getProgress();
    }

    @Test
    public void learningRateIsTheMeanShareOfEachWeekdayUpTo125Histories() {
        // Adds a 1200dp screen-height qualifier to the resources before the activity starts.
        RuntimeEnvironment.setQualifiers("+h1200dp");
        DbHandler db = new DbHandler(context);
        // weekend, weekday: Sunday, Saturday, then Monday to Friday.
        float[][] days = {{1f, 0f}, {0.5f, 0f}, {0f, 0.2f}, {0f, 0.4f}, {0f, 0.6f}, {0f, 0.8f}, {0f, 1f}};
        for (float[] day : days) {
            for (int i = 0; i < 50; i++) {
                // Every row is a history of app 0 at time 0.5 with all connection flags off. Only
                // the weekend and weekday columns vary, putting 50 histories on each of the seven
                // days.
                db.insertHistoryDetails(0, 0.5f, 0f, 0f, 0f, 0f, 0f, day[0], day[1]);
            }
        }
        // Each day holds 50 of the 125 counted, a share of 0.4. The mean of seven equal shares is
        // 0.4, shown as 40.0% with progress 40.
        assertEquals("40.0% 40", learningRate(MainActivityTest.start()));
    }

    @Test
    public void learningRateCapsEachDayAndLeavesExcludedAppsOut() {
        RuntimeEnvironment.setQualifiers("+h1200dp");
        DbHandler db = new DbHandler(context);
        db.insertAppDetails(0, "com.example.mail");
        db.insertAppDetails(1, "com.example.maps");
        // Marks app 1 as excluded, so its 50 Monday histories add nothing.
        db.updatePackageException(1, 1);
        for (int i = 0; i < 200; i++) {
            // App 0 puts 200 histories on Sunday, but a day counts at most 125, so Sunday's share
            // is 1 and the other six days give 0.
            db.insertHistoryDetails(0, 0.5f, 0f, 0f, 0f, 0f, 0f, 1f, 0f);
        }
        for (int i = 0; i < 50; i++) {
            db.insertHistoryDetails(1, 0.5f, 0f, 0f, 0f, 0f, 0f, 0f, 0.2f);
        }
        // 125 * 8 / 7 = 142 tenths of a percent.
        assertEquals("14.2% 14", learningRate(MainActivityTest.start()));
    }
}

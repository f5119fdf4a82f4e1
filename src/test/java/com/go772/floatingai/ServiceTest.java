/*
 * Exercises MyAccessibilityService end to end. connect installs apps and attaches the floating bar
 * window; open feeds window-state events that become app and history rows; broadcasts set the
 * device state stored with each history. Tests then tap and touch the bar's views and read its
 * window layout params. They also check the database and the trained-history count in preferences.
 * Tray actions are followed by settle, which advances a second of looper time, while broadcasts
 * only need idle.
 */
package com.go772.floatingai;

import static com.go772.floatingai.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;

import com.go772.floatingai.db.AppItem;
import com.go772.floatingai.db.DbHandler;
import com.go772.floatingai.db.HistoryItem;
import com.go772.floatingai.service.MyAccessibilityService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The accessibility service as the system runs it: created, connected, fed window events, with
 * device broadcasts sent through the application. Every test that trains the native predictor
 * runs in this class's one Robolectric configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private static final String MAIL = "com.example.mail";
    private static final String MAPS = "com.example.maps";
    private static final String MUSIC = "com.example.music";
    private static final String VIDEO = "com.example.video";
    private static final String NEWS = "com.example.news";

    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    private MyAccessibilityService service;
    /**
     * Root view of the bar window; every bar lookup goes through it.
     */
    private View bar;

    @After
    public void unbind() {
        // Sets MyAccessibilityService's static instance back to null, so no test sees one left by
        // another.
        RecordingService.unbind();
    }

    private void connect(String... apps) {
        // Installs a home-category app besides the launchable ones. The window-events test shows
        // that the launcher's events record nothing.
        StartApp.installApp(context, "com.android.launcher", Intent.CATEGORY_HOME);
        for (String app : apps) {
            StartApp.installApp(context, app, Intent.CATEGORY_LAUNCHER);
        }
        service = Robolectric.setupService(MyAccessibilityService.class);
        // setupService creates the service but does not connect it, so the connect callback is
        // called here as the system would.
        service.onServiceConnected();
        idle();
        // Takes the most recently added window as the bar; the tests rely on connect adding it
        // last.
        bar = windows().get(windows().size() - 1);
    }

    private List<View> windows() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The shadow window manager lists the views added to the window manager.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    private static void settle() {
        // Advances the main looper by a second, so tasks delayed up to that long run, not only
        // those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void open(String pkg, String className) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(className);
        // Calls the service directly, as the system would deliver a window-state change for that
        // package and class.
        service.onAccessibilityEvent(event);
    }

    private void open(String pkg, int times) {
        for (int i = 0; i < times; i++) {
            // Uses the class name pkg.Main. The window-events test shows that a widget class such
            // as FrameLayout records nothing.
            open(pkg, pkg + ".Main");
        }
    }

    private void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        idle();
    }

    private void headset(int state) {
        // The state extra is 1 for plugged and 0 for unplugged; the window-events test finds it as
        // earjconn 1.0 on a later history.
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are 0. obtain takes the event from a pool, so it is
        // recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void tapHandle() {
        View handle = bar.findViewById(R.id.up_open_layout);
        touch(handle, MotionEvent.ACTION_DOWN, 10, 10);
        // A down and an up at the same point count as a tap, not a drag.
        touch(handle, MotionEvent.ACTION_UP, 10, 10);
        settle();
    }

    private boolean trayOpen() {
        return bar.findViewById(R.id.app_layout).getVisibility() == View.VISIBLE;
    }

    /** Taps every shown icon in order; each tap launches its app and starts closing the tray. */
    private List<String> launchEveryShownApp() {
        int[] icons = {R.id.mfa_app_img01, R.id.mfa_app_img02, R.id.mfa_app_img03, R.id.mfa_app_img04, R.id.mfa_app_img05};
        List<String> launched = new ArrayList<>();
        for (int icon : icons) {
            View view = bar.findViewById(icon);
            if (view.getVisibility() == View.VISIBLE) {
                view.performClick();
                // Reads the activity the tap started from the application's queue. A shown icon
                // that starts nothing makes this throw.
                launched.add(shadowOf(context).getNextStartedActivity().getComponent().getPackageName());
            }
        }
        settle();
        return launched;
    }

    private int trainedHistories() {
        // The default -1 means no count has been stored yet.
        return settings.getInt("trainning_history_count", -1);
    }

    private int dimen(String name) {
        // Looks up a dimension by name, so size steps can be written as strings like
        // main_arrow_width_4.
        return context.getResources().getDimensionPixelSize(
                context.getResources().getIdentifier(name, "dimen", context.getPackageName()));
    }

    @Test
    public void connectingShowsTheBarAsStoredAndDestroyingRemovesItAndStoresItsPlace() {
        // The test expects x 0 to give left gravity and y to be kept as stored. Alpha 0x80 should
        // reach the handle image and step 4 its width.
        settings.edit().putInt("last_position_x", 0).putInt("last_position_y", 123)
                .putInt("bar_ui_color", 0x80FF0000).putInt("bar_ui_size", 4).commit();
        connect();

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bar.getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.LEFT, params.gravity);
        assertEquals(123, params.y);
        ImageView handle = bar.findViewById(R.id.up_open_img);
        assertEquals(0x80, handle.getImageAlpha());
        assertEquals(dimen("main_arrow_width_4"), handle.getLayoutParams().width);
        assertFalse(trayOpen());

        // Clearing the settings first shows that onDestroy writes the position back, rather than
        // the old values simply remaining.
        settings.edit().clear().commit();
        service.onDestroy();
        assertFalse(windows().contains(bar));
        assertEquals(0, settings.getInt("last_position_x", -1));
        assertEquals(123, settings.getInt("last_position_y", -1));
    }

    @Test
    public void windowEventsOfLaunchableAppsAreRecordedWithTheDeviceState() {
        connect(MAIL, MAPS);
        broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        headset(1);
        // Two MAIL events and one MAPS event give two app rows and three histories. MAPS, id 1,
        // gets the third, stored with the headset and power flags at 1.0.
        open(MAIL, 2);
        open(MAPS, 1);
        // The launcher, widgets and apps without a launch intent record nothing.
        open("com.android.launcher", 1);
        open(MAIL, "android.widget.FrameLayout");
        open("com.android.systemui", 1);

        DbHandler db = new DbHandler(context);
        List<AppItem> apps = db.GetAppsAllAsc();
        assertEquals(2, apps.size());
        assertEquals(MAIL, apps.get(0).getPackageName());
        assertEquals(MAPS, apps.get(1).getPackageName());
        List<HistoryItem> histories = db.GetHistories();
        assertEquals(3, histories.size());
        assertTrue(histories.get(2).toString().startsWith("id : 1,"));
        assertTrue(histories.get(2).toString().contains("earjconn : 1.0, powerconn : 1.0"));
    }

    @Test
    public void withUsageAccessTheInputMethodCountsForTheAppInFront() {
        // The default input method names a keyboard package that is not installed as a launchable
        // app.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.keyboard/.Keyboard");
        settings.edit().putBoolean("usage", true).commit();
        connect(MAIL);
        open(MAIL, 1);
        // While usage access is off the keyboard is ignored; granting it again lets it count.
        service.setUsagePermission(false);
        open("com.example.keyboard", 1);
        service.setUsagePermission(true);
        long now = System.currentTimeMillis();
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE));
        // Usage stats show MAIL used a second ago, so with access granted the keyboard event
        // counts for MAIL.
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(MAIL).setFirstTimeStamp(now - 5000).setLastTimeStamp(now - 1000).setLastTimeUsed(now - 1000).build());

        open("com.example.keyboard", 1);

        DbHandler db = new DbHandler(context);
        // One app row and two histories, the second for id 0, MAIL's row; the keyboard gets no row
        // of its own.
        assertEquals(1, db.getAppsCount());
        assertEquals(2, db.GetHistories().size());
        assertTrue(db.GetHistories().get(1).toString().startsWith("id : 0,"));
    }

    @Test
    public void tappingTheHandleShowsTheNewestSavedAppsUpToTheCountAndAnIconLaunchesItsApp() {
        // The stored value "0" is the three-app count, so the tray shows three of the four saved
        // apps.
        settings.edit().putString("max_app_count", "0").commit();
        connect(MAIL, MAPS, MUSIC, VIDEO);
        open(MAIL, 1);
        open(MAPS, 1);
        open(MUSIC, 1);
        open(VIDEO, 1);

        tapHandle();
        assertTrue(trayOpen());
        // Newest saved first, VIDEO, MUSIC, MAPS; MAIL, the oldest, is left out.
        assertEquals(Arrays.asList(VIDEO, MUSIC, MAPS), launchEveryShownApp());
        assertFalse(trayOpen());
        // After the launches the tray has closed and the handle shows again.
        assertEquals(View.VISIBLE, bar.findViewById(R.id.up_open_layout).getVisibility());
    }

    @Test
    public void withNoSavedAppTheTrayStaysShutAndSaysSo() {
        connect();
        tapHandle();
        assertFalse(trayOpen());
        assertEquals(context.getString(R.string.not_learnned), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCloseArrowAndATouchOutsideCloseTheTrayUnlessThatIsTurnedOff() {
        connect(MAIL);
        open(MAIL, 1);
        tapHandle();
        bar.findViewById(R.id.bottom_right_close_layout).performClick();
        settle();
        assertFalse(trayOpen());

        tapHandle();
        // ACTION_OUTSIDE is what a window receives for a touch outside it. The outside-close
        // setting decides whether that closes the tray.
        touch(bar, MotionEvent.ACTION_OUTSIDE, 0, 0);
        settle();
        assertFalse(trayOpen());

        service.setOutsideTouchClose(false);
        tapHandle();
        touch(bar, MotionEvent.ACTION_OUTSIDE, 0, 0);
        settle();
        assertTrue(trayOpen());
    }

    private void drag(float fromX, float toX, float y) {
        View handle = bar.findViewById(R.id.up_open_layout);
        touch(handle, MotionEvent.ACTION_DOWN, fromX, y);
        touch(handle, MotionEvent.ACTION_MOVE, toX, y + 60);
        // While dragging, the bar keeps TOP|LEFT gravity in both drags, so x is measured from the
        // left edge.
        assertEquals(Gravity.TOP | Gravity.LEFT, ((WindowManager.LayoutParams) bar.getLayoutParams()).gravity);
        touch(handle, MotionEvent.ACTION_UP, toX, y + 60);
        settle();
    }

    @Test
    public void aDragMovesTheHandleAndReleaseSnapsItToTheNearerEdge() {
        connect(MAIL);
        int startY = ((WindowManager.LayoutParams) bar.getLayoutParams()).y;

        drag(300, 40, 200);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bar.getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.LEFT, params.gravity);
        // Released at x 40, nearer the left, the bar snaps to x 0 and keeps the 60-pixel move down
        // in y.
        assertEquals(0, params.x);
        assertEquals(startY + 60, params.y);
        // Only the close control on the snapped side takes clicks: top-left on the left edge,
        // bottom-right on the right.
        assertTrue(bar.findViewById(R.id.top_left_close_layout).hasOnClickListeners());
        assertFalse(bar.findViewById(R.id.bottom_right_close_layout).hasOnClickListeners());
        assertFalse(trayOpen());

        drag(40, 300, 200);
        // Released at x 300, it snaps right and gravity becomes TOP|RIGHT.
        assertEquals(Gravity.TOP | Gravity.RIGHT, ((WindowManager.LayoutParams) bar.getLayoutParams()).gravity);
        assertFalse(bar.findViewById(R.id.top_left_close_layout).hasOnClickListeners());
        assertTrue(bar.findViewById(R.id.bottom_right_close_layout).hasOnClickListeners());
    }

    @Test
    public void screenOnOpensTheTrayUnlessTurnedOffAndScreenOffClosesIt() {
        connect(MAIL);
        open(MAIL, 1);
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Screen on opens the tray when an app is saved and the popup setting is at its default,
        // on.
        assertTrue(trayOpen());
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertFalse(trayOpen());

        service.setScreenOnPopup(false);
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertFalse(trayOpen());
    }

    @Test
    public void screenOffRetrainsOnlyWhenEnoughNewHistoryHasCome() {
        connect(MAIL, MAPS, MUSIC);
        open(MAIL, 1);
        open(MAPS, 1);
        open(MUSIC, 1);
        Intent screenOff = new Intent(Intent.ACTION_SCREEN_OFF);
        broadcast(screenOff);
        // The first screen off trains on all three histories.
        assertEquals(3, trainedHistories());

        open(MAIL, 4);
        broadcast(screenOff);
        // Four new histories train nothing; a fifth makes 8 trained, and five more make 13.
        assertEquals(3, trainedHistories());
        open(MAIL, 1);
        broadcast(screenOff);
        assertEquals(8, trainedHistories());
        open(MAIL, 5);
        broadcast(screenOff);
        assertEquals(13, trainedHistories());
        // The threshold has grown to 6; while charging 5 are enough.
        open(MAIL, 5);
        broadcast(screenOff);
        assertEquals(13, trainedHistories());
        broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        broadcast(screenOff);
        assertEquals(18, trainedHistories());

        // Excluding an app changes the set and retrains; with two apps left, nothing more does.
        new DbHandler(context).updatePackageException(2, 1);
        broadcast(screenOff);
        // MUSIC, id 2, had one of the 18 histories, so retraining on the rest gives 17.
        assertEquals(17, trainedHistories());
        open(MAIL, 10);
        broadcast(screenOff);
        assertEquals(17, trainedHistories());
    }

    @Test
    public void settingsPushedToTheServiceReachTheBar() {
        connect(MAIL, MAPS, MUSIC, VIDEO);
        open(MAIL, 1);
        open(MAPS, 1);
        open(MUSIC, 1);
        open(VIDEO, 1);

        service.setBarOrientation(1);
        // Orientation 1 lays the bar out vertically, and the bottom-right close control then takes
        // no clicks.
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) bar.findViewById(R.id.main_layout)).getOrientation());
        assertFalse(bar.findViewById(R.id.bottom_right_close_layout).hasOnClickListeners());
        service.setFloatingBarColor(0x40112233);
        // Only the alpha byte, 0x40, is checked on the tray background.
        assertEquals(0x40, ((ImageView) bar.findViewById(R.id.tray_background)).getImageAlpha());
        service.setFloatingBarSize(0);
        assertEquals(dimen("app_icon_size_0"), bar.findViewById(R.id.mfa_app_img01).getLayoutParams().width);
        assertEquals(dimen("bar_cover_v_height_0"), bar.findViewById(R.id.bottom_right_close_img).getLayoutParams().height);
        service.setMaxAppCount(2);

        tapHandle();
        assertEquals(Arrays.asList(VIDEO, MUSIC), launchEveryShownApp());
    }

    @Test
    public void afterExclusionsRetrainingCompactsTheIdsAndExcludedAppsLeaveTheTray() {
        connect(MAIL, MAPS, MUSIC, VIDEO, NEWS);
        for (String app : new String[] {MAIL, MAPS, MUSIC, VIDEO}) {
            open(app, 3);
        }
        DbHandler db = new DbHandler(context);
        // Before retraining, ids follow first use: MAIL 0, MAPS 1, MUSIC 2, VIDEO 3. MAPS is
        // excluded.
        db.updatePackageException(1, 1);

        // Retraining renumbers the included apps from 0 in their old order and puts excluded ones
        // after them, so MAPS becomes 3 and its three histories follow it.
        service.reTrainAppData();

        List<String> order = new ArrayList<>();
        for (AppItem app : db.GetAppsAllAsc()) {
            order.add(app.getId() + " " + app.getPackageName() + " " + app.getException());
        }
        assertEquals(Arrays.asList("0 " + MAIL + " 0", "1 " + MUSIC + " 0", "2 " + VIDEO + " 0", "3 " + MAPS + " 1"), order);
        assertEquals(3, countIds(db, 3));

        tapHandle();
        // Compared as sets: only included apps are shown, whatever their order.
        assertEquals(new HashSet<>(Arrays.asList(MAIL, MUSIC, VIDEO)), new HashSet<>(launchEveryShownApp()));

        // A new app takes id 3, so the excluded app moves on to 4 and its launches follow it.
        open(NEWS, 1);
        open(MAPS, 1);
        // NEWS has one history at id 3; MAPS has its three earlier histories plus the new one at
        // id 4.
        assertEquals(Arrays.asList(1, 4), Arrays.asList(countIds(db, 3), countIds(db, 4)));
    }

    private static int countIds(DbHandler db, int id) {
        int count = 0;
        for (HistoryItem history : db.GetHistories()) {
            // Matches on HistoryItem's text form, which starts with the id.
            if (history.toString().startsWith("id : " + id + ",")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void theTrayShowsFirstTheAppWhoseHistoriesMatchTheCurrentState() {
        connect(MAIL, MAPS, MUSIC);
        Intent wifiOn = new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION).putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, true);
        Intent wifiOff = new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION).putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
        broadcast(wifiOn);
        broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // Each app gets eight histories under its own device state: MAIL with wifi and power, MAPS
        // with only the headset, MUSIC with none of them.
        open(MAIL, 8);
        broadcast(wifiOff);
        broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        headset(1);
        open(MAPS, 8);
        headset(0);
        open(MUSIC, 8);
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Screen off trains on all 24 histories before the tray is queried.
        assertEquals(24, trainedHistories());

        headset(1);
        tapHandle();
        // A plugged headset matches MAPS's histories, so MAPS comes first.
        assertEquals(MAPS, launchEveryShownApp().get(0));

        headset(0);
        broadcast(wifiOn);
        broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        tapHandle();
        List<String> shown = launchEveryShownApp();
        assertEquals(MAIL, shown.get(0));
        // Wifi and power match MAIL's histories, and all three saved apps are shown.
        assertEquals(3, shown.size());
    }

    private static List<Integer> nums(SQLiteDatabase db) {
        List<Integer> nums = new ArrayList<>();
        // try-with-resources closes the cursor; rows come back ordered by num.
        try (Cursor cursor = db.rawQuery("SELECT num FROM historydetails ORDER BY num", null)) {
            while (cursor.moveToNext()) {
                nums.add(cursor.getInt(0));
            }
        }
        return nums;
    }

    @Test
    public void deletingAHistoryRemovesOnlyTheRowWithThatNumber() {
        DbHandler db = new DbHandler(context);
        db.insertHistoryDetails(1, 0.5f, 1, 0, 0, 0, 0, 0, 0.2f);
        db.insertHistoryDetails(1, 0.6f, 1, 0, 0, 0, 0, 0, 0.2f);
        // The rows got nums 1 and 2. DeleteHistory takes a num, not an app id, since both rows
        // share id 1.
        db.DeleteHistory(1);
        assertEquals(Arrays.asList(2), nums(db.getReadableDatabase()));
    }

    @Test
    public void anAppsDatabaseAtVersion1Or2OpensAtVersion3WithItsRows() {
        // Version 1 stored num as a plain column and version 2 as an autoincrement key. Each pass
        // rebuilds that old schema from scratch.
        String[] historyKeys = {"num INTEGER", "num INTEGER PRIMARY KEY AUTOINCREMENT"};
        for (int version = 1; version <= 2; version++) {
            context.deleteDatabase("appsdb");
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("appsdb"), null);
            old.execSQL("CREATE TABLE appdetails(id INTEGER, package TEXT)");
            old.execSQL("CREATE TABLE historydetails(" + historyKeys[version - 1] + ", id INTEGER, time REAL, wificonn REAL,"
                    + " blueconn REAL, gpson REAL, earjconn REAL, powerconn REAL, weekend REAL, weekday REAL)");
            old.execSQL("INSERT INTO appdetails VALUES (0, ?)", new Object[] {MAIL});
            old.execSQL("INSERT INTO historydetails VALUES (7, 0, 0.5, 1, 0, 0, 0, 0, 0, 0.2)");
            old.execSQL("INSERT INTO historydetails VALUES (9, 0, 0.25, 0, 0, 1, 0, 0, 1, 0)");
            // Marks the file with the old version, so DbHandler opens an older database and has to
            // bring it to version 3.
            old.setVersion(version);
            old.close();

            DbHandler db = new DbHandler(context);
            List<AppItem> apps = db.GetAppsAllAsc();
            assertEquals(1, apps.size());
            assertEquals("id : 0, pkgName : " + MAIL + ", exception : 0", apps.get(0).toString());
            assertEquals(2, db.GetHistories().size());
            assertEquals(3, db.getReadableDatabase().getVersion());
            // From version 1 the histories are renumbered 1 and 2; from version 2 their nums 7 and
            // 9 are kept.
            assertEquals(version == 1 ? Arrays.asList(1, 2) : Arrays.asList(7, 9), nums(db.getReadableDatabase()));
            db.close();
        }
    }
}

/*
 * Drives the bar settings screen and the excluded-apps screen through their views. Each change is
 * checked for its stored preference or database row, for its preview or list state, and for the
 * string the bound RecordingService records. A fresh recorder is bound before each test and
 * cleared after it, so pushed holds only that test's calls.
 */
package com.go772.floatingai;

import static com.go772.floatingai.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.go772.floatingai.db.DbHandler;
import com.go772.floatingai.ui.detail.ExceptionAppActivity;
import com.pes.androidmaterialcolorpickerdialog.ColorPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    private final Resources resources = context.getResources();
    private RecordingService service;

    @Before
    public void bindService() {
        service = RecordingService.bind(context);
    }

    @After
    public void unbindService() {
        RecordingService.unbind();
    }

    private static MainActivity openBarSettings() {
        MainActivity activity = MainActivityTest.start();
        MainActivityTest.openFromDrawer(activity, R.id.nav_detail);
        return activity;
    }

    /**
     * Walks the tree depth first, parent before children, so found lists views in layout order.
     * The picker test relies on that order to tell the alpha slider from the red, green and blue
     * ones.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    @Test
    public void theSizeSeekBarStoresTheStepAndResizesThePreview() {
        MainActivity activity = openBarSettings();
        SeekBar size = activity.findViewById(R.id.size_seekBar);
        // With nothing stored, the seek bar opens at step 2.
        assertEquals(2, size.getProgress());

        size.setProgress(4);
        assertEquals(4, settings.getInt("bar_ui_size", -1));
        // Step 4 selects the _4 variant of each dimension: icon width, close-arrow height and tray
        // padding.
        assertEquals(resources.getDimensionPixelSize(R.dimen.app_icon_size_4), activity.findViewById(R.id.mfa_app_img04).getLayoutParams().width);
        assertEquals(resources.getDimensionPixelSize(R.dimen.close_arrow_size_4), activity.findViewById(R.id.bottom_right_close_img).getLayoutParams().height);
        assertEquals(resources.getDimensionPixelSize(R.dimen.app_tray_padding_4), activity.findViewById(R.id.app_tray_layout).getPaddingLeft());
        assertTrue(service.pushed.contains("size 4"));
    }

    @Test
    public void aColourChosenInThePickerIsStoredAndPushed() {
        MainActivity activity = openBarSettings();
        activity.findViewById(R.id.color_btn).performClick();
        ColorPicker picker = (ColorPicker) ShadowDialog.getLatestDialog();
        List<SeekBar> sliders = new ArrayList<>();
        collect(picker.getWindow().getDecorView(), SeekBar.class, sliders);
        // The first slider is alpha and starts at 0xBE. The test leaves it there, so the expected
        // colour keeps that alpha.
        assertEquals(0xBE, sliders.get(0).getProgress());

        sliders.get(1).setProgress(10);
        sliders.get(2).setProgress(20);
        sliders.get(3).setProgress(30);
        List<Button> buttons = new ArrayList<>();
        collect(picker.getWindow().getDecorView(), Button.class, buttons);
        // The first Button found in the picker's tree confirms the choice and closes the picker.
        buttons.get(0).performClick();

        // Alpha 0xBE with red 10, green 20 and blue 30 gives the int 0xBE0A141E.
        int chosen = Color.argb(0xBE, 10, 20, 30);
        assertEquals(chosen, settings.getInt("bar_ui_color", 0));
        assertFalse(picker.isShowing());
        assertTrue(service.pushed.contains("color " + chosen));
    }

    /**
     * Installs the three packages as launchable apps and stores them with ids 0, 1 and 2 before
     * the activity is built, so the list starts from those rows.
     */
    private ExceptionAppActivity openExcludedApps() {
        DbHandler db = new DbHandler(context);
        String[] packages = {"com.example.mail", "com.example.maps", "com.example.music"};
        for (int id = 0; id < packages.length; id++) {
            StartApp.installApp(context, packages[id], Intent.CATEGORY_LAUNCHER);
            db.insertAppDetails(id, packages[id]);
        }
        ExceptionAppActivity activity = Robolectric.buildActivity(ExceptionAppActivity.class).setup().get();
        idle();
        return activity;
    }

    private static View row(ExceptionAppActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Only rows the RecyclerView has bound have a holder; for any other position this returns
        // null and the caller fails.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private int exception(int id) {
        // Reads the flag by list index, which equals the id only while GetAppsAllAsc returns the
        // seeded ids 0 to 2 in ascending order.
        return new DbHandler(context).GetAppsAllAsc().get(id).getException();
    }

    @Test
    public void excludedAppsAreTickedIntoTheDatabaseAndAppliedOnBack() {
        ExceptionAppActivity activity = openExcludedApps();
        // The list runs by descending id: music (id 2) at position 0, maps (id 1) at 1 and mail
        // (id 0) at 2.
        assertEquals("music", ((TextView) row(activity, 0).findViewById(R.id.pkg_name)).getText().toString());
        assertEquals("mail", ((TextView) row(activity, 2).findViewById(R.id.pkg_name)).getText().toString());

        CheckBox maps = row(activity, 1).findViewById(R.id.pkg_chk);
        // Each tap writes the flag straight to the database: ticked gives 1, unticked gives 0.
        maps.performClick();
        assertEquals(1, exception(1));
        maps.performClick();
        assertEquals(0, exception(1));

        // Ticking music and then maps excludes two of the three apps. A tick on mail would leave
        // none included, so it is undone, mail's row stays 0 and a toast explains why.
        row(activity, 0).findViewById(R.id.pkg_chk).performClick();
        maps.performClick();
        CheckBox mail = row(activity, 2).findViewById(R.id.pkg_chk);
        mail.performClick();
        assertFalse(mail.isChecked());
        assertEquals(0, exception(0));
        assertEquals(context.getString(R.string.at_least_one), ShadowToast.getTextOfLatestToast());

        // Back after a change asks first. The positive button asks the service to retrain and then
        // closes the screen.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(service.pushed.contains("retrain"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upLeavesAtOnceWithoutChangesAndAsksAfterThem() {
        ExceptionAppActivity activity = openExcludedApps();
        // With nothing changed, up is handled at once and the screen finishes without a dialog.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());

        activity = openExcludedApps();
        row(activity, 0).findViewById(R.id.pkg_chk).performClick();
        // After one change, up returns false and keeps the screen open behind a confirmation. Its
        // negative button leaves without a retrain.
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertFalse(activity.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertFalse(service.pushed.contains("retrain"));
    }
}

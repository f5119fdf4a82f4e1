/*
 * Starts MainActivity under Robolectric and checks its start-up state, the drawer navigation, the
 * billing-driven ad banner, the permission-refusal dialog and the back-press flow with its exit
 * and review prompts. Other test classes reuse its static helpers to start the activity, run
 * posted main-thread work, reach the fragment on screen and open drawer entries. Each test begins
 * with an empty billing store, so no purchase exists unless the test adds one.
 */
package com.go772.floatingai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.go772.floatingai.ui.premium.PremiumActivity;
import com.go772.floatingai.util.ExitDialog;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void emptyStore() {
        BillingClient.resetForTest();
    }

    static MainActivity start() {
        // setup() runs create, start, resume and visible. idle then runs what those steps queued
        // on the main looper before the caller reads any view.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        // Runs every task already due on the main looper. Call it after any action whose effect is
        // queued rather than immediate.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment shownFragment(MainActivity activity) {
        // The NavHostFragment's child manager marks the fragment on screen as its primary
        // navigation fragment.
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    static void openFromDrawer(MainActivity activity, int itemId) {
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        // Performs the menu item as a drawer tap would, then idles so the navigation or the
        // started activity has happened.
        navigationView.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private static int destination(MainActivity activity) {
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    private SharedPreferences appStorage() {
        // Private store holding the premium_001 flag that a purchase sets and the screens read.
        return context.getSharedPreferences("app_storage", Context.MODE_PRIVATE);
    }

    private SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Clicks a button of the newest dialog. It throws ClassCastException if that dialog is not an
     * AlertDialog, such as the ExitDialog.
     */
    private static void click(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    @Test
    public void startShowsToolbarDrawerHomeAndTheBannerOfAnUnpaidInstall() {
        MainActivity activity = start();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(context.getString(R.string.menu_home), toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());
        assertEquals(R.id.nav_home, destination(activity));
        assertTrue(shownFragment(activity) instanceof PreferenceFragmentCompat);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        // The empty store holds no purchase, so the flag stays false and the banner is visible.
        assertFalse(appStorage().getBoolean("premium_001", false));
    }

    @Test
    public void aPurchaseInTheHistoryStoresPremiumAndShowsNoBannerNorExitDialog() {
        // A donation_001 record in the purchase history makes start store premium_001 and hide the
        // banner.
        BillingClient.addPurchaseHistoryForTest(new PurchaseHistoryRecord("donation_001"));
        MainActivity activity = start();
        assertTrue(appStorage().getBoolean("premium_001", false));
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());

        // Started again, the home screen reads the stored flag and prepares no exit dialog.
        activity = start();
        // The private field is read by reflection. With it null, back finishes the activity at
        // once.
        assertEquals(null, ReflectionHelpers.getField(shownFragment(activity), "mExitDialog"));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRefusedPermissionOffersAskingAgainOrLeaving() {
        MainActivity activity = start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A new int array is all zeros, which is PERMISSION_GRANTED, so only the first requested
        // permission reads as denied.
        int[] results = new int[request.requestedPermissions.length];
        results[0] = PackageManager.PERMISSION_DENIED;

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        click(DialogInterface.BUTTON_POSITIVE);
        // The positive button requests the permissions again, so the last request is a new object
        // and the activity stays open.
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
        assertFalse(activity.isFinishing());

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // A second refusal, answered with the negative button, finishes the activity.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() {
        MainActivity activity = start();

        openFromDrawer(activity, R.id.nav_detail);
        assertEquals(R.id.nav_detail, destination(activity));
        assertNotNull(activity.findViewById(R.id.color_btn));

        openFromDrawer(activity, R.id.nav_guide);
        ScrollView guide = (ScrollView) shownFragment(activity).getView();
        assertEquals(context.getString(R.string.guide_text), ((TextView) guide.getChildAt(0)).getText().toString());

        openFromDrawer(activity, R.id.nav_about);
        PreferenceFragmentCompat about = (PreferenceFragmentCompat) shownFragment(activity);
        assertEquals("Version " + BuildConfig.VERSION_NAME, about.findPreference("about_app").getSummary().toString());

        openFromDrawer(activity, R.id.nav_premium);
        Intent premium = shadowOf(activity).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
        // Premium opens as a separate activity, so the navigation destination stays home.
        assertEquals(R.id.nav_home, destination(activity));

        openFromDrawer(activity, R.id.nav_rating);
        Intent rating = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rating.getAction());
        assertEquals("market://details?id=com.go772.floatingai", rating.getDataString());
    }

    @Test
    public void backOnHomeCountsTheExitAndShowsTheExitDialogWhoseButtonsStayOrLeave() {
        MainActivity activity = start();

        // From an empty store, one back press leaves rate_our_app at 2 and shows the ExitDialog.
        activity.getOnBackPressedDispatcher().onBackPressed();
        ExitDialog dialog = (ExitDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(2, settings().getInt("rate_our_app", 0));

        dialog.findViewById(R.id.exit_dialog_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.getOnBackPressedDispatcher().onBackPressed();
        // The same dialog instance shows again, since cancel only dismissed it.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.exit_dialog_exit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void everyThirdCountedExitAsksForAReview() {
        // With 3 stored, back shows a review prompt instead of the ExitDialog. Its positive button
        // stores -100 and opens the market details link without finishing.
        settings().edit().putInt("rate_our_app", 3).commit();
        MainActivity activity = start();
        activity.getOnBackPressedDispatcher().onBackPressed();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(-100, settings().getInt("rate_our_app", 0));
        assertEquals("market://details?id=com.go772.floatingai", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(activity.isFinishing());

        // With 6 stored, the prompt appears again. Its negative button stores 7 and finishes the
        // activity.
        settings().edit().putInt("rate_our_app", 6).commit();
        activity = start();
        activity.getOnBackPressedDispatcher().onBackPressed();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(7, settings().getInt("rate_our_app", 0));
        assertTrue(activity.isFinishing());
    }
}

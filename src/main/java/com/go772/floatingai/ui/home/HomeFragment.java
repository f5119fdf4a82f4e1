/*
 * Runs the main settings screen: it mirrors the overlay, accessibility and usage-access grants in
 * three switches, sends display options to a running MyAccessibilityService, and decides what back
 * does. One shared change listener routes each preference by key and always accepts the new value;
 * onResume then resets the permission switches to the real grant state, because tapping a switch
 * only opens the matching system page. The back callback counts exits in shared preferences,
 * offers a review dialog on every third count, lets premium users leave at once and otherwise
 * shows an ExitDialog that initExitDialog pre-builds.
 */
package com.go772.floatingai.ui.home;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.go772.floatingai.R;
import com.go772.floatingai.service.MyAccessibilityService;
import com.go772.floatingai.util.ExitDialog;
import com.go772.floatingai.util.HandlerManager;
import com.go772.floatingai.util.HandlerRunnable;
import com.go772.floatingai.util.SettingUtil;

import java.util.List;

public class HomeFragment extends PreferenceFragmentCompat {
    private static final String TAG = "SettingsFragment";

    private Context mContext;

    // runnable
    private HandlerManager mHandlerManager = new HandlerManager();

    private SwitchPreferenceCompat mOverlayPref;
    private SwitchPreferenceCompat mAccessPref;
    private SwitchPreferenceCompat mUsagePref;
    private SwitchPreferenceCompat mOnPopPref;
    private SwitchPreferenceCompat mOutTouchPref;
    private LoadingPreference mLoadingPreference;
    private ListPreference mBarOriPref;
    private ListPreference mMaxAppPref;

    // settings res id
    private int[] mBarOriStr = {R.string.floating_bar_hori, R.string.floating_bar_vert};
    /**
     * These arrays run parallel to their string arrays and are indexed by the stored
     * ListPreference value, which is a position rather than a count: a stored "2" selects
     * max_app_5 and a count of 5.
     */
    private int[] mBarOriNum = {0, 1};
    private int[] mMaxAppStr = {R.string.max_app_3, R.string.max_app_4, R.string.max_app_5};
    private int[] mMaxAppNum = {3, 4, 5};

    /**
     * Read once from app_storage when the screen is created; it decides whether the exit dialog is
     * pre-built.
     */
    private boolean isPremium = false;

    // exit dialog
    private ExitDialog mExitDialog = null;
    /**
     * Exit counter loaded from default shared preferences, defaulting to 1. In memory it changes
     * only after the review button, so incremented values written on exit take effect the next
     * time the screen is created.
     */
    private int mRunOurAppCount = 0;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        mContext = getContext();

        setPreferencesFromResource(R.xml.home_pref, rootKey);

        // Added in code to the ai_learning_rate category; onResume refreshes its percentage each
        // time the screen returns.
        mLoadingPreference = new LoadingPreference(getContext());
        PreferenceCategory preferenceCategory = findPreference("ai_learning_rate");
        preferenceCategory.addPreference(mLoadingPreference);

        mOverlayPref = findPreference("overlay");
        mAccessPref = findPreference("accessibility");
        mUsagePref = findPreference(SettingUtil.PREFER_USAGE_PERMISSION);

        mBarOriPref = findPreference(SettingUtil.PREFER_FLOATING_BAR_ORIENT);
        String value = mBarOriPref.getValue();
        // The stored value string is parsed and used as an array index, so "0" shows
        // floating_bar_hori as the summary.
        int index = Integer.parseInt(value);
        mBarOriPref.setSummary(getResources().getString(mBarOriStr[index]));

        mMaxAppPref = findPreference(SettingUtil.PREFER_MAX_APP_COUNT);
        value = mMaxAppPref.getValue();
        index = Integer.parseInt(value);
        mMaxAppPref.setSummary(getResources().getString(mMaxAppStr[index]));

        mOnPopPref = findPreference(SettingUtil.PREFER_SCREEN_ON_POPUP);
        mOutTouchPref = findPreference(SettingUtil.PREFER_OUTSIDE_TOUCH_CLOSE);

        // All seven preferences share one listener, which tells them apart by type and key.
        setOnPreferenceChange(mOverlayPref);
        setOnPreferenceChange(mAccessPref);
        setOnPreferenceChange(mUsagePref);
        setOnPreferenceChange(mBarOriPref);
        setOnPreferenceChange(mMaxAppPref);
        setOnPreferenceChange(mOnPopPref);
        setOnPreferenceChange(mOutTouchPref);

        // Bound to this fragment's lifecycle, so the callback handles back only while the fragment
        // is started.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, mOnBackPressedCallback);

        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        mRunOurAppCount = sPref.getInt(SettingUtil.PREFER_RATE_OUR_APP, 1);

        // check premium whether
        isPremium = mContext.getSharedPreferences("app_storage", Context.MODE_PRIVATE).getBoolean("premium_001", false);

        // Premium users leave without the exit dialog, so it is pre-built only for the others.
        if (isPremium == false) {
            initExitDialog();
        }
    }

    /**
     * Runs before the preference stores newValue, so isChecked and getValue still hold the old
     * state. The permission switches only open settings pages; returning true lets the switch flip
     * anyway, and onResume later sets it to the real grant.
     */
    private Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (preference instanceof SwitchPreferenceCompat) {
                if (TextUtils.equals(preference.getKey(), "overlay")) {
                    requestOverlayPerm();
                } else if (TextUtils.equals(preference.getKey(), "accessibility")) {
                    // An unchecked switch here means the user is turning it on; without overlay
                    // permission a dialog asks for that first and turns the switch back off,
                    // otherwise the accessibility settings page opens. Turning it off opens the
                    // same page.
                    if (((SwitchPreferenceCompat) preference).isChecked() == false) {
                        if(mOverlayPref.isChecked() == false) {
                            showOverlayPermDialog();
                        } else {
                            requestAccessibilityPerm();
                        }
                    } else {
                        requestAccessibilityPerm();
                    }
                } else if (TextUtils.equals(preference.getKey(), SettingUtil.PREFER_USAGE_PERMISSION)) {
                    requestUsagePerm();
                } else if (TextUtils.equals(preference.getKey(), SettingUtil.PREFER_SCREEN_ON_POPUP)) {
                    // These options reach the service only when it is running and has a live
                    // instance; the preference still stores the new value either way.
                    boolean set = (boolean) newValue;
                    if (isServiceRunning(MyAccessibilityService.class)) {
                        MyAccessibilityService mai = MyAccessibilityService.getInstance();
                        if (mai != null) {
                            mai.setScreenOnPopup(set);
                        }
                    }
                } else if (TextUtils.equals(preference.getKey(), SettingUtil.PREFER_OUTSIDE_TOUCH_CLOSE)) {
                    boolean set = (boolean) newValue;
                    if (isServiceRunning(MyAccessibilityService.class)) {
                        MyAccessibilityService mai = MyAccessibilityService.getInstance();
                        if (mai != null) {
                            mai.setOutsideTouchClose(set);
                        }
                    }
                }
            } else if (preference instanceof ListPreference) {
                if (TextUtils.equals(preference.getKey(), SettingUtil.PREFER_FLOATING_BAR_ORIENT)) {
                    // newValue is the selected entry value; its index updates the summary right
                    // away because the preference has not stored the value yet.
                    int index = Integer.parseInt(newValue.toString());
                    mBarOriPref.setSummary(getResources().getString(mBarOriStr[index]));
                    if (isServiceRunning(MyAccessibilityService.class)) {
                        MyAccessibilityService mai = MyAccessibilityService.getInstance();
                        if (mai != null) {
                            mai.setBarOrientation(mBarOriNum[index]);
                        }
                    }
                } else if (TextUtils.equals(preference.getKey(), SettingUtil.PREFER_MAX_APP_COUNT)) {
                    int index = Integer.parseInt(newValue.toString());
                    mMaxAppPref.setSummary(getResources().getString(mMaxAppStr[index]));
                    if (isServiceRunning(MyAccessibilityService.class)) {
                        MyAccessibilityService mai = MyAccessibilityService.getInstance();
                        if (mai != null) {
                            // Sends the count from mMaxAppNum, not the index: index 1 sends 4.
                            mai.setMaxAppCount(mMaxAppNum[index]);
                        }
                    }
                }
            }
            return true;
        }
    };

    private void setOnPreferenceChange(Preference preference) {
        preference.setOnPreferenceChangeListener(onPreferenceChangeListener);
    }

    // overlay permission
    private boolean isOverlayPerm() {
        // Before API 23 overlay permission comes with installation, so it counts as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.canDrawOverlays(mContext);
    }

    private void requestOverlayPerm() {
        // Before API 23 there is no overlay settings page to open.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // The package URI points the overlay settings page at this app.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + mContext.getPackageName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Tells the user overlay permission must come first; both cancel and OK uncheck the
     * accessibility switch, undoing the flip the listener allowed.
     */
    private void showOverlayPermDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle(mContext.getResources().getString(R.string.accessibility_permission));
        String sb = mContext.getResources().getString(R.string.agree_permission_msg_first) +
                " " + mContext.getResources().getString(R.string.overlay_permission_summary);
        alertDialog.setMessage(sb);

        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mAccessPref.setChecked(false);
            }
        });
        alertDialog.setPositiveButton(mContext.getResources().getString(R.string.dialog_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mAccessPref.setChecked(false);
                        return;
                    }
                }).create().show();
    }

    // accessibility permission
    private boolean isAccessibilityPerm() {
        // Only enabled services with visual feedback are checked, and any one of them from this
        // app's package counts as granted.
        AccessibilityManager accessibilityManager = (AccessibilityManager)mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> accessibilityServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_VISUAL);

        for (int i = 0; i < accessibilityServices.size(); i++) {
            AccessibilityServiceInfo info = accessibilityServices.get(i);
            if (info.getResolveInfo().serviceInfo.packageName.equals(mContext.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    private void requestAccessibilityPerm() {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        startActivity(intent);
    }

    // usage permission
    private void requestUsagePerm() {
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private boolean isUsagePerm() {
        // Below API 21 this reports no access. Otherwise the app op decides first; when it is not
        // MODE_ALLOWED, for example MODE_DEFAULT, the PACKAGE_USAGE_STATS permission check
        // decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final AppOpsManager appOps = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
            if( appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                    mContext.getPackageName()) == AppOpsManager.MODE_ALLOWED ) {
                return true;
            }
            return mContext.checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED;
        }
        return false;
    }

    /**
     * Resyncs the three permission switches with the real grants each time the screen returns,
     * which covers coming back from a settings page. setChecked sets the switches directly, so the
     * change listener does not run here.
     */
    @Override
    public void onResume() {
        super.onResume();

        // check permission
        if (isOverlayPerm()) {
            mOverlayPref.setChecked(true);
        } else {
            mOverlayPref.setChecked(false);
        }
        if (isAccessibilityPerm()) {
            mAccessPref.setChecked(true);
        } else {
            mAccessPref.setChecked(false);
        }
        if (isUsagePerm()) {
            mUsagePref.setChecked(true);
            // The usage grant is also pushed to the service instance whenever one exists, without
            // checking the running-service list.
            MyAccessibilityService mai = MyAccessibilityService.getInstance();
            if (mai != null) {
                mai.setUsagePermission(true);
            }
        } else {
            mUsagePref.setChecked(false);
            MyAccessibilityService mai = MyAccessibilityService.getInstance();
            if (mai != null) {
                mai.setUsagePermission(false);
            }
        }

        // show ai learning rate
        checkAiLearningRate();
    }

    private void checkAiLearningRate() {
        mLoadingPreference.setAiPercentage();
    }

    /**
     * Matches by fully qualified class name among every running service.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return true;    // treat the service as running when the manager is unavailable
        }
        for (ActivityManager.RunningServiceInfo service: manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (serviceClass.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * initial dialog
     */
    private void initExitDialog() {
        // Builds the ExitDialog once and, on API 21 and up, calls create early so the dialog is
        // already built before the first back press. Its key listener returns true for every key,
        // so back never dismisses it.
        HandlerRunnable runnable = new HandlerRunnable() {
            @Override
            public void removeRunnable() {
                // Lets the runnable remove itself from the manager through this fragment.
                removePostRunnable(this);
            }

            @Override
            public void handleRun() {
                if (mExitDialog == null) {
                    mExitDialog = new ExitDialog(mContext);
                    mExitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            return true;
                        }
                    } );
                    mExitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mExitDialog.create();
                }
                return;
            }
        };
        // Posted through HandlerManager rather than run inline; once the fragment is destroyed
        // nothing is posted.
        runOnUiThread(runnable);
    }

    /*
     * system key definition
     */
    OnBackPressedCallback mOnBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // Shows the review dialog when the count is a positive multiple of 3: a stored 3 or 6
            // triggers it, 4 does not. After review stores -100, the count climbs back by one on
            // each non-premium exit.
            if (mRunOurAppCount > 0 && (mRunOurAppCount % 3) == 0) {  // show review app
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                alertDialog.setTitle(getResources().getString(R.string.menu_rating));
                alertDialog.setMessage(getResources().getString(R.string.app_review_msg));
                alertDialog.setCancelable(false);

                // OK button
                alertDialog.setPositiveButton(getResources().getString(R.string.banner_review),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(mContext);
                                SharedPreferences.Editor editor = sPref.edit();
                                // Stores -100 and mirrors it in memory, so a second back press in
                                // this session goes straight to the exit path.
                                editor.putInt(SettingUtil.PREFER_RATE_OUR_APP, -100);
                                editor.commit();

                                // Opens the app's store page through the market scheme; the
                                // activity stays open.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=com.go772.floatingai"));
                                startActivity(intent);
                                mRunOurAppCount = -100;
                            }
                        });
                // exit button
                alertDialog.setNegativeButton(getResources().getString(R.string.banner_exit),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(mContext);
                                SharedPreferences.Editor editor = sPref.edit();
                                // Leaving from the review dialog still advances the counter, so 3
                                // becomes 4 and the next prompt comes at 6.
                                editor.putInt(SettingUtil.PREFER_RATE_OUR_APP, mRunOurAppCount + 1);
                                editor.commit();

                                ((AppCompatActivity) mContext).finish();
                            }
                        });
                alertDialog.show();
            } else {
                // Premium status is read again here rather than taken from isPremium, so a flag
                // set after creation is seen; such users finish without the dialog or a count
                // update.
                SharedPreferences pref = mContext.getSharedPreferences("app_storage", Context.MODE_PRIVATE);
                boolean premiumCheck = pref.getBoolean("premium_001", false);
                if (premiumCheck) {
                    ((Activity) mContext).finish();
                    return;
                }

                // Fallback for when initExitDialog was skipped at creation or its posted runnable
                // has not run yet.
                if (mExitDialog == null) {
                    mExitDialog = new ExitDialog(mContext);
                    mExitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            return true;
                        }
                    } );
                    mExitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mExitDialog.create();
                    }
                }

                // Keeps a second dialog from stacking while one is showing; each dialog shown
                // advances the stored counter by one, so 2 becomes 3 and back on a later visit
                // offers the review.
                if (mExitDialog != null && mExitDialog.isShowing() == false) {
                    SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences.Editor editor = sPref.edit();
                    editor.putInt(SettingUtil.PREFER_RATE_OUR_APP, mRunOurAppCount + 1);
                    editor.commit();
                    mExitDialog.showAdDialog();
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandlerManager = null;
    }

    /*
     * Handler Runnable manager
     */

    public void runOnUiThread(Object object) {
        // mHandlerManager is null after onDestroy, which makes this a no-op; only HandlerRunnable
        // objects are posted, and any other object is ignored.
        if (mHandlerManager != null) {
            if (object instanceof HandlerRunnable) {
                mHandlerManager.runOnUiThread((HandlerRunnable) object);
            }
        }
    }

    public void removePostRunnable(Object object) {
        if (mHandlerManager != null) {
            mHandlerManager.removePostRunnable(object);
        }
    }
}

/*
 * Tracks which apps the user opens, so the floating bar's FloatingAppView can build an app
 * history. Window accessibility events are reduced to a package name, which the view maps to an
 * app id before recording a history entry for that id. onServiceConnected publishes the instance
 * through a static field, puts the home launcher on the ignore list, shows the view and reapplies
 * the stored usage-access flag. When usage access is on, events from the default input method are
 * credited to the most recently used app the view has already saved. Settings screens reach the
 * view through getInstance and the setters, which only log once the view has been dropped.
 */
package com.go772.floatingai.service;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import androidx.preference.PreferenceManager;

import com.go772.floatingai.util.SettingUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class MyAccessibilityService extends AccessibilityService {
    private static String TAG = "MyAccessibilityService";
    private Context mContext;
    /**
     * Set on connect and cleared on unbind, so callers of getInstance must expect null.
     */
    private static MyAccessibilityService mAIServiceInstance;
    private ArrayList<String> mExceptAppList = new ArrayList<>();

    private FloatingAppView faView = null;
    private boolean mUsagePermission = false;
    private UsageStatsManager mUsageStatsManager;
    /**
     * Makes setUsagePermission look up UsageStatsManager and the input method package only once
     * per service instance.
     */
    private boolean isImeSaved = false;
    /**
     * Package part of the default input method id; null until usage access is first granted.
     */
    private String mImePkg;

    @Override
    public void onInterrupt() {
        Log.d(TAG, "onInterrupt");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mAIServiceInstance = null;
        return super.onUnbind(intent);
    }

    public static MyAccessibilityService getInstance(){
        return mAIServiceInstance;
    }

    @Override
    public void onServiceConnected() {
        mAIServiceInstance = this;
        // mContext is assigned only here, so every method that uses it assumes the service has
        // already connected.
        if (mContext == null) {
            mContext = this;
        }

        /* Find launcher App */
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // The package that handles the home intent is put on the ignore list, so launcher screens
        // never count as app use.
        ResolveInfo res =  getPackageManager().resolveActivity(intent, 0);
        if (res.activityInfo != null) {
            mExceptAppList.add(res.activityInfo.packageName);
        }

        if (faView == null) {
            // The view is kept and reused on a later connect; only stopACService drops it.
            faView = new FloatingAppView((Application)mContext.getApplicationContext());
        }
        faView.show();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        mUsagePermission = settings.getBoolean(SettingUtil.PREFER_USAGE_PERMISSION, false);
        // Reapplies the stored flag so the input method lookup also happens at startup when access
        // was granted earlier.
        setUsagePermission(mUsagePermission);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        String className = (String) event.getClassName();
        if (className == null) {
            return;
        }

        // Events whose source class name contains "widget", such as android.widget view classes,
        // are dropped before any package lookup.
        if (className.contains("widget")) {
            return;
        }

        String topPkg = null;
        String pkg = (String) event.getPackageName();
        if (pkg == null) {
            return;
        }

        // Packages in this list stay ignored for the rest of the service's life. That is the
        // launcher plus every package found not launchable; only the IME leaves it, when usage
        // access is granted.
        if (mExceptAppList.contains(pkg)) {
            return;
        }

        // A package's first event decides its fate: it is saved for good, or put on the ignore
        // list if it has no launch intent.
        if (!faView.isAlreadySavedApp(pkg)) {
            // The input method check comes before the launch check, so a launchable keyboard is
            // still redirected to the foreground app while usage access is on.
            if (pkg.equals(mImePkg) && mUsagePermission) {
                // Events from the IME belong to the app in the foreground
                topPkg = getTopPackageName();
                if (topPkg == null) {
                    return;
                }
                // getTopPackageName only returns packages the view has already saved, so the id
                // lookup below finds this one.
                pkg = topPkg;
            } else {
                if (!isLaunchableApp(pkg, className)) {
                    mExceptAppList.add(pkg);
                    return;
                }
                faView.saveAppId(pkg);
            }
        }

        // Reached for packages saved earlier, packages saved just now, and input method events
        // redirected to the foreground app.
        int appId = faView.getSaveAppIdFromPkg(pkg);

        faView.saveAppHistoryData(appId);
    }

    /**
     * A package counts as launchable when the package manager returns a launch intent for it.
     */
    private boolean isLaunchableApp(String pkg, String className) {
        Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(pkg);

        if (launchIntent == null) {
            return false;
        }

        return true;
    }

    /**
     * Returns null for a null or empty name, for API levels below 21, or when the package is not
     * installed.
     */
    public Drawable getPackageIcon(String pkg) {
        PackageManager pm = mContext.getPackageManager();
        Drawable icon = null;

        try {
            if (pkg != null && !pkg.equals("")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    icon = pm.getApplicationIcon(pkg);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "failed to get app icon");
        }

        return icon;
    }

    /**
     * Clearing faView makes later setter calls log an error instead of touching a hidden view.
     */
    private void stopACService() {
        Log.d(TAG, "stopACService");
        if (faView != null) {
            faView.hide();
            faView = null;
        }

        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();

        stopACService();
    }

    /**
     * Returns the most recently used saved package among the five newest usage entries from the
     * last 1,000,000 ms (about 16.7 minutes), or null.
     */
    private String getTopPackageName() {
        long ts = System.currentTimeMillis();
        String topPackageName = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mUsageStatsManager == null) {
                return null;
            }

            List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, ts - 1000 * 1000, ts);
            if (stats != null) {
                SortedMap<Long, UsageStats> runningTask = new TreeMap<>();
                for (UsageStats usageStats : stats) {
                    // Keying by last-used time sorts the entries in ascending order; entries with
                    // the same timestamp replace each other.
                    runningTask.put(usageStats.getLastTimeUsed(), usageStats);
                }
                if (!runningTask.isEmpty()) {
                    List<Map.Entry<Long, UsageStats>> mapentries = new ArrayList<>(runningTask.entrySet());

                    // Look at the five most recently used apps
                    for (int i = mapentries.size()-1; i >= Math.max(0, mapentries.size() - 5); i--) {
                        String pkgName = mapentries.get(i).getValue().getPackageName();
                        if (faView.isAlreadySavedApp(pkgName)) {
                            return pkgName;
                        }
                    }
                } else {
                    Log.d(TAG, "No topPackageName");
                }
            } else {
                Log.d(TAG, "UsageState is null");
            }
        } else {
            Log.d(TAG, "sdk problem");
        }

        // Only reached when nothing matched, so the result here is always null.
        return topPackageName;
    }

    /**
     * Each setter forwards to the view only while it exists; otherwise it logs and the change is
     * lost for this instance.
     */
    public void setBarOrientation(int orientation) {
        if (faView != null) {
            faView.setBarOrientation(orientation);
        } else {
            Log.e(TAG, "FA View is null");
        }
    }

    public void setMaxAppCount(int maxAppCount) {
        if (faView != null) {
            faView.setMaxAppCount(maxAppCount);
        } else {
            Log.e(TAG, "FA View is null");
        }
    }

    public void setScreenOnPopup(boolean isScreenOnPopup) {
        if (faView != null) {
            faView.setScreenOnPopup(isScreenOnPopup);
        } else {
            Log.e(TAG, "FA View is null");
        }
    }

    public void setOutsideTouchClose(boolean outsideTouchClose) {
        if (faView != null) {
            faView.setOutsideTouchClose(outsideTouchClose);
        } else {
            Log.e(TAG, "FA View is null");
        }
    }

    /**
     * The default input method setting holds a component name such as
     * "com.example.ime/.ImeService", and the text before the first "/" is its package.
     */
    public void setUsagePermission(boolean validUsagePermission) {
        mUsagePermission = validUsagePermission;
        if (mUsagePermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isImeSaved) {
            mUsageStatsManager = (UsageStatsManager)mContext.getSystemService(Context.USAGE_STATS_SERVICE);
            String defaultIme  = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
            String[] splitIme = defaultIme.split("/");
            mImePkg = splitIme[0];
            isImeSaved = true;
        }
        // The IME may have been found not launchable while usage access was off.
        if (mUsagePermission) {
            mExceptAppList.remove(mImePkg);
        }
    }

    public void setFloatingBarColor(int color) {
        if (faView != null) {
            faView.setFloatingBarColor(color);
        } else {
            Log.e(TAG, "FA View is null");
        }
    }

    public void setFloatingBarSize(int sizeStep) {
        if (faView != null) {
            faView.setFloatingBarSize(sizeStep);
        } else {
            Log.e(TAG, "FA View is null");
        }
    }

    public void reTrainAppData() {
        if(faView != null) {
            faView.reTrainAppData();
        } else {
            Log.e(TAG, "FA View is null");
        }
    }
}

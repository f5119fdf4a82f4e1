/*
 * Lists the apps stored in the local database with their installed labels and exception flags, and
 * asks on exit whether to apply edits. onCreate sets up a vertical RecyclerView and fills it once
 * from DbHandler, turning each AppItem into an AppStoreData row for AppRecyclerAdapter. The
 * isChanged flag starts false and is set only through setExceptionListChanged; while it stays
 * false, back and the up arrow close the screen directly. Once it is set, both routes show a
 * dialog whose yes button asks a running MyAccessibilityService to retrain its app data before
 * finishing.
 */
package com.go772.floatingai.ui.detail;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.go772.floatingai.R;
import com.go772.floatingai.db.AppItem;
import com.go772.floatingai.db.DbHandler;
import com.go772.floatingai.service.MyAccessibilityService;

import java.util.ArrayList;
import java.util.List;

public class ExceptionAppActivity extends AppCompatActivity {
    private static final String TAG = "ExceptionAppActivity";

    private Context mContext;
    private PackageManager mPackageManager;
    /**
     * Set by setExceptionListChanged and never cleared here; it decides whether leaving the screen
     * goes through the apply dialog.
     */
    private boolean isChanged = false;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exception_app_main);
        mContext = this;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);        // size of items will not change because of the content of the RecyclerView

        loadTrainAppList();
    }

    /**
     * Builds one row for each stored app, in the order GetAppsAllDesc returns them, using the item
     * id as seq; an empty table gives an empty list and an empty adapter.
     */
    private void loadTrainAppList() {
        String appName;
        List<AppStoreData> trainAppList = new ArrayList<AppStoreData>();

        DbHandler dbHandler = new DbHandler(this);
        List<AppItem> exAppList = dbHandler.GetAppsAllDesc();

        for (AppItem item: exAppList) {
            String pkgName = item.getPackageName();
            // A package that is no longer installed gets an empty label but keeps its row.
            appName = getAppName(pkgName);
            int seq = item.getId();
            int exception = item.getException();

            AppStoreData data = new AppStoreData(pkgName, appName, seq, exception);
            trainAppList.add(data);
        }

        AppRecyclerAdapter recyclerAdapter = new AppRecyclerAdapter(this, trainAppList);
        recyclerView.setAdapter(recyclerAdapter);
    }

    /**
     * Resolves a package name to its user-visible label, fetching the PackageManager on first use
     * and caching it. Null or empty names skip the lookup, and an unknown package is logged and
     * also returns the empty string.
     */
    private String getAppName(String pkgName) {
        if (mPackageManager == null) {
            mPackageManager = getPackageManager();
        }
        String name = "";
        try {
            if (pkgName != null && pkgName.equals("") == false) {
                ApplicationInfo appInfo = mPackageManager.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
                name = (String) mPackageManager.getApplicationLabel(appInfo);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "failed to get app icon");
        }
        return name;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled here; with pending changes it shows the dialog and returns
        // false, leaving the dialog to finish the activity.
        switch(item.getItemId()) {
            case android.R.id.home:
                if (isChanged) {
                    showApplyExceptionDialog();
                    return false;
                }
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setExceptionListChanged() {
        isChanged = true;
    }

    /**
     * Intercepts the back key only when edits are pending, so the dialog decides when to finish;
     * other keys, and back with an unchanged list, fall through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 뒤로 가기 버튼 클릭
        if(keyCode == KeyEvent.KEYCODE_BACK && isChanged) {
            showApplyExceptionDialog();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showApplyExceptionDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getResources().getString(R.string.exception_apply_title));
        alertDialog.setMessage(getResources().getString(R.string.exception_apply_msg));
        // Not cancelable, so the user must pick yes or no; both choices finish the activity, and
        // only yes retrains.
        alertDialog.setCancelable(false);

        // yes button
        alertDialog.setPositiveButton(getResources().getString(R.string.dialog_yes),
                new DialogInterface.OnClickListener() {
                    // Retraining needs both a running service and a live static instance; if
                    // either is missing, the activity still finishes without retraining.
                    public void onClick(DialogInterface dialog, int which) {
                        //  update data
                        if (isServiceRunning(MyAccessibilityService.class)) {
                            Log.d(TAG, "MAI is running");
                            MyAccessibilityService mai = MyAccessibilityService.getInstance();
                            if (mai != null) {
                                mai.reTrainAppData();
                            }
                        }
                        ((Activity) mContext).finish();
                        return;
                    }
                });
        // no button
        alertDialog.setNegativeButton(getResources().getString(R.string.dialog_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity) mContext).finish();
                    }
                });
        alertDialog.show();
    }

    /**
     * Matches the service by fully qualified class name against every running service the
     * ActivityManager reports.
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

}

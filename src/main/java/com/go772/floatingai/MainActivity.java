/*
 * Sets up the main screen (a toolbar, a navigation drawer tied to a navigation controller, a
 * runtime permission request) and shows a banner ad only to users not marked premium. A
 * "premium_001" flag in the "app_storage" preferences drives the ads. If the flag is false at
 * creation, a BillingManager2 connects to the billing service, and its setup callback queries
 * in-app purchase history. A history with any record sets the flag and keeps the banner unloaded;
 * a failed setup, a failed query or an empty history calls initAds. Each resume rereads the flag
 * to hide a loaded banner, and the lifecycle callbacks pause, resume and destroy it.
 */
package com.go772.floatingai;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.go772.floatingai.billing.BillingManager2;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import java.util.List;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    /**
     * Built in onCreate with six top-level destinations and the drawer, and reused by
     * onSupportNavigateUp, so it must exist before the up button is handled.
     */
    private AppBarConfiguration mAppBarConfiguration;

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    final static int PERMISSION_REQUEST_CODE = 1;
    /**
     * onRequestPermissionsResult reads grantResults by position, with index 0 as fine location
     * through index 5 as Wi-Fi state, so reordering this array changes which flag each result
     * sets.
     */
    private final String[] PERMISSIONS = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.INTERNET,
            android.Manifest.permission.ACCESS_NETWORK_STATE,
            android.Manifest.permission.ACCESS_WIFI_STATE
    };

    /**
     * Created only when the stored premium flag is false, so it stays null for users already
     * marked premium.
     */
    private BillingManager2 mBillingManager;
    private SharedPreferences mSpref = null;
    /**
     * Stays null until initAds runs, which is why the lifecycle callbacks check it before pausing,
     * resuming or destroying.
     */
    private AdView mAdView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_home, R.id.nav_detail, R.id.nav_premium, R.id.nav_rating, R.id.nav_guide, R.id.nav_about)
                .setDrawerLayout(drawer)
                .build();
        // The controller is looked up through the host fragment in the inflated layout, so
        // setContentView must come first.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);
        NavigationUI.setupWithNavController(navigationView, navController);

        // The request is asynchronous, so loadinitialData runs right away whatever the user
        // answers.
        if (!hasPermissions(PERMISSIONS)) {
            requestNecessaryPermissions(PERMISSIONS);
        }

        loadinitialData();
    }

    private void loadinitialData() {

        // Mode 0 is Context.MODE_PRIVATE; the purchase-history listener here and BillingManager2's
        // consume listener write the same file and key.
        mSpref = getSharedPreferences("app_storage", 0);
        boolean premiumFlag = mSpref.getBoolean("premium_001", false);

        // Users already marked premium skip billing setup entirely, so their banner is never
        // loaded.
        if (false == premiumFlag) {
            // 결제 정보 기반으로 광고 표시
            initBillingManager();
        }
    }

    private void initBillingManager() {
        // Called when the connection started by the BillingManager2 constructor completes; the
        // history query waits for this because the client can be queried only after a successful
        // setup.
        BillingClientStateListener billingStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // 결제 정보 복원하고, 광고 유무를 판단한다.
                    mBillingManager.getPurchaseHistory(BillingClient.SkuType.INAPP, mPHRListener);
                } else {
                    // Any setup error shows ads, since premium status cannot be confirmed.
                    initAds();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        };
        // The constructor also starts the connection with this listener, so no separate connect
        // call is needed.
        mBillingManager = new BillingManager2(this, billingStateListener);
    }

    /**
     * Treats any non-empty in-app history under an OK code as premium, without checking which
     * product was bought. For example, one record saves the flag as true and skips initAds; a null
     * or empty list, or any other response code, leads to initAds.
     */
    private PurchaseHistoryResponseListener mPHRListener = new PurchaseHistoryResponseListener() {
        @Override
        public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
            boolean premiumFlag = false;
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if(null != purchaseHistoryRecordList && purchaseHistoryRecordList.size() > 0) {
                    // Persisting the flag lets later launches skip billing setup in
                    // loadinitialData.
                    SharedPreferences.Editor edit = mSpref.edit();
                    edit.putBoolean("premium_001", true);
                    edit.apply();

                    premiumFlag = true;

                    for (int i=0;i<purchaseHistoryRecordList.size();i++ ) {
                        PurchaseHistoryRecord tmpRecord = purchaseHistoryRecordList.get(i);
                    }
                }
            }

            if (false == premiumFlag) {
                initAds();
            }
        }
    };

    /**
     * This is the only place the banner is made visible and loaded; onResume hides it again if the
     * flag is later set.
     */
    private void initAds() {
        /* 광고 관리 */
        mAdView = findViewById(R.id.adView);
        mAdView.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // Returns true when the controller handles up, including opening the drawer from a
        // top-level destination; otherwise it falls back to the default up behavior.
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }

    /**
     * Returns false at the first permission not granted, and true for an empty array.
     */
    private boolean hasPermissions(String[] permissions) {
        int result;

        //스트링 배열에 있는 퍼미션들의 허가 상태 여부 확인
        for (String perms : permissions) {

            result = checkCallingOrSelfPermission(perms);

            if (result != PackageManager.PERMISSION_GRANTED) { //퍼미션 허가 안된 경우
                return false;
            }
        }

        //모든 퍼미션이 허가되었음
        return true;
    }

    /**
     * Below API 23 permissions are granted at install time, so nothing is requested there.
     */
    private void requestNecessaryPermissions(String[] permissions) {
        //마시멜로( API 23 )이상에서 퍼미션 요청
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, PERMISSION_REQUEST_CODE);
        }
    }

    //퍼미션 확인 및 처리
    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        boolean bIsAllPass;
        boolean bFineLocation;
        boolean bReadExternal;
        boolean bWriteExternal;
        boolean bNetwork;
        boolean bNetState;
        boolean bNetWifi;

        // An empty grantResults array means the request was interrupted, and it is ignored.
        if (permsRequestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0) {
            bFineLocation = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            bReadExternal = grantResults[1] == PackageManager.PERMISSION_GRANTED;
            bWriteExternal = grantResults[2] == PackageManager.PERMISSION_GRANTED;
            bNetwork = grantResults[3] == PackageManager.PERMISSION_GRANTED;
            bNetState = grantResults[4] == PackageManager.PERMISSION_GRANTED;
            bNetWifi = grantResults[5] == PackageManager.PERMISSION_GRANTED;

            //위치 정보와 기본 저장소에 대한 권한이 획득된 경우
            bIsAllPass = bFineLocation && bReadExternal && bWriteExternal && bNetwork && bNetState && bNetWifi;

            // If any of the six permissions is denied, the user gets a dialog explaining why and
            // offering to ask again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!bIsAllPass) {
                    showDialogforPermission(getResources().getString(R.string.agree_permission_msg));
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must choose: yes re-requests the whole
     * PERMISSIONS list, which comes back through onRequestPermissionsResult, and no closes the
     * activity.
     */
    private void showDialogforPermission(String msg) {
        AlertDialog.Builder myDialog = new AlertDialog.Builder(this);
        myDialog.setTitle(getResources().getString(R.string.agree_permission_title));
        myDialog.setMessage(msg);
        myDialog.setCancelable(false);
        myDialog.setPositiveButton(getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(PERMISSIONS, PERMISSION_REQUEST_CODE);
                }
            }
        });
        myDialog.setNegativeButton(getResources().getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                finish();
            }
        });
        myDialog.show();
    }

    @Override
    public void onPause() {
        if(null != mAdView)
            mAdView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rereads the flag on every resume, so a purchase made while away (the consume listener
        // writes the same key) hides and pauses a banner that is already loaded.
        if(mSpref == null)
            mSpref = this.getSharedPreferences("app_storage", 0);
        boolean premiumFlag = mSpref.getBoolean("premium_001", false);

        if(null != mAdView) {
            if(false == premiumFlag) {
                mAdView.resume();
            } else {
                mAdView.pause();
                mAdView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        if(null != mAdView) {
            // Releases the banner's resources before the activity is torn down.
            mAdView.destroy();
        }
        super.onDestroy();
    }
}

/*
 * Shows a floating overlay handle docked to the left or right screen edge that opens a tray of up
 * to five app icons. The icons come from the most recently added apps while fewer than three apps
 * are trained, and otherwise from a native model queried with time-of-day, weekday and
 * device-state features. The constructor inflates the views, loads preferences and the app
 * database, and may retrain. It then registers a receiver that tracks Wi-Fi, Bluetooth, GPS,
 * headset and power state and, on screen off, retrains once enough new history has built up.
 * show() attaches the window; hide() saves the handle position and retraining threshold, detaches
 * the window and unregisters the receiver. mSafeController gates tray open and close so that
 * animations do not overlap.
 */
package com.go772.floatingai.service;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.view.ViewCompat;

import com.go772.floatingai.R;
import com.go772.floatingai.db.AppItem;
import com.go772.floatingai.db.DbHandler;
import com.go772.floatingai.db.HistoryItem;
import com.go772.floatingai.db.JNIClass;
import com.go772.floatingai.util.SettingUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Holds one overlay window made of a draggable handle (uOpenController) and a sliding tray
 * (mAppLayout), plus the in-memory app id maps that mirror DbHandler.
 */
public class FloatingAppView {
    private static final String TAG = "FloatingAppView";

    private Context mContext;
    /**
     * Root view from floating_app_view; this is what windowManager adds, moves and removes.
     */
    private RelativeLayout contentsLayout;
    private RelativeLayout uOpenController;
    private RelativeLayout mAppLayout;
    private LinearLayout mAppMainLayout;
    private LinearLayout mAppTrayLayout;
    private ImageView mTrayBackgroundView;
    private LinearLayout tlCloseController;
    private LinearLayout brCloseController;
    private ImageView uOpenImage;
    private ImageView tlCloseImage;
    private ImageView brCloseImage;
    /**
     * True when the bar is docked to the right edge (gravity RIGHT, left arrow image, tray hidden
     * at +width); false for the left edge (hidden at -width). hide() persists it as 1 or 0 in
     * PREFER_LAST_POS_X.
     */
    private boolean mUpController = true;
    /**
     * Set only after the open animation finishes and cleared when the tray turns GONE;
     * mAutoCloseTouchListener reads it so that an outside touch mid-animation does not close the
     * tray.
     */
    private boolean isOpened = false;

    /**
     * Fixed five slots; updateAppListUI fills them from index 0 and hides the rest.
     */
    private ImageView[] iconImages = new ImageView[5];
    private WindowManager windowManager;
    /**
     * Window layout for contentsLayout. After a drag, x is reset to 0 and gravity picks the edge,
     * so y is the only saved coordinate.
     */
    private WindowManager.LayoutParams paramsF;

    /**
     * Last raw touch point of a drag. It only advances once movement passes the 30px threshold, so
     * small jitters add up until they cross it.
     */
    private float xPos;
    private float yPos;
    private boolean isMove = false;
    /**
     * Half of 42dp in pixels, subtracted from the finger's raw x while dragging so the handle sits
     * under the finger. At density 2.0 this is 84 / 2 = 42px.
     */
    private int mControlHeight;
    private boolean isAttached = false;
    /**
     * Screen size read once in loadSavedData and used to pick which edge a dropped handle snaps
     * to.
     */
    private Point mDisplaySize;

    /**
     * Package names to show, in order. An entry is null when an id has no match in mAppList, and
     * such entries get no icon.
     */
    private ArrayList<String> predAppList = new ArrayList<>();

    /**
     * 0 lays the tray out horizontally; any other value lays it out vertically.
     */
    private int mBarOrientation = 0;
    /**
     * Upper bound on icons shown. loadSavedData sets it to the stored preference + 3 (default "2"
     * gives 5), while setMaxAppCount stores its argument as is.
     */
    private int mMaxAppCount = 5;
    private boolean mScreenOnPopup = true;
    private boolean mOutsideTouchClose = true;

    private BroadcastReceiver mUserSettingReceiver = null;
    /**
     * Device-state features, each 0.0 or 1.0. The receiver updates them, registerUserSettingStatus
     * seeds them, and they are both saved with each history row and sent to the model at
     * prediction time.
     */
    private float mWifiConnectionState = 0.0f;
    private float mBluetoothConnectionState = 0.0f;
    private float mGpsOnOffState = 0.0f;
    private float mEarjackConnectionState = 0.0f;
    private float mPowerConnectionState = 0.0f;

    private DbHandler mDbHandler = null;
    /**
     * Package name to id for every stored app, including excluded ones.
     */
    private HashMap<String, Integer> mTotalAppList = new HashMap<String, Integer>();
    /**
     * Package name to id for non-excluded apps only; these ids are what the model predicts and
     * what fallback ordering uses.
     */
    private HashMap<String, Integer> mAppList = new HashMap<String, Integer>();
    /**
     * History count recorded at the last training; isEnoughDataForTraining compares the current
     * count against it.
     */
    private int mHistoriesCnt = 0;
    /**
     * Number of non-excluded apps at the last training. A mismatch with the database or mAppList
     * triggers retraining, and a value under 3 makes predictions fall back to recency.
     */
    private int mTrainAppCnt = 0;
    private Handler mHandler;
    /**
     * Minimum number of new history rows before a screen-off retrain. It starts at 5, is reset to
     * 5 whenever the app set changes, and grows by one every second retrain up to 10.
     */
    private int mBoundaryCnt = 5;
    /**
     * Toggles between 0 and 1 on each accepted retrain so that mBoundaryCnt grows only on every
     * second one.
     */
    private int mBoundaryUnit = 0;
    /**
     * Suffix used to look up size-specific dimen resources by name, e.g. size 2 reads
     * "app_icon_size_2".
     */
    private int mBarUiSize;
    /**
     * Path of the native model file, written by trainPredData and read by getPredApps.
     */
    private String mMLfile = "";

    /**
     * Gate for setAppListVisible. It is cleared when a show or hide animation starts and set again
     * once the tray settles (visibility listener), after the first layout in show(), on screen on
     * or off, and in setBarOrientation.
     */
    private boolean mSafeController = false;

    // For Popup Tray Open and Close
    private ViewTreeObserver.OnGlobalLayoutListener mAppTrayVisibilityListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Runs on every layout pass. The tag holds the last visibility seen, so the
                    // branches below fire only on an actual change; the tag is seeded in
                    // initializeUiSettings, which the Integer cast needs.
                    final int visibility = mAppLayout.getVisibility();
                    if ((Integer)mAppLayout.getTag() != visibility) {
                        mAppLayout.setTag(visibility);
                        // The tray has just been hidden, either by hideAppTray or by
                        // setAppListVisibleNotAnim, so the handle is brought back to its resting
                        // place and input is re-enabled.
                        if (visibility == View.GONE) {
                            uOpenController.setTranslationX(0.0f);
                            uOpenController.setVisibility(View.VISIBLE);
                            mSafeController = true;
                            isOpened = false;
                        } else if (visibility == View.VISIBLE) {
                            // Move Layout from GONE to Visible
                            mAppLayout.animate().translationX(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    super.onAnimationEnd(animator);
                                    mSafeController = true;
                                    isOpened = true;
                                }
                            });
                        }
                    }
                }
            };

    /**
     * Registering a click listener makes the handle clickable, so its onTouchEvent consumes
     * ACTION_DOWN even though mOpenTouchListener returns false there, which keeps MOVE and UP
     * flowing to the touch listener.
     */
    private View.OnClickListener mOpenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opening is handled by mOpenTouchListener
        }
    };

    private View.OnClickListener mCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A tap that ends a drag must not close the tray.
            if (!isMove) {
                setAppListVisible(false);
            }
        }
    };

    private View.OnTouchListener mAutoCloseTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // ACTION_OUTSIDE arrives because of FLAG_WATCH_OUTSIDE_TOUCH. Returning false leaves
            // the event unconsumed.
            if (isOpened && mOutsideTouchClose && motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                setAppListVisible(false);
            }
            return false;
        }
    };

    /**
     * Drag-or-tap state machine for the handle: DOWN records the start, MOVE drags once past 30px,
     * and UP either opens the tray (no drag) or snaps the handle to the nearer edge.
     */
    private View.OnTouchListener mOpenTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // While the tray is showing, the handle ignores touches.
            if (mAppLayout.getVisibility() == View.VISIBLE) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isMove = false;
                    xPos = (int) event.getRawX();
                    yPos = (int) event.getRawY();
                    return false;

                case MotionEvent.ACTION_MOVE:
                    int curX = (int) event.getRawX();
                    int curY = (int) event.getRawY();
                    int cX = (int) (curX - xPos);
                    int cY = (int) (curY - yPos);
                    // Example: the finger moves from y=500 to y=540, so cY=40 > 30 and paramsF.y
                    // grows by 40. Gravity switches to TOP|LEFT so that x counts from the left
                    // edge during the drag.
                    if ((Math.abs(cX) > 30) || (Math.abs(cY) > 30)) {
                        paramsF.gravity = Gravity.TOP | Gravity.LEFT;
                        paramsF.x = curX - mControlHeight;
                        paramsF.y = paramsF.y + cY;
                        windowManager.updateViewLayout(contentsLayout, paramsF);
                        xPos = curX;
                        yPos = curY;
                        isMove = true;
                    } else {
                        return false;
                    }
                    // Consuming the MOVE keeps the view's own handling out of the drag.
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Both UP and CANCEL without a prior drag open the tray; returning false still
                    // lets onTouchEvent finish its click handling.
                    if (!isMove) {
                        setAppListVisible(true);
                        return false;
                    } else {
                        // Example: on a 1080px-wide screen a drop at x=300 is below 540, so the
                        // bar docks left. The tray's translation is moved to the new side so it
                        // stays off screen, and the close pieces are rebuilt for that side.
                        if (paramsF.x < mDisplaySize.x / 2) {
                            mUpController = false;
                            uOpenImage.setImageDrawable(mContext.getDrawable(R.drawable.right_arrow_0));
                            mAppLayout.setTranslationX(-(mAppLayout.getWidth()));
                        } else {
                            mUpController = true;
                            paramsF.gravity = Gravity.TOP | Gravity.RIGHT;
                            uOpenImage.setImageDrawable(mContext.getDrawable(R.drawable.left_arrow_0));
                            mAppLayout.setTranslationX(mAppLayout.getWidth());
                        }
                        paramsF.x = 0;
                        changeTopAndLeftCloseUI();
                        changeBottomAndRightCloseUI();
                        // Applies the snapped gravity with x=0 so the handle sits flush against
                        // the chosen edge.
                        windowManager.updateViewLayout(contentsLayout, paramsF);
                        isMove = false;
                    }
                    return true;
            }
            return false;
        }
    };

    /**
     * Keeps mTrayBackgroundView sized to the tray's measured size after each layout, so the tinted
     * background follows changes in icon count, size and orientation.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            ViewGroup.LayoutParams params = mTrayBackgroundView.getLayoutParams();
            // Setting the same size again would request another layout pass, and so on forever.
            if (params.width != mAppTrayLayout.getMeasuredWidth() || params.height != mAppTrayLayout.getMeasuredHeight()) {
                params.width = mAppTrayLayout.getMeasuredWidth();
                params.height = mAppTrayLayout.getMeasuredHeight();
                mTrayBackgroundView.setLayoutParams(params);
            }
        }
    };

    /**
     * Order matters: the views and windowManager must exist before loadSavedData positions and
     * styles them. The receiver is registered last, and it seeds the feature states.
     */
    public FloatingAppView(Application context) {
        mContext = context;

        initializeUiSettings();

        mHandler = new Handler();

        loadSavedData();

        registerUserSettingStatus();
    }

    private void initializeUiSettings() {
        // Inflated with no parent because it becomes the root of its own overlay window.
        contentsLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.floating_app_view, null);
        mAppLayout = contentsLayout.findViewById(R.id.app_layout);
        mAppMainLayout = contentsLayout.findViewById(R.id.main_layout);
        mAppTrayLayout = contentsLayout.findViewById(R.id.app_tray_layout);
        mTrayBackgroundView = contentsLayout.findViewById(R.id.tray_background);

        windowManager = (WindowManager) contentsLayout.getContext().getSystemService(Context.WINDOW_SERVICE);
        // NOT_FOCUSABLE leaves input focus with the app underneath, and NOT_TOUCH_MODAL passes
        // outside touches through to it. WATCH_OUTSIDE_TOUCH delivers ACTION_OUTSIDE, which
        // mAutoCloseTouchListener uses to close the tray.
        paramsF = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
        // Fires on every layout of the tray so the background can track its size.
        mAppTrayLayout.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);

        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        // Example: 42dp at density 3.0 is 126px, so mControlHeight is 63.
        mControlHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, metrics) / 2;

        uOpenController = contentsLayout.findViewById(R.id.up_open_layout);
        uOpenImage = contentsLayout.findViewById(R.id.up_open_img);
        iconImages[0] = contentsLayout.findViewById(R.id.mfa_app_img01);
        iconImages[1] = contentsLayout.findViewById(R.id.mfa_app_img02);
        iconImages[2] = contentsLayout.findViewById(R.id.mfa_app_img03);
        iconImages[3] = contentsLayout.findViewById(R.id.mfa_app_img04);
        iconImages[4] = contentsLayout.findViewById(R.id.mfa_app_img05);
        tlCloseController = contentsLayout.findViewById(R.id.top_left_close_layout);
        tlCloseImage = contentsLayout.findViewById(R.id.top_left_close_img);
        brCloseController = contentsLayout.findViewById(R.id.bottom_right_close_layout);
        brCloseImage = contentsLayout.findViewById(R.id.bottom_right_close_img);

        // Seeds the tag with the starting visibility so the visibility listener has a previous
        // value to compare against.
        mAppLayout.setTag(mAppLayout.getVisibility());
        mAppLayout.getViewTreeObserver().addOnGlobalLayoutListener(mAppTrayVisibilityListener);

        uOpenController.setOnClickListener(mOpenClickListener);
        uOpenController.setOnTouchListener(mOpenTouchListener);
    }

    // Save and Load Data
    private void loadSavedData() {
        if (mDbHandler == null) {
            mDbHandler = new DbHandler(mContext);
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        mTrainAppCnt = sharedPref.getInt(SettingUtil.PREFER_TRAIN_APP_COUNT, 0);
        mHistoriesCnt = sharedPref.getInt(SettingUtil.PREFER_TRAIN_HISTORY_COUNT, 0);
        mBoundaryCnt = sharedPref.getInt(SettingUtil.PREFER_TRAIN_BOUNDARY_COUNT, 5);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The model file lives in the app's private data directory.
            mMLfile = mContext.getApplicationInfo().dataDir + "/opencv_pred_app.xml";
        } else {
            mMLfile = "/data/data/" + mContext.getPackageName() + "/opencv_pred_app.xml";
        }

        boolean isChangedAppSequence = false;

        // Compaction moves non-excluded apps to the lowest ids, and a change in order or count
        // invalidates the model and resets the retraining threshold.
        if (rebuildAppSequence()){
            isChangedAppSequence = true;
            mBoundaryCnt = 5;
            mBoundaryUnit = 0;
        }

        if (isExceptionChanged()) {
            isChangedAppSequence = true;
            mBoundaryCnt = 5;
            mBoundaryUnit = 0;
        }

        // Must run before runTraining, which takes mTrainAppCnt from mAppList.size().
        loadNotExceptionApps();

        if (isChangedAppSequence) {
            runTraining();
        }

        loadTotalApps();

        // These settings are stored as strings, and parseInt throws if a stored value is not a
        // number.
        mBarOrientation = Integer.parseInt(sharedPref.getString(SettingUtil.PREFER_FLOATING_BAR_ORIENT, "0"));
        mMaxAppCount = Integer.parseInt(sharedPref.getString(SettingUtil.PREFER_MAX_APP_COUNT, "2")) + 3;
        mScreenOnPopup = sharedPref.getBoolean(SettingUtil.PREFER_SCREEN_ON_POPUP, true);
        mOutsideTouchClose = sharedPref.getBoolean(SettingUtil.PREFER_OUTSIDE_TOUCH_CLOSE, true);

        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mDisplaySize = size;

        // The default height is 30% of the screen, e.g. 600 on a 2000px-tall display. The default
        // side value 1 docks the bar right.
        int pos_y = (int) (mDisplaySize.y * 0.3f);
        int pos_x = sharedPref.getInt(SettingUtil.PREFER_LAST_POS_X, 1);
        pos_y = sharedPref.getInt(SettingUtil.PREFER_LAST_POS_Y, pos_y);

        // Restores the saved side: 0 means left, and any other value means right.
        if (pos_x == 0) {
            mUpController = false;
            paramsF.gravity = Gravity.TOP | Gravity.LEFT;
            uOpenImage.setImageDrawable(mContext.getDrawable(R.drawable.right_arrow_0));
        } else {
            mUpController = true;
            paramsF.gravity = Gravity.TOP | Gravity.RIGHT;
            uOpenImage.setImageDrawable(mContext.getDrawable(R.drawable.left_arrow_0));
        }

        paramsF.x = 0;
        paramsF.y = pos_y;
        changeTopAndLeftCloseUI();
        changeBottomAndRightCloseUI();
        changeAppTrayUI();
        changeAppIconUI();
        // The default colour is white with alpha 0xBE out of 0xFF.
        int bar_color = sharedPref.getInt(SettingUtil.PREFER_BAR_UI_COLOR, 0xBEFFFFFF);
        setFloatingBarColor(bar_color);
        mBarUiSize = sharedPref.getInt(SettingUtil.PREFER_BAR_UI_SIZE, 2);
        // Applies the stored size and rebuilds the close pieces with it.
        setFloatingBarSize(mBarUiSize);
    }

    /**
     * Moves every non-excluded app ahead of the excluded ones by swapping ids. It assumes list
     * index equals app id. Example, with exception flags [0,1,0] for ids 0..2: at i=1 stIdx=1; at
     * i=2 ids 1 and 2 swap, giving [0,0,1]. The scan then resumes after stIdx and finds only the
     * trailing excluded app. Returns true if any swap happened.
     */
    private boolean rebuildAppSequence() {
        if (mDbHandler == null) {
            mDbHandler = new DbHandler(mContext);
        }

        List<AppItem> appList = mDbHandler.GetAppsAllAsc();
        boolean isChanged = false;
        int stIdx = -1;
        int edIdx = -1;

        for (int i = 0; i < appList.size(); i++) {
            if (stIdx == -1 && appList.get(i).getException() != 0) {
                stIdx = appList.get(i).getId();
                continue;
            } else if (stIdx != -1 && appList.get(i).getException() == 0) {
                edIdx = appList.get(i).getId();
                swapAppDbItem(stIdx, edIdx, appList.size());
                swapAppItems(appList, stIdx, edIdx);
                // Resumes scanning right after the slot just filled; the loop's i++ moves to stIdx
                // + 1.
                i = stIdx;
                stIdx = -1;
                edIdx = -1;
                isChanged = true;
            }
        }

        return isChanged;
    }

    /**
     * True when the number of non-excluded apps differs from the count the model was trained on.
     */
    private boolean isExceptionChanged() {
        int availableAppSize = mDbHandler.getAppsNotExceptionCount();

        if (mTrainAppCnt != availableAppSize) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Swaps two ids through the spare id tIdx (the list size, one past the last id) so that two
     * rows never share an id. Example st=1, ed=2, t=3: 1→3, 2→1, 3→2. History rows are moved the
     * same way so they follow their app.
     */
    private void swapAppDbItem(int stIdx, int edIdx, int tIdx) {
        mDbHandler.changePackageIdApps(stIdx, tIdx);
        mDbHandler.changePackageIdApps(edIdx, stIdx);
        mDbHandler.changePackageIdApps(tIdx, edIdx);
        mDbHandler.changePackageIdHistories(stIdx, tIdx);
        mDbHandler.changePackageIdHistories(edIdx, stIdx);
        mDbHandler.changePackageIdHistories(tIdx, edIdx);
    }

    /**
     * Mirrors swapAppDbItem in memory, exchanging both list positions and stored ids so that index
     * still equals id.
     */
    private void swapAppItems(List<AppItem> appItemList, int stIdx, int edIdx) {
        AppItem appItem1 = appItemList.get(stIdx);
        appItem1.setId(edIdx);
        AppItem appItem2 = appItemList.get(edIdx);
        appItem2.setId(stIdx);
        appItemList.set(stIdx, appItem2);
        appItemList.set(edIdx, appItem1);
    }

    /**
     * Checks all apps, excluded ones included.
     */
    public boolean isAlreadySavedApp(String packageName) {
        return mTotalAppList.containsKey(packageName);
    }

    /**
     * Unboxes the map value, so an unknown package throws NullPointerException; call
     * isAlreadySavedApp first.
     */
    public int getSaveAppIdFromPkg(String packageName) {
        return mTotalAppList.get(packageName);
    }

    /**
     * Walks ids from highest to lowest and resolves each to its package with getKeyByValue.
     */
    public void printSavedAppList() {
        for (int i = mTotalAppList.size() - 1; i >= 0; i--) {
            String curAppName = getKeyByValue(mTotalAppList, i);
        }
    }

    /**
     * Gives a new app the id equal to the non-excluded count, keeping non-excluded ids contiguous
     * from 0. mTrainAppCnt is left unchanged, so the next screen-off check sees a count mismatch
     * and retrains.
     */
    public void saveAppId(String packageName) {
        if (mDbHandler == null) {
            mDbHandler = new DbHandler(mContext);
        }

        int availableAppId = mDbHandler.getAppsCount();
        int availableAppSize = mDbHandler.getAppsNotExceptionCount();
        // Excluded apps occupy the slot, so the app at id availableAppSize, along with its
        // histories, is moved to the free id at the end. Example: 4 apps, 3 non-excluded: id 3
        // moves to 4 and the new app takes 3.
        if (availableAppId != availableAppSize) {
            mDbHandler.changePackageIdApps(availableAppSize, availableAppId);
            mDbHandler.changePackageIdHistories(availableAppSize, availableAppId);
            mTotalAppList.put(getKeyByValue(mTotalAppList, availableAppSize), availableAppId);
        }
        mDbHandler.insertAppDetails(availableAppSize, packageName);
        mAppList.put(packageName, availableAppSize);
        mTotalAppList.put(packageName, availableAppSize);
    }

    /**
     * Stores one history row for appId with the current time and device features.
     */
    public void saveAppHistoryData(int appId) {
        if (mDbHandler == null) {
            mDbHandler = new DbHandler(mContext);
        }

        Calendar calendar = Calendar.getInstance();
        int curMinute = calendar.get(Calendar.MINUTE);
        int curHour = calendar.get(Calendar.HOUR_OF_DAY);
        // Fraction of the day: 18:30 gives 1110 / 1440 ≈ 0.771.
        float minuteOfDay = (float) (curHour * 60 + curMinute) / (float) 1440;
        int curDay = calendar.get(Calendar.DAY_OF_WEEK);
        float currentSun = 0.0f;
        float currentSat = 0.0f;
        // Weekdays Monday to Friday map to currentSat 0.2 to 1.0, Sunday to currentSun 1.0 and
        // Saturday to currentSun 0.5. getCurrentState repeats this mapping, and the two must stay
        // identical because the model is trained on one and queried with the other.
        if (curDay == Calendar.SUNDAY) {
            currentSun = 1.0f;
        } else if (curDay == Calendar.MONDAY) {
            currentSat = 0.2f;
        } else if (curDay == Calendar.TUESDAY) {
            currentSat = 0.4f;
        } else if (curDay == Calendar.WEDNESDAY) {
            currentSat = 0.6f;
        } else if (curDay == Calendar.THURSDAY) {
            currentSat = 0.8f;
        } else if (curDay == Calendar.FRIDAY) {
            currentSat = 1.0f;
        } else if (curDay == Calendar.SATURDAY) {
            currentSun = 0.5f;
        }

        mDbHandler.insertHistoryDetails(appId,
                minuteOfDay,
                mWifiConnectionState,
                mBluetoothConnectionState,
                mGpsOnOffState,
                mEarjackConnectionState,
                mPowerConnectionState,
                currentSun,
                currentSat);
    }

    /**
     * Decides whether the screen-off path should retrain. It returns true right away when the app
     * set changed, and otherwise when enough new non-excluded history has accumulated.
     */
    private boolean isEnoughDataForTraining() {
        int curHistCnt = 0;

        // Compaction or a changed count reloads both maps and resets the threshold before
        // training.
        if (rebuildAppSequence() || isExceptionChanged()) {
            loadNotExceptionApps();
            mBoundaryCnt = 5;
            mBoundaryUnit = 0;
            loadTotalApps();

            return true;
        }

        if (mAppList.size() != mTrainAppCnt) {
            mBoundaryCnt = 5;
            mBoundaryUnit = 0;

            return true;
        } else {
            curHistCnt = mDbHandler.getHistoriesNotExceptionCount();
            int diff = Math.abs(curHistCnt - mHistoriesCnt);
            int boundary = mBoundaryCnt;
            // Skips retraining when fewer than mBoundaryCnt rows were added, unless the device is
            // charging and at least 5 were added, and always skips with 2 or fewer apps. Example:
            // boundary 7 and diff 6 while charging gives (true && false), so training proceeds;
            // without power it is skipped.
            if (((diff < boundary) && !(diff >= 5 && mPowerConnectionState == 1.0f)) || mAppList.size() <= 2) {
                return false;
            }

            mHistoriesCnt = curHistCnt;
            // Threshold sequence over accepted retrains: 5, 5, 6, 6, 7, and so on, capped at 10.
            if (mBoundaryUnit == 1) {
                if (mBoundaryCnt < 10) {
                    mBoundaryCnt++;
                }
                mBoundaryUnit = 0;
            } else {
                mBoundaryUnit = 1;
            }

            return true;
        }
    }

    /**
     * Trains the native model on a random sample of non-excluded history, writes it to mMLfile,
     * and persists the app count and sample size as the new baseline. commit() writes
     * synchronously.
     */
    private void runTraining() {
        ArrayList<HistoryItem> histItemList = mDbHandler.GetRandomHistoriesNotException();

        JNIClass trainingTask = new JNIClass();
        trainingTask.trainPredData(mMLfile, histItemList);
        mTrainAppCnt = mAppList.size();
        mHistoriesCnt = histItemList.size();

        // Save Training Data
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putInt(SettingUtil.PREFER_TRAIN_APP_COUNT, mTrainAppCnt);
        editor.putInt(SettingUtil.PREFER_TRAIN_HISTORY_COUNT, histItemList.size());
        editor.commit();
    }

    /**
     * Closes the gate, then fills the icons. If none are available it shows a toast and reopens
     * the gate. Otherwise it hides the handle, and after a 10ms move turns the tray VISIBLE; the
     * visibility listener then slides the tray in.
     */
    private void showAppTray() {
        mSafeController = false;

        if (updateMlPredictedApp()) {
            uOpenController.setVisibility(View.INVISIBLE);
            int showX = mAppLayout.getWidth();
            if (!mUpController) {
                showX = showX * (-1);
            }
            uOpenController.animate().translationX(showX).setDuration(10).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    uOpenController.setVisibility(View.GONE);
                    mAppLayout.setVisibility(View.VISIBLE);
                }
            });
        } else {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.not_learnned), Toast.LENGTH_SHORT).show();
            mSafeController = true;

            return;
        }

    }

    /**
     * Slides the tray 200ms toward its docked edge, then sets GONE. The visibility listener brings
     * back the handle and reopens the gate.
     */
    private void hideAppTray() {
        mSafeController = false;
        int hiddenX = mAppLayout.getWidth();
        if (!mUpController) {
            hiddenX = hiddenX * (-1);
        }
        mAppLayout.animate().translationX(hiddenX).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                mAppLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Drops requests while an animation is running or before the first layout in show().
     */
    private void setAppListVisible(boolean istrue) {
        if (!mSafeController) {
            return;
        }
        if (istrue) {
            showAppTray();
        } else {
            hideAppTray();
        }
    }

    /**
     * Switches state instantly, for screen on/off and orientation changes. A request to show with
     * no apps falls through to the hidden state, and the visibility listener reopens the gate on
     * the next layout.
     */
    private void setAppListVisibleNotAnim(boolean istrue) {
        if (istrue) {
            if (updateMlPredictedApp()) {
                uOpenController.setVisibility(View.GONE);
                mAppLayout.setVisibility(View.VISIBLE);
                mAppLayout.setTranslationX(0);
            } else {
                istrue = false;
            }
        }
        if (!istrue) {
            uOpenController.setTranslationX(0.0f);
            uOpenController.setVisibility(View.VISIBLE);
            mAppLayout.setVisibility(View.GONE);
            int showX = mAppLayout.getWidth();
            if (!mUpController) {
                showX = showX * (-1);
            }
            mAppLayout.setTranslationX(showX);
        }
    }

    /**
     * Builds the model input in the same column order passed to insertHistoryDetails: minute of
     * day, Wi-Fi, Bluetooth, GPS, headset, power, currentSun, currentSat.
     */
    private ArrayList<Float> getCurrentState() {
        Calendar calendar = Calendar.getInstance();
        int curMinute = calendar.get(Calendar.MINUTE);
        int curHour = calendar.get(Calendar.HOUR_OF_DAY);
        float minuteOfDay = (float) (curHour * 60 + curMinute) / (float) 1440;
        int curDay = calendar.get(Calendar.DAY_OF_WEEK);
        float currentSun = 0.0f;
        float currentSat = 0.0f;
        if (curDay == Calendar.SUNDAY) {
            currentSun = 1.0f;
        } else if (curDay == Calendar.MONDAY) {
            currentSat = 0.2f;
        } else if (curDay == Calendar.TUESDAY) {
            currentSat = 0.4f;
        } else if (curDay == Calendar.WEDNESDAY) {
            currentSat = 0.6f;
        } else if (curDay == Calendar.THURSDAY) {
            currentSat = 0.8f;
        } else if (curDay == Calendar.FRIDAY) {
            currentSat = 1.0f;
        } else if (curDay == Calendar.SATURDAY) {
            currentSun = 0.5f;
        }

        ArrayList<Float> curHist = new ArrayList<Float>();
        curHist.add(minuteOfDay);
        curHist.add(mWifiConnectionState);
        curHist.add(mBluetoothConnectionState);
        curHist.add(mGpsOnOffState);
        curHist.add(mEarjackConnectionState);
        curHist.add(mPowerConnectionState);
        curHist.add(currentSun);
        curHist.add(currentSat);

        return curHist;
    }

    /**
     * Fills predAppList and the icon slots. It returns false only when fewer than 3 apps are
     * trained and mAppList is empty; the caller then keeps the tray closed.
     */
    private boolean updateMlPredictedApp() {
        predAppList.clear();

        if (mTrainAppCnt < 3) {
            int appSize = mAppList.size();
            if (appSize == 0) {
                return false;
            }
            // Fallback ordering walks ids from highest to lowest, stopping at mMaxAppCount.
            for (int i = appSize - 1; i > -1; i--) {
                predAppList.add(getKeyByValue(mAppList, i));
                if (predAppList.size() >= mMaxAppCount)
                    break;
            }
        } else {
            ArrayList<Float> curHist = getCurrentState();
            JNIClass getPredApps = new JNIClass();
            int numOfList;
            // Asks for one more id than there are slots. updateAppListUI skips packages with no
            // icon, so the spare candidate can fill a skipped slot.
            if (mTrainAppCnt > mMaxAppCount + 1) {
                numOfList = mMaxAppCount + 1;
            } else {
                numOfList = mTrainAppCnt;
            }
            String appData = getPredApps.getPredApps(mMLfile, numOfList, curHist);
            // The model returns ids joined by "/"; each id is mapped back to a package through
            // mAppList.
            String[] appIDs = appData.split("/");
            for (int i = 0; i < appIDs.length; i++) {
                int appId = Integer.parseInt(appIDs[i]);
                predAppList.add(getKeyByValue(mAppList, appId));
            }
        }

        updateAppListUI();

        return true;
    }

    /**
     * Considers up to mMaxAppCount + 1 candidates, filling slots from 0 with those that have an
     * icon, and stops once mMaxAppCount slots are used. Slots left over out of the five are hidden
     * and their listeners cleared.
     */
    private void updateAppListUI() {
        int numOfList;
        int idx = 0;
        if (predAppList.size() > mMaxAppCount + 1) {
            numOfList = mMaxAppCount + 1;
        } else {
            numOfList = predAppList.size();
        }

        for (int i = 0; i < numOfList; i++) {
            Drawable appIcon = getPackageIcon(predAppList.get(i));
            if (appIcon != null) {
                iconImages[idx].setVisibility(View.VISIBLE);
                iconImages[idx].setImageDrawable(appIcon);
                // The click reads predAppList when tapped. Each rebuild of the list also reassigns
                // these listeners, so index and list stay paired.
                final int finalI = i;
                iconImages[idx].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setAppListVisible(false);
                        Intent appIntent = mContext.getPackageManager().getLaunchIntentForPackage(predAppList.get(finalI));
                        mContext.startActivity(appIntent);
                    }
                });
                idx++;
            } else {
                continue;
            }
            if (idx >= mMaxAppCount)
                break;
        }

        while (idx < 5) {
            iconImages[idx].setVisibility(View.GONE);
            iconImages[idx].setOnClickListener(null);
            idx++;
        }
    }

    /**
     * Returns null for a null or empty name, for a package that is not installed, or below
     * Lollipop; callers treat null as "skip this app".
     */
    public Drawable getPackageIcon(String packageName) {
        PackageManager manager = mContext.getPackageManager();
        Drawable icon = null;

        try {
            if (packageName != null && !packageName.equals("")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    icon = manager.getApplicationIcon(packageName);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "failed to get app icon");
        }

        return icon;
    }

    /**
     * Linear scan returning the first key whose value equals the argument, or null. If two keys
     * share a value, which one comes back depends on HashMap iteration order.
     */
    public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (Objects.equals(value, entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Registers one receiver for screen and device-state broadcasts, then seeds the feature fields
     * from the current system state, since the broadcasts report only later changes.
     */
    private void registerUserSettingStatus() {
        mUserSettingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    // Screen On
                    mSafeController = true;
                    if (mScreenOnPopup) {
                        setAppListVisibleNotAnim(true);
                    }
                } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    // Screen Off
                    mSafeController = true;
                    setAppListVisibleNotAnim(false);
                    // Begin Training
                    if (isEnoughDataForTraining()) {
                        runTraining();
                    }
                } else if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
                    boolean isConnected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
                    if (isConnected) {
                        // On
                        mWifiConnectionState = 1.0f;
                    } else {
                        // Off
                        mWifiConnectionState = 0.0f;
                    }
                } else if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR);
                    if (state == BluetoothAdapter.STATE_CONNECTED) {
                        // On
                        mBluetoothConnectionState = 1.0f;
                    } else {
                        // Off
                        mBluetoothConnectionState = 0.0f;
                    }
                } else if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                    LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    boolean isEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if (isEnabled) {
                        // On
                        mGpsOnOffState = 1.0f;
                    } else {
                        // Off
                        mGpsOnOffState = 0.0f;
                    }
                } else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                    // The headset plug broadcast reports a "state" extra greater than 0 when
                    // plugged in.
                    boolean isEnabled = intent.getIntExtra("state", 0) > 0;
                    if (isEnabled) {
                        // On
                        mEarjackConnectionState = 1.0f;
                    } else {
                        // Off
                        mEarjackConnectionState = 0.0f;
                    }
                } else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                    // On
                    mPowerConnectionState = 1.0f;
                } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                    // Off
                    mPowerConnectionState = 0.0f;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);

        mContext.registerReceiver(mUserSettingReceiver, filter);

        // Check Connected Networks
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = cm.getAllNetworks();
        for (Network n : networks) {
            if (cm.getNetworkInfo(n).getType() == ConnectivityManager.TYPE_WIFI) {
                mWifiConnectionState = 1.0f;
                break;
            }
        }

        // Check Connected Bluetooth Headset
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth counts as connected only for the headset profile, while the receiver reacts to
        // the adapter-wide connection state.
        if (bluetoothAdapter != null
                && bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED) {
            mBluetoothConnectionState = 1.0f;
        }

        // Check Gps On/Off State
        LocationManager manager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean isEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (isEnabled) {
            // On
            mGpsOnOffState = 1.0f;
        }

        // Check Power Connection State: the sticky battery broadcast tells whether it is plugged in.
        Intent battery = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0) {
            mPowerConnectionState = 1.0f;
        }
    }

    /**
     * Attaches the overlay. The tray's hidden translation needs its measured width, so if the view
     * is not laid out yet the hiding waits for the first layout, and the gate opens only after
     * that.
     */
    public void show() {
        windowManager.addView(contentsLayout, paramsF);
        // The root gets the outside-touch listener because ACTION_OUTSIDE is delivered to the
        // window's root view.
        contentsLayout.setOnTouchListener(mAutoCloseTouchListener);
        isAttached = true;
        isMove = false;

        if (ViewCompat.isLaidOut(contentsLayout) && !contentsLayout.isLayoutRequested()) {
            // Move out of screen to hide.
            int hiddenX = mAppLayout.getWidth();
            if (!mUpController) {
                hiddenX = hiddenX * (-1);
            }
            mAppLayout.setTranslationX(hiddenX);
            mAppLayout.setVisibility(View.GONE);
            mSafeController = true;
        } else {
            contentsLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Removes itself so that the hiding happens only on the first layout.
                    contentsLayout.removeOnLayoutChangeListener(this);
                    // Move out of screen to hide.
                    int hiddenX = mAppLayout.getWidth();
                    if (!mUpController) {
                        hiddenX = hiddenX * (-1);
                    }
                    mAppLayout.setTranslationX(hiddenX);
                    mAppLayout.setVisibility(View.GONE);
                    mSafeController = true;
                }
            });
        }
    }

    /**
     * Persists the side as 1 (right) or 0 (left), the vertical offset and the current retraining
     * threshold, which loadSavedData reads back, then detaches the window. The receiver is
     * unregistered even if the view was not attached.
     */
    public void hide() {
        if (isAttached) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            editor.putInt(SettingUtil.PREFER_LAST_POS_X, mUpController? 1 : 0);
            editor.putInt(SettingUtil.PREFER_LAST_POS_Y, paramsF.y);
            editor.putInt(SettingUtil.PREFER_TRAIN_BOUNDARY_COUNT, mBoundaryCnt);
            editor.commit();

            windowManager.removeView(contentsLayout);
            isAttached = false;
            isMove = false;
        }

        if (mUserSettingReceiver != null) {
            mContext.unregisterReceiver(mUserSettingReceiver);
        }
    }

    // Floating Bar Settings
    private void changeTopAndLeftCloseUI() {
        ViewGroup.LayoutParams closeLayoutParams = tlCloseImage.getLayoutParams();
        if (mBarOrientation == 0) {
            if (mUpController) {
                tlCloseController.setOnClickListener(null);
                tlCloseImage.setImageDrawable(mContext.getDrawable(R.drawable.cover_2));
                closeLayoutParams.width = mContext.getResources().getDimensionPixelSize(
                        mContext.getResources().getIdentifier("bar_cover_h_width_" + mBarUiSize,
                                "dimen",
                                mContext.getPackageName()));
                closeLayoutParams.height = mContext.getResources().getDimensionPixelSize(
                        mContext.getResources().getIdentifier("bar_cover_h_height_" + mBarUiSize,
                                "dimen",
                                mContext.getPackageName()));
            } else {
                tlCloseController.setOnClickListener(mCloseClickListener);
                tlCloseImage.setImageDrawable(mContext.getDrawable(R.drawable.close_left_2));
                closeLayoutParams.width = mContext.getResources().getDimensionPixelSize(
                        mContext.getResources().getIdentifier("close_arrow_size_" + mBarUiSize,
                                "dimen",
                                mContext.getPackageName()));
                closeLayoutParams.height = mContext.getResources().getDimensionPixelSize(
                        mContext.getResources().getIdentifier("close_arrow_size_" + mBarUiSize,
                                "dimen",
                                mContext.getPackageName()));
            }
        } else {
            if (mUpController) {
                tlCloseController.setOnClickListener(mCloseClickListener);
                tlCloseImage.setImageDrawable(mContext.getDrawable(R.drawable.close_right_0));
                closeLayoutParams.width = mContext.getResources().getDimensionPixelSize(
                        mContext.getResources().getIdentifier("close_arrow_size_" + mBarUiSize,
                                "dimen",
                                mContext.getPackageName()));
                closeLayoutParams.height = mContext.getResources().getDimensionPixelSize(
                        mContext.getResources().getIdentifier("close_arrow_size_" + mBarUiSize,
                                "dimen",
                                mContext.getPackageName()));
            } else {
                tlCloseController.setOnClickListener(mCloseClickListener);
                tlCloseImage.setImageDrawable(mContext.getDrawable(R.drawable.close_left_0));
                closeLayoutParams.width = mContext.getResources().getDimensionPixelSize(
                        mContext.getResources().getIdentifier("close_arrow_size_" + mBarUiSize,
                                "dimen",
                                mContext.getPackageName()));
                closeLayoutParams.height = mContext.getResources().getDimensionPixelSize(
                        mContext.getResources().getIdentifier("close_arrow_size_" + mBarUiSize,
                                "dimen",
                                mContext.getPackageName()));
            }
        }

        // Reassigning the params requests a new layout with the new size.
        tlCloseImage.setLayoutParams(closeLayoutParams);
    }

    /**
     * Mirror of changeTopAndLeftCloseUI. For a horizontal bar, docked right gives a close arrow
     * and docked left gives a cover piece. For a vertical bar, the bottom slot is always a
     * non-clickable cover sized by bar_cover_v_*.
     */
    private void changeBottomAndRightCloseUI() {
        ViewGroup.LayoutParams closeLayoutParams = brCloseImage.getLayoutParams();
        if (mBarOrientation == 0) {
            if (mUpController) {
                brCloseController.setOnClickListener(mCloseClickListener);
                brCloseImage.setImageDrawable(mContext.getDrawable(R.drawable.close_right_3));
                closeLayoutParams.width = mContext.getResources().getDimensionPixelSize(
                        mContext.getResources().getIdentifier("close_arrow_size_" + mBarUiSize,
                                "dimen",
                                mContext.getPackageName()));
                closeLayoutParams.height = mContext.getResources().getDimensionPixelSize(
                        mContext.getResources().getIdentifier("close_arrow_size_" + mBarUiSize,
                                "dimen",
                                mContext.getPackageName()));
            } else {
                brCloseController.setOnClickListener(null);
                brCloseImage.setImageDrawable(mContext.getDrawable(R.drawable.cover_3));
                closeLayoutParams.width = mContext.getResources().getDimensionPixelSize(
                        mContext.getResources().getIdentifier("bar_cover_h_width_" + mBarUiSize,
                                "dimen",
                                mContext.getPackageName()));
                closeLayoutParams.height = mContext.getResources().getDimensionPixelSize(
                        mContext.getResources().getIdentifier("bar_cover_h_height_" + mBarUiSize,
                                "dimen",
                                mContext.getPackageName()));
            }
        } else {
            brCloseController.setOnClickListener(null);
            brCloseImage.setImageDrawable(mContext.getDrawable(R.drawable.cover_1));
            closeLayoutParams.width = mContext.getResources().getDimensionPixelSize(
                    mContext.getResources().getIdentifier("bar_cover_v_width_" + mBarUiSize,
                            "dimen",
                            mContext.getPackageName()));
            closeLayoutParams.height = mContext.getResources().getDimensionPixelSize(
                    mContext.getResources().getIdentifier("bar_cover_v_height_" + mBarUiSize,
                            "dimen",
                            mContext.getPackageName()));
        }
        brCloseImage.setLayoutParams(closeLayoutParams);
    }

    /**
     * Both the outer layout and the icon row must switch together for the tray to turn between
     * horizontal and vertical.
     */
    private void changeAppTrayUI() {
        if (mBarOrientation == 0) {
            mAppMainLayout.setOrientation(LinearLayout.HORIZONTAL);
            mAppTrayLayout.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            mAppMainLayout.setOrientation(LinearLayout.VERTICAL);
            mAppTrayLayout.setOrientation(LinearLayout.VERTICAL);
        }
    }

    /**
     * Sets icon spacing by side and orientation. Horizontal and docked right gives icons 0 to 3 a
     * large right margin and icon 4 a small one. Docked left gives icon 0 a small left margin and
     * the rest large ones. Vertical gives icon 0 a small top margin and the rest large ones.
     */
    private void changeAppIconUI() {
        if (mBarOrientation == 0) {
            if (mUpController) {
                for (int i = 0; i < 4; i++) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) iconImages[i].getLayoutParams();
                    layoutParams.setMargins(0, 0, mContext.getResources().getDimensionPixelSize(R.dimen.app_icon_l_margin), 0);
                    iconImages[i].setLayoutParams(layoutParams);
                }
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) iconImages[4].getLayoutParams();
                layoutParams.setMargins(0, 0, mContext.getResources().getDimensionPixelSize(R.dimen.app_icon_s_margin), 0);
                iconImages[4].setLayoutParams(layoutParams);
            } else {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) iconImages[0].getLayoutParams();
                layoutParams.setMargins(mContext.getResources().getDimensionPixelSize(R.dimen.app_icon_s_margin), 0, 0, 0);
                iconImages[0].setLayoutParams(layoutParams);
                for (int i = 1; i < 5; i++) {
                    layoutParams = (LinearLayout.LayoutParams) iconImages[i].getLayoutParams();
                    layoutParams.setMargins(mContext.getResources().getDimensionPixelSize(R.dimen.app_icon_l_margin), 0, 0, 0);
                    iconImages[i].setLayoutParams(layoutParams);
                }
            }
        } else {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) iconImages[0].getLayoutParams();
            layoutParams.setMargins(0, mContext.getResources().getDimensionPixelSize(R.dimen.app_icon_s_margin), 0, 0);
            iconImages[0].setLayoutParams(layoutParams);
            for (int i = 1; i < 5; i++) {
                layoutParams = (LinearLayout.LayoutParams) iconImages[i].getLayoutParams();
                layoutParams.setMargins(0, mContext.getResources().getDimensionPixelSize(R.dimen.app_icon_l_margin), 0, 0);
                iconImages[i].setLayoutParams(layoutParams);
            }
        }

    }

    /**
     * Opens the gate and collapses the tray instantly before relaying out, so the tray is not left
     * open with the old orientation.
     */
    public void setBarOrientation(int orientation) {
        mBarOrientation = orientation;
        mSafeController = true;
        setAppListVisibleNotAnim(false);
        changeTopAndLeftCloseUI();
        changeBottomAndRightCloseUI();
        changeAppTrayUI();
        changeAppIconUI();
    }

    /**
     * Takes effect the next time the tray is filled.
     */
    public void setMaxAppCount(int num) {
        mMaxAppCount = num;
    }

    public void setScreenOnPopup(boolean onoff) {
        mScreenOnPopup = onoff;
    }

    public void setOutsideTouchClose(boolean onoff) {
        mOutsideTouchClose = onoff;
    }

    /**
     * Tints the handle, both close pieces and the tray background with one colour and also applies
     * its alpha as image alpha. Splitting and recombining the channels yields the same colour.
     */
    public void setFloatingBarColor(int color) {
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        uOpenImage.setColorFilter(Color.argb(alpha, red, green, blue));
        uOpenImage.setImageAlpha(alpha);
        tlCloseImage.setColorFilter(Color.argb(alpha, red, green, blue));
        tlCloseImage.setImageAlpha(alpha);
        mTrayBackgroundView.setColorFilter(Color.argb(alpha, red, green, blue));
        mTrayBackgroundView.setImageAlpha(alpha);
        brCloseImage.setColorFilter(Color.argb(alpha, red, green, blue));
        brCloseImage.setImageAlpha(alpha);
    }

    /**
     * Stores the size first because the close-piece methods read mBarUiSize. It then resizes the
     * five icons, the tray padding and the handle arrow from dimens named with the size suffix.
     */
    public void setFloatingBarSize(int size) {
        mBarUiSize = size;
        changeTopAndLeftCloseUI();
        changeBottomAndRightCloseUI();
        for (int i = 0; i < 5; i++) {
            ViewGroup.LayoutParams layoutParams = iconImages[i].getLayoutParams();
            layoutParams.width = mContext.getResources().getDimensionPixelSize(
                    mContext.getResources().getIdentifier("app_icon_size_" + size,
                            "dimen",
                            mContext.getPackageName()));
            layoutParams.height = mContext.getResources().getDimensionPixelSize(
                    mContext.getResources().getIdentifier("app_icon_size_" + size,
                            "dimen",
                            mContext.getPackageName()));
            iconImages[i].setLayoutParams(layoutParams);
        }
        int padding = mContext.getResources().getDimensionPixelSize(
                mContext.getResources().getIdentifier("app_tray_padding_" + size,
                        "dimen",
                        mContext.getPackageName()));
        mAppTrayLayout.setPadding(padding, padding, padding, padding);

        ViewGroup.LayoutParams layoutParams = uOpenImage.getLayoutParams();
        layoutParams.width = mContext.getResources().getDimensionPixelSize(
                mContext.getResources().getIdentifier("main_arrow_width_" + size,
                        "dimen",
                        mContext.getPackageName()));
        layoutParams.height = mContext.getResources().getDimensionPixelSize(
                mContext.getResources().getIdentifier("main_arrow_height_" + size,
                        "dimen",
                        mContext.getPackageName()));
        uOpenImage.setLayoutParams(layoutParams);
    }

    /**
     * Same change check as loadSavedData, but it reloads mAppList before training so mTrainAppCnt
     * is right, and reloads mTotalAppList afterwards.
     */
    public void reTrainAppData() {
        boolean isChangedAppSequence = false;

        if (rebuildAppSequence()){
            isChangedAppSequence = true;
            mBoundaryCnt = 5;
            mBoundaryUnit = 0;
        }

        if (isExceptionChanged()) {
            isChangedAppSequence = true;
            mBoundaryCnt = 5;
            mBoundaryUnit = 0;
        }

        if (isChangedAppSequence) {
            loadNotExceptionApps();
            runTraining();
            loadTotalApps();
        }
    }

    /**
     * DbHandler returns id to package; this inverts it into package to id for non-excluded apps.
     * If a package name repeats, the last entry wins.
     */
    private void loadNotExceptionApps() {
        Iterator iterator = mDbHandler.GetAppsNotException().entrySet().iterator();
        Map.Entry pair;
        mAppList.clear();
        while (iterator.hasNext()) {
            pair = (Map.Entry) iterator.next();
            mAppList.put((String) pair.getValue(), (int) pair.getKey());
        }
    }

    /**
     * Same inversion for all apps, excluded ones included.
     */
    private void loadTotalApps() {
        Iterator iterator = mDbHandler.GetApps().entrySet().iterator();
        Map.Entry pair;
        mTotalAppList.clear();
        while (iterator.hasNext()) {
            pair = (Map.Entry) iterator.next();
            mTotalAppList.put((String) pair.getValue(), (int) pair.getKey());
        }
    }
}

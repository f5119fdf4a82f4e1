/*
 * Custom preference that shows a preview of the floating bar with a color button and a size
 * slider. The constructor loads the stored color and size step. onBindViewHolder then finds the
 * preview views, tints and sizes them, and wires the listeners. A chosen color or size step is
 * saved to SharedPreferences right away and pushed to the accessibility service when it is
 * running. A global layout listener keeps the tray background image the same size as the tray
 * layout it sits behind.
 */
package com.go772.floatingai.ui.detail;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceViewHolder;

import com.go772.floatingai.R;
import com.go772.floatingai.service.MyAccessibilityService;
import com.go772.floatingai.util.SettingUtil;
import com.pes.androidmaterialcolorpickerdialog.ColorPicker;
import com.pes.androidmaterialcolorpickerdialog.ColorPickerCallback;

public class BarUiPreference extends Preference {
    private static final String TAG = "BarUiPreference";
    private Context mContext;
    private SharedPreferences mSettings;
    private ImageView mCoverView;
    private ImageView mCloseView;
    private ImageView mTrayBackgroundView;
    private LinearLayout mAppTrayLayout;
    /**
     * The current bar color is kept as separate ARGB channels so it can seed the color picker.
     */
    private int mAlpha = 255;
    private int mRed = 255;
    private int mGreen = 255;
    private int mBlue = 255;
    /**
     * Size step 0 to 4, used as the suffix of the dimension resource names in changeLayoutSize.
     */
    private int mSizeStep = 2;
    /**
     * The four preview app icons, resized with every size step.
     */
    private ImageView mIconView[] = new ImageView[4];

    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            ViewGroup.LayoutParams params = mTrayBackgroundView.getLayoutParams();
            // The tray's measured size changes with the icon sizes and padding, so the background
            // follows it after each layout pass.
            int backgroundWidth = mAppTrayLayout.getMeasuredWidth();
            int backgroundHeight = mAppTrayLayout.getMeasuredHeight();
            // Setting the same size again would request another layout pass, and so on forever.
            if (params.width != backgroundWidth || params.height != backgroundHeight) {
                params.width = backgroundWidth;
                params.height = backgroundHeight;
                mTrayBackgroundView.setLayoutParams(params);
            }
        }
    };

    private View.OnClickListener mColorOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The picker opens on the current color channels.
            ColorPicker cp = new ColorPicker((Activity) mContext, mAlpha, mRed, mGreen, mBlue);
            cp.show();
            // Enable auto-dismiss
            cp.enableAutoClose();

            cp.setCallback(new ColorPickerCallback() {
                @Override
                public void onColorChosen(int color) {
                    mAlpha = Color.alpha(color);
                    mRed = Color.red(color);
                    mGreen = Color.green(color);
                    mBlue = Color.blue(color);

                    // Each preview image gets the chosen color as a tint and the chosen alpha as
                    // its image alpha.
                    mCoverView.setColorFilter(Color.argb(mAlpha, mRed, mGreen, mBlue));
                    mCoverView.setImageAlpha(mAlpha);

                    mCloseView.setColorFilter(Color.argb(mAlpha, mRed, mGreen, mBlue));
                    mCloseView.setImageAlpha(mAlpha);

                    mTrayBackgroundView.setColorFilter(Color.argb(mAlpha, mRed, mGreen, mBlue));
                    mTrayBackgroundView.setImageAlpha(mAlpha);

                    SharedPreferences.Editor ed = mSettings.edit();
                    ed.putInt(SettingUtil.PREFER_BAR_UI_COLOR, color);
                    // commit writes the value synchronously before the service is told about it.
                    ed.commit();

                    // The static instance can still be null while the service runs, so both checks
                    // are needed before calling it.
                    if (isServiceRunning(MyAccessibilityService.class)) {
                        MyAccessibilityService as = MyAccessibilityService.getInstance();
                        if (as != null) {
                            as.setFloatingBarColor(color);
                        }
                    }
                }
            });
        }
    };

    private SeekBar.OnSeekBarChangeListener mSizeSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // i is the slider progress, from 0 to 4 because the maximum is set to 4 in
            // onBindViewHolder.
            mSizeStep = i;
            changeLayoutSize();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    public BarUiPreference(Context ctx) {
        super(ctx);

        this.mContext = ctx;
        setLayoutResource(R.layout.pref_barui_layout);

        mSettings = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The default 0xBEFFFFFF is white with alpha 190, since 0xBE = 190.
        int colorValue = mSettings.getInt(SettingUtil.PREFER_BAR_UI_COLOR, 0xBEFFFFFF);
        mAlpha = Color.alpha(colorValue);
        mRed = Color.red(colorValue);
        mGreen = Color.green(colorValue);
        mBlue = Color.blue(colorValue);

        mSizeStep = mSettings.getInt(SettingUtil.PREFER_BAR_UI_SIZE, 2);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View mView = holder.itemView;

        mCoverView = mView.findViewById(R.id.top_left_close_img);
        mCloseView = mView.findViewById(R.id.bottom_right_close_img);
        mTrayBackgroundView = mView.findViewById(R.id.tray_background);
        mAppTrayLayout = mView.findViewById(R.id.app_tray_layout);
        // Removing before adding keeps a rebind from registering the same listener twice on one
        // observer.
        mAppTrayLayout.getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
        mAppTrayLayout.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);

        mCoverView.setColorFilter(Color.argb(mAlpha, mRed, mGreen, mBlue));
        mCoverView.setImageAlpha(mAlpha);

        mCloseView.setColorFilter(Color.argb(mAlpha, mRed, mGreen, mBlue));
        mCloseView.setImageAlpha(mAlpha);

        mTrayBackgroundView.setColorFilter(Color.argb(mAlpha, mRed, mGreen, mBlue));
        mTrayBackgroundView.setImageAlpha(mAlpha);

        Button colorButton = mView.findViewById(R.id.color_btn);
        colorButton.setOnClickListener(mColorOnClickListener);

        mIconView[0] = mView.findViewById(R.id.mfa_app_img01);
        mIconView[1] = mView.findViewById(R.id.mfa_app_img02);
        mIconView[2] = mView.findViewById(R.id.mfa_app_img03);
        mIconView[3] = mView.findViewById(R.id.mfa_app_img04);

        SeekBar seekBar = mView.findViewById(R.id.size_seekBar);
        // The slider listener is attached only after the stored progress is set, so setting it
        // fires no change; changeLayoutSize is then called directly.
        seekBar.setProgress(mSizeStep);
        seekBar.setMax(4);
        seekBar.setOnSeekBarChangeListener(mSizeSeekBarChangeListener);
        // Runs on every bind, so binding also saves the size step and pushes it to the service.
        changeLayoutSize();
    }

    /**
     * Sizes come from dimension resources named by step; for step 3 the cover width is
     * bar_cover_h_width_3. A resource must exist for each step from 0 to 4, or
     * getDimensionPixelSize throws Resources.NotFoundException.
     */
    private void changeLayoutSize() {
        ViewGroup.LayoutParams params = mCoverView.getLayoutParams();
        params.width = mContext.getResources().getDimensionPixelSize(mContext.getResources().getIdentifier("bar_cover_h_width_" + mSizeStep, "dimen", mContext.getPackageName()));
        params.height = mContext.getResources().getDimensionPixelSize(mContext.getResources().getIdentifier("bar_cover_h_height_" + mSizeStep, "dimen", mContext.getPackageName()));
        mCoverView.setLayoutParams(params);

        params = mCloseView.getLayoutParams();
        params.width = mContext.getResources().getDimensionPixelSize(mContext.getResources().getIdentifier("close_arrow_size_" + mSizeStep, "dimen", mContext.getPackageName()));
        params.height = mContext.getResources().getDimensionPixelSize(mContext.getResources().getIdentifier("close_arrow_size_" + mSizeStep, "dimen", mContext.getPackageName()));
        mCloseView.setLayoutParams(params);

        // The bound of 4 matches the length of mIconView.
        for (int i = 0; i < 4; i++) {
            params = mIconView[i].getLayoutParams();
            params.width = mContext.getResources().getDimensionPixelSize(mContext.getResources().getIdentifier("app_icon_size_" + mSizeStep, "dimen", mContext.getPackageName()));
            params.height = mContext.getResources().getDimensionPixelSize(mContext.getResources().getIdentifier("app_icon_size_" + mSizeStep, "dimen", mContext.getPackageName()));
            mIconView[i].setLayoutParams(params);
        }

        // One padding value is used on all four sides of the tray.
        int padding = mContext.getResources().getDimensionPixelSize(mContext.getResources().getIdentifier("app_tray_padding_" + mSizeStep, "dimen", mContext.getPackageName()));
        mAppTrayLayout.setPadding(padding, padding, padding, padding);

        // This runs on every slider move, so each step change is written and sent to the service
        // at once.
        SharedPreferences.Editor ed = mSettings.edit();
        ed.putInt(SettingUtil.PREFER_BAR_UI_SIZE, mSizeStep);
        ed.commit();

        if (isServiceRunning(MyAccessibilityService.class)) {
            MyAccessibilityService as = MyAccessibilityService.getInstance();
            if (as != null) {
                as.setFloatingBarSize(mSizeStep);
            }
        }
    }

    /**
     * Returns true when ActivityManager is unavailable; callers still check getInstance for null
     * before using the service.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return true;
        }

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}

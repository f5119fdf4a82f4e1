/*
 * Small working replacement for the material colour-picker dialog library, which no registry here
 * serves: four 0-255 sliders (alpha, red, green, blue), a swatch of the colour and a select button.
 */
package com.pes.androidmaterialcolorpickerdialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Shows a dialog whose four 0-255 sliders, seeded from the constructor's alpha, red, green and
 * blue, recolour the swatch on each change; the select button passes the packed ARGB colour to any
 * set callback, and dismisses the dialog only after enableAutoClose.
 */
public class ColorPicker extends Dialog {
    private final SeekBar[] mSliders = new SeekBar[4];
    private final int[] mStartValues;
    private View mSwatch;
    private boolean mAutoClose = false;
    private ColorPickerCallback mCallback;

    public ColorPicker(Activity activity, int alpha, int red, int green, int blue) {
        super(activity);
        mStartValues = new int[] {alpha, red, green, blue};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        mSwatch = new View(getContext());
        layout.addView(mSwatch, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120));

        SeekBar.OnSeekBarChangeListener showColor = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mSwatch.setBackgroundColor(getColor());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        for (int i = 0; i < mSliders.length; i++) {
            mSliders[i] = new SeekBar(getContext());
            mSliders[i].setMax(255);
            mSliders[i].setProgress(mStartValues[i]);
            mSliders[i].setOnSeekBarChangeListener(showColor);
            layout.addView(mSliders[i]);
        }
        mSwatch.setBackgroundColor(getColor());

        Button select = new Button(getContext());
        select.setText(android.R.string.ok);
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onColorChosen(getColor());
                }
                if (mAutoClose) {
                    dismiss();
                }
            }
        });
        layout.addView(select);
        setContentView(layout);
    }

    private int getColor() {
        return Color.argb(mSliders[0].getProgress(), mSliders[1].getProgress(), mSliders[2].getProgress(), mSliders[3].getProgress());
    }

    public void enableAutoClose() {
        mAutoClose = true;
    }

    public void setCallback(ColorPickerCallback callback) {
        mCallback = callback;
    }
}

/*
 * Builds a title-less exit prompt from the exit_dialog layout and wires its two buttons to it; the
 * banner ad is requested only once the dialog has been shown.
 */
package com.go772.floatingai.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.go772.floatingai.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Asks whether to leave the app, under an ad banner. The exit button finishes the activity that
 * owns the dialog; the cancel button only closes the dialog.
 */
public class ExitDialog extends Dialog {

    private AdView mAdView;

    public ExitDialog(Context context) {
        super(context);
        // The cast makes an Activity context a precondition. Any other Context throws
        // ClassCastException here, and the exit button needs an owner activity to finish.
        setOwnerActivity((Activity) context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.exit_dialog);
        mAdView = findViewById(R.id.exit_ad_view);

        findViewById(R.id.exit_dialog_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                getOwnerActivity().finish();
            }
        });
        findViewById(R.id.exit_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void showAdDialog() {
        show();
        // show() runs onCreate on the first call, which is where mAdView is assigned, so the ad
        // load has to follow it.
        mAdView.loadAd(new AdRequest.Builder().build());
    }
}

/*
 * Shows a percentage text and a progress bar in a settings row, computed from database counts.
 * Binding the row's view captures both widgets and triggers setAiPercentage, which reads seven
 * counts through DbHandler, caps them, averages them and writes both widgets.
 */
package com.go772.floatingai.ui.home;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.go772.floatingai.R;
import com.go772.floatingai.db.DbHandler;

public class LoadingPreference extends Preference {

    private DbHandler mDbHandler;
    private TextView mPText;
    private ProgressBar mPbar;
    private Context mContext;
    /**
     * Stays false until a view has been bound, so a call to setAiPercentage before binding returns
     * without doing anything.
     */
    private boolean isLoaded;

    public LoadingPreference(Context context) {
        super(context);
        isLoaded = false;
        mDbHandler = null;
        mContext = context;
        setLayoutResource(R.layout.pref_learning_layout);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View rootView = holder.itemView;
        mPText = rootView.findViewById(R.id.ai_percent);
        mPbar = rootView.findViewById(R.id.ai_progress);
        isLoaded = true;
        setAiPercentage();
    }

    public void setAiPercentage() {
        if(!isLoaded) { return; }
        if(mPText != null && mPbar != null) {
            if(mDbHandler == null) {
                // The handler is created on the first calculation and reused by later calls.
                mDbHandler = new DbHandler(mContext);
            }
            // Each day contributes at most 125 * 8 = 1000, so the average is in tenths of a percent
            int w1=8,w2=8,w3=8,w4=8,w5=8,w6=8,w7=8;
            int c1 = mDbHandler.getHistoriesNotExceptionCountByWeek(1);
            int c2 = mDbHandler.getHistoriesNotExceptionCountByWeek(7);
            int c3 = mDbHandler.getHistoriesNotExceptionCountByWeek(2);
            int c4 = mDbHandler.getHistoriesNotExceptionCountByWeek(3);
            int c5 = mDbHandler.getHistoriesNotExceptionCountByWeek(4);
            int c6 = mDbHandler.getHistoriesNotExceptionCountByWeek(5);
            int c7 = mDbHandler.getHistoriesNotExceptionCountByWeek(6);
            // Each count is capped at 125 before weighting. Example: one count of 200 and six of
            // zero give 125 * 8 = 1000, and 1000 / 7 = 142 by integer division, shown as 14.2%
            // with progress 14. Seven counts of 125 or more give 1000, shown as 100.0%.
            int count = (Math.min(c1, 125) * w1)
                    + (Math.min(c2, 125) * w2)
                    + (Math.min(c3, 125) * w3)
                    + (Math.min(c4, 125) * w4)
                    + (Math.min(c5, 125) * w5)
                    + (Math.min(c6, 125) * w6)
                    + (Math.min(c7, 125) * w7);
            count /= 7;
            // Integer division gives the whole percent and the remainder gives the tenths digit;
            // the progress bar receives only the whole part.
            int cp = count / 10;
            int cs = count % 10;
            StringBuilder str = new StringBuilder();
            str.append(cp).append(".").append(cs).append("%");
            mPText.setText(str.toString());
            mPbar.setProgress(cp);
        }
    }
}

/*
 * Builds the detail settings screen from the detail_pref XML, then adds two things the XML does
 * not hold: a BarUiPreference appended to the bar_ui_color category, and a click action on the
 * exception_app_list entry that opens ExceptionAppActivity. mContext is captured once in
 * onCreatePreferences and reused by the click listener, so the preferences are always created
 * before any click can arrive.
 */
package com.go772.floatingai.ui.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.go772.floatingai.R;

public class DetailFragment extends PreferenceFragmentCompat {
    private static final String TAG = "DetailFragment";

    private Context mContext;
    private BarUiPreference mBarUiPreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        mContext = getContext();

        setPreferencesFromResource(R.xml.detail_pref, rootKey);

        // custom bar ui setting
        mBarUiPreference = new BarUiPreference(mContext);
        // This assumes detail_pref declares "bar_ui_color" as a PreferenceCategory. If the
        // key is missing, findPreference returns null and addPreference throws.
        PreferenceCategory barPreference = findPreference("bar_ui_color");
        barPreference.addPreference(mBarUiPreference);

        // exception app list setting
        Preference preferenceExceptionApp = findPreference("exception_app_list");
        preferenceExceptionApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the exception list screen; the listener returns false, so the preference
                // does not treat the click as handled and its default click behaviour still runs.
                Intent intent = new Intent(mContext, ExceptionAppActivity.class);
                startActivity(intent);
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

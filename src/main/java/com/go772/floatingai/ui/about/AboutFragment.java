/*
 * Preference screen built from the about_pref XML, passing along the root key it is given.
 */
package com.go772.floatingai.ui.about;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.go772.floatingai.R;

public class AboutFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        setPreferencesFromResource(R.xml.about_pref, s);
    }
}

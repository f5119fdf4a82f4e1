/*
 * Works as a navigation redirect. Creating its preferences starts PremiumActivity and pops this
 * destination off the navigation back stack, so leaving the activity returns to the screen that
 * was open before. No preferences are loaded.
 */
package com.go772.floatingai.ui.premium;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.navigation.Navigation;
import androidx.preference.PreferenceFragmentCompat;

import com.go772.floatingai.R;

public class PremiumFragment extends PreferenceFragmentCompat {

    private static final String TAG = "PremiumFragment";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), PremiumActivity.class);
        getActivity().startActivity(intent);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Navigation.findNavController(activity, R.id.nav_host_fragment).popBackStack();
        }
    }

}

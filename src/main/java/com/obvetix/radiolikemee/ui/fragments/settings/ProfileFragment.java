/*
 * Builds its view in code: a padded TextView filled from the stored profile through the
 * profile_text string, with the e-mail and user id as arguments. The text stays empty when no
 * profile is stored. createArguments packs the editProfile flag into a Bundle for opening this
 * screen.
 */
package com.obvetix.radiolikemee.ui.fragments.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvetix.radiolikemee.R;
import com.obvetix.radiolikemee.commons.UserPreferences;
import com.obvetix.radiolikemee.ui.fragments.MainFragment;
import com.obvetix.regiocastapi.model.login.Profile;

/**
 * The signed-in user's profile: e-mail and user id.
 */
public class ProfileFragment extends MainFragment {

    public static Bundle createArguments(boolean editProfile) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("editProfile", editProfile);
        return bundle;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The four-argument constructor applies smallText as the default style, without a layout
        // file.
        TextView text = new TextView(requireContext(), null, 0, R.style.smallText);
        // Converts 16 dp to pixels: at density 2.0 this gives 32 px on each side.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        Profile profile = UserPreferences.getInstance(requireContext()).getProfile();
        if (profile != null) {
            text.setText(getString(R.string.profile_text, profile.getEmail(), profile.getUserId()));
        }
        return text;
    }
}

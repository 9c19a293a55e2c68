/*
 * Lets the user choose high, medium or low stream quality. onCreateView reads the current quality
 * string from the arguments, checkmarks the matching button and binds the click handlers. A tap
 * clears all checkmarks and shows a confirmation dialog; its callback marks that button, saves the
 * choice and closes the screen with a back press. saveQuality tracks the change from the value
 * passed in, stores it in SettingsStorage and tells the main activity about both a settings change
 * and a stream quality change.
 */
package com.obvetix.radiolikemee.ui.fragments.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.obvetix.radiolikemee.R;
import com.obvetix.radiolikemee.commons.tracking.EventTracker;
import com.obvetix.radiolikemee.commons.tracking.ScreenTracker;
import com.obvetix.radiolikemee.databinding.FragmentStreamQualityBinding;
import com.obvetix.radiolikemee.storage.SettingsStorage;
import com.obvetix.radiolikemee.ui.fragments.MainFragment;
import com.obvetix.radiolikemee.util.Util;

public class StreamQualityFragment extends MainFragment {

    private FragmentStreamQualityBinding binding;
    private SettingsStorage settingsStorage;
    /**
     * Holds the quality that was passed in when the screen opened. It is used as the previous
     * value in tracking and is never updated after a selection.
     */
    private String selectedQuality;

    /**
     * Resource id 0 removes the drawable in all four positions, which clears any checkmark before
     * a dialog appears.
     */
    private void resetCheckmarks() {
        binding.buttonHigh.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        binding.buttonMedium.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        binding.buttonLow.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    /**
     * onCreateView reads the "stream_quality_selected" key back.
     */
    public static Bundle createArguments(String streamQuality) {
        Bundle bundle = new Bundle();
        bundle.putString("stream_quality_selected", streamQuality);
        return bundle;
    }

    private void selectHighQuality(FragmentActivity fragmentActivity) {
        saveQuality(StreamQuality.HQ);
    }

    /**
     * The binding may be null if the view is gone by the time the user confirms, so the checkmark
     * is set only when the binding exists. The save and the close still run.
     */
    private void onHighQualityConfirmed(Dialog dialog, int i) {
        if (binding != null) {
            binding.buttonHigh.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_alarm_tones_cell_seleced_drawable, 0);
        }
        Util.withActivity(getActivity(), fragmentActivity -> selectHighQuality(fragmentActivity));
        closeScreen();
    }

    private void selectLowQuality(FragmentActivity fragmentActivity) {
        saveQuality(StreamQuality.LQ);
    }

    private void onLowQualityConfirmed(Dialog dialog, int i) {
        if (binding != null) {
            binding.buttonLow.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_alarm_tones_cell_seleced_drawable, 0);
        }
        Util.withActivity(getActivity(), fragmentActivity -> selectLowQuality(fragmentActivity));
        closeScreen();
    }

    private void selectMediumQuality(FragmentActivity fragmentActivity) {
        saveQuality(StreamQuality.MQ);
    }

    private void onMediumQualityConfirmed(Dialog dialog, int i) {
        if (binding != null) {
            binding.buttonMedium.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_alarm_tones_cell_seleced_drawable, 0);
        }
        Util.withActivity(getActivity(), fragmentActivity -> selectMediumQuality(fragmentActivity));
        closeScreen();
    }

    private void onHighClick(View view) {
        showHighDialog();
    }

    private void onMediumClick(View view) {
        showMediumDialog();
    }

    private void onLowClick(View view) {
        showLowDialog();
    }

    private void showHighDialog() {
        resetCheckmarks();
        showMessageDialog(1,
                getResources().getString(R.string.stream_quality_high_message),
                this::onHighQualityConfirmed);
    }

    private void showLowDialog() {
        resetCheckmarks();
        showMessageDialog(1,
                getResources().getString(R.string.stream_quality_low_message),
                this::onLowQualityConfirmed);
    }

    private void showMediumDialog() {
        resetCheckmarks();
        showMessageDialog(1,
                getResources().getString(R.string.stream_quality_medium_message),
                this::onMediumQualityConfirmed);
    }

    private void closeScreen() {
        // The back press pops this screen and returns to the settings list.
        Util.withActivity(getActivity(), ComponentActivity::onBackPressed);
    }

    private void bindClickListeners() {
        binding.buttonHigh.setOnClickListener(view -> onHighClick(view));
        binding.buttonMedium.setOnClickListener(view -> onMediumClick(view));
        binding.buttonLow.setOnClickListener(view -> onLowClick(view));
    }

    /**
     * Tracking runs before the store, and it compares against selectedQuality, not against stored
     * state.
     */
    private void saveQuality(StreamQuality streamQuality) {
        trackQuality(streamQuality.toString());
        settingsStorage.setStreamQuality(streamQuality);
        getMainActivity().onSettingsChanged();
        getMainActivity().onStreamQualityChanged();
    }

    private void trackQuality(String newQuality) {
        // For example, a screen opened with "med" on which the user confirms high quality tracks
        // the pair ("med", HQ's string).
        EventTracker.trackStreamQualityChanged(getContext(), selectedQuality, newQuality);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ScreenTracker.trackStreamQualityScreen();

        binding = FragmentStreamQualityBinding.inflate(getLayoutInflater());
        View view = binding.getRoot();

        if (getArguments() != null) {
            // A missing key falls back to "high".
            selectedQuality = getArguments().getString("stream_quality_selected", "high");
            // Unknown values fall back to the high quality checkmark
            switch (selectedQuality) {
                case "high":
                default:
                    // The default case shares the high branch, so an unknown value such as "ultra"
                    // marks high.
                    binding.buttonHigh.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_alarm_tones_cell_seleced_drawable, 0);
                    break;
                case "med":
                    binding.buttonMedium.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_alarm_tones_cell_seleced_drawable, 0);
                    break;
                case "low":
                    binding.buttonLow.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_alarm_tones_cell_seleced_drawable, 0);
                    break;
            }
        } else {
            // With no arguments at all, the screen behaves like one opened with "high".
            selectedQuality = "high";
            binding.buttonHigh.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_alarm_tones_cell_seleced_drawable, 0);
        }
        bindClickListeners();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created after onCreateView. saveQuality can be reached only through a dialog, which
        // opens after this point.
        settingsStorage = new SettingsStorage(requireContext());
    }
}

/*
 * Inflates the stream quality layout and keeps its root LinearLayout and its high, medium and low
 * quality buttons as fields. Each view is found once by id at inflation, so callers use the fields
 * instead of looking the views up again.
 */
package com.obvetix.radiolikemee.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.obvetix.radiolikemee.R;

/**
 * View binding of layout fragment_stream_quality, written by hand in the form the generator gives.
 */
public final class FragmentStreamQualityBinding {

    /**
     * The inflated layout itself. getRoot returns it for a fragment's onCreateView or an
     * activity's setContentView.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button buttonHigh;

    @NonNull
    public final Button buttonMedium;

    @NonNull
    public final Button buttonLow;

    private FragmentStreamQualityBinding(@NonNull LinearLayout rootView, @NonNull Button buttonHigh,
            @NonNull Button buttonMedium, @NonNull Button buttonLow) {
        this.rootView = rootView;
        this.buttonHigh = buttonHigh;
        this.buttonMedium = buttonMedium;
        this.buttonLow = buttonLow;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentStreamQualityBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflated with no parent and not attached, so the caller places the root. The cast below
        // holds only if the layout's root element is a LinearLayout.
        View root = inflater.inflate(R.layout.fragment_stream_quality, null, false);
        // Each button is looked up by its id inside the inflated root, in the order the
        // constructor expects: high, medium, low.
        return new FragmentStreamQualityBinding((LinearLayout) root, root.findViewById(R.id.button_high),
                root.findViewById(R.id.button_medium), root.findViewById(R.id.button_low));
    }
}

/*
 * Keeps a switch, the stored WDW setting and the running WdwLocationService in step. onCreateView
 * sets the switch from UserDataProvider before it attaches the listener, so the initial state
 * neither stores nor starts anything. Each change is stored at once. Switching off stops the
 * service. Switching on starts it as a foreground service when fine location is granted, and
 * otherwise asks for that permission first. A refusal turns the switch back off, which runs the
 * listener again, so false gets stored.
 */
package com.obvetix.radiolikemee.ui.fragments.settings;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.obvetix.radiolikemee.R;
import com.obvetix.radiolikemee.services.WdwLocationService;
import com.obvetix.radiolikemee.storage.UserDataProvider;
import com.obvetix.radiolikemee.ui.fragments.MainFragment;

/**
 * One switch that stores whether WDW is on and starts or stops WdwLocationService. The service
 * needs the location permission, so switching on asks for it first when it is missing.
 */
public class WwdSettingsFragment extends MainFragment {

    private CompoundButton wdwSwitch;

    /**
     * Registered in a field initializer, before the fragment is created, as the Activity Result
     * API requires.
     */
    private final ActivityResultLauncher<String> locationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onLocationPermissionResult);

    private void onLocationPermissionResult(boolean granted) {
        if (granted) {
            startWdwService();
        } else {
            // Unchecking fires onSwitchChanged, which stores false and stops the service.
            wdwSwitch.setChecked(false);
        }
    }

    private void onSwitchChanged(CompoundButton button, boolean checked) {
        Context context = requireContext();
        // Stored before the permission is known, so true stays stored while a request is pending.
        new UserDataProvider(context).setWdwEnabled(checked);
        if (!checked) {
            context.stopService(new Intent(context, WdwLocationService.class));
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startWdwService();
        } else {
            locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    private void startWdwService() {
        Context context = requireContext();
        // On API 26 and later the started service must call startForeground soon after this.
        ContextCompat.startForegroundService(context, new Intent(context, WdwLocationService.class));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wwd_settings, container, false);
        wdwSwitch = view.findViewById(R.id.wwd_settings_switch);
        // Boolean.TRUE.equals turns a missing stored value into false instead of failing when it
        // is unboxed.
        wdwSwitch.setChecked(Boolean.TRUE.equals(new UserDataProvider(requireContext()).getWdwEnabled()));
        wdwSwitch.setOnCheckedChangeListener(this::onSwitchChanged);
        return view;
    }
}

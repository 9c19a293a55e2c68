/*
 * Builds the settings screen. onCreateView inflates the layout, binds each row to a handler, sets
 * the login button label and the version line, and in non-release builds also fetches the Firebase
 * messaging token and shows the developer controls. Most rows open their target through
 * openScreen, either directly or through navigateWithDelay, which first disables the tapped view
 * for one second. Login and registration run in RegisterActivity under request code 1001, and
 * onActivityResult refreshes the button label and can jump straight to the profile. openProfile
 * and onCreateView share the profileOpened flag, so the profile that the openProfile argument asks
 * for is not opened again when the view is created anew.
 */
package com.obvetix.radiolikemee.ui.fragments.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.obvetix.radiolikemee.DebugActivity;
import com.obvetix.radiolikemee.R;
import com.obvetix.radiolikemee.airship.AirShipUtils;
import com.obvetix.radiolikemee.commons.image.ImageLoader;
import com.obvetix.radiolikemee.commons.tracking.ScreenTracker;
import com.obvetix.radiolikemee.http.NewProfileRestApi;
import com.obvetix.radiolikemee.storage.SettingsStorage;
import com.obvetix.radiolikemee.ui.fragments.MainFragmentBackStack;
import com.obvetix.radiolikemee.ui.fragments.login.data.PreLoginConfig;
import com.obvetix.radiolikemee.ui.registration.RegisterActivity;
import com.obvetix.radiolikemee.util.BuildUtils;
import com.obvetix.radiolikemee.util.Util;
import com.obvetix.radiolikemee.wdw.WdwHelper;
import com.obvetix.ui_controls.controls.fonts.CustomButton;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.koin.java.KoinJavaComponent;

import timber.log.Timber;

public class SettingsFragment extends MainFragmentBackStack {

    private CustomButton clearCacheButton;
    private Button loginLogoutButton;
    /**
     * Resolved through Koin when the fragment is constructed. startLoginFlow reads it to choose
     * which RegisterActivity intent to launch.
     */
    private final PreLoginConfig preLoginConfig = KoinJavaComponent.get(PreLoginConfig.class);
    private View devModeButton;
    private Button enableWwdButton;
    private Button notificationTopicsButton;
    private TextView firebaseTokenText;
    private TextView versionText;
    private SettingsStorage settingsStorage;
    /**
     * Set only on the logged-in path of openProfile. onCreateView checks it so that the
     * openProfile argument does not open the profile a second time.
     */
    private boolean profileOpened = false;

    /**
     * onCreateView reads the "openProfile" key, and only inside its non-release branch.
     */
    public static Bundle createArguments(boolean openProfile) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("openProfile", openProfile);
        return bundle;
    }

    /**
     * The confirmation dialog is shown before the image cache is cleared, and the clearing needs
     * the hosting activity.
     */
    private void clearCache(FragmentActivity fragmentActivity) {
        showMessageDialog(1, getString(R.string.cache_is_cleared), null);
        ImageLoader.getInstance().clearCache(fragmentActivity);
    }

    /**
     * This is the click handler of the Firebase token text. It asks for write-external-storage
     * permission with request code 1.
     */
    private void requestStoragePermission(View view) {
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    /**
     * This is the completion listener of the asynchronous token request, so it can run after the
     * fragment has lost its activity, and it returns early in that case. A failed task is only
     * logged. A non-null token is logged, written to the text view and made visible.
     */
    private void showFirebaseToken(Task<String> task) {
        if (getActivity() == null) return;
        if (!task.isSuccessful()) {
            Timber.e(task.getException(), "getInstanceId failed");
            return;
        }
        if (task.getResult() != null && firebaseTokenText != null) {
            String token = task.getResult();
            Timber.tag("Firebase").d("Token=%s", token);
            // %n puts the token on its own line below the label.
            firebaseTokenText.setText(String.format("Firebase token:%n%s", token));
            firebaseTokenText.setVisibility(View.VISIBLE);
            firebaseTokenText.setOnClickListener(this::requestStoragePermission);
        }
    }

    private void onClearCacheClick(View view) {
        Util.withActivity(getActivity(), activity -> clearCache(activity));
    }

    private void openFeedback(View view) {
        openScreenNoArgs(R.id.contactFragment, getString(R.string.feedback_screen_title));
    }

    private void openDebug(View view) {
        Intent intent = new Intent(getActivity(), DebugActivity.class);
        startActivity(intent);
    }

    private void openWwd(View view) {
        navigateTo(view, R.id.wwdSettingsFragment, getString(R.string.bwdw_screen_title));
    }

    private void openImprint(View view) {
        navigateTo(view, R.id.textFragment, getString(R.string.imprint_screen_title));
    }

    /**
     * Toggles the session. When the user is logged in, logout runs first so that updateLoginButton
     * reads the new state; then the main activity is told that settings changed and
     * refreshUserState runs. When the user is logged out, registration starts.
     */
    private void onLoginLogoutClick(View view) {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity == null) return;
        if (NewProfileRestApi.getInstance(fragmentActivity).isLoggedIn()) {
            NewProfileRestApi.getInstance(fragmentActivity).logout(fragmentActivity);
            updateLoginButton();
            getMainActivity().onSettingsChanged();
            refreshUserState();
        } else {
            startRegister();
        }
    }

    private void openNotificationTopics(View view) {
        navigateTo(view, R.id.notificationTopicsFragment, getString(R.string.push_notifications_title));
    }

    private void openPrivacy(View view) {
        navigateWithDelay(view, R.id.privacyFragment, PrivacyFragment.createArguments(), getString(R.string.privacy_screen_title));
    }

    /**
     * Only the logged-in path marks profileOpened. A logged-out user goes to the login flow, and
     * on a later view creation the argument can trigger that flow again.
     */
    private void openProfile(View view) {
        if (getActivity() == null) return;
        if (NewProfileRestApi.getInstance(getActivity()).isLoggedIn()) {
            profileOpened = true;
            navigateWithDelay(view, R.id.profileFragment, ProfileFragment.createArguments(false), getString(R.string.profile_screen_title));
        } else {
            startLoginFlow();
        }
    }

    private void openStreamQuality(View view) {
        // Passes the current quality as a string. StreamQualityFragment compares it with "high",
        // "med" and "low", and any other value shows the high checkmark.
        openScreen(R.id.streamQualityFragment, StreamQualityFragment.createArguments(settingsStorage.getStreamQuality().toString()), getString(R.string.stream_quality_screen_title));
    }

    // 1001 is the request code handled in onActivityResult
    private void startRegister() {
        if (getActivity() == null) return;
        startActivityForResult(RegisterActivity.newIntent(getActivity(), null, true), 1001);
    }

    /**
     * Both branches use request code 1001. When the pre-login config is enabled, the intent is
     * built with mode 2 instead of the plain registration intent that startRegister uses.
     */
    private void startLoginFlow() {
        if (getActivity() == null) return;
        if (preLoginConfig.isEnabled()) {
            startActivityForResult(RegisterActivity.newIntentWithMode(getActivity(), 2, null, true), 1001);
        } else {
            startActivityForResult(RegisterActivity.newIntent(getActivity(), null, true), 1001);
        }
    }

    /**
     * Despite the name, navigation happens at once; only the tapped view stays disabled for a
     * while.
     */
    private void navigateWithDelay(View view, int actionId, Bundle args, String screenTitle) {
        disableBriefly(view);
        openScreen(actionId, args, screenTitle);
    }

    /**
     * Opens the target with an empty argument bundle.
     */
    private void navigateTo(View view, int actionId, String screenTitle) {
        navigateWithDelay(view, actionId, new Bundle(), screenTitle);
    }

    // Prevents double taps from opening the same screen twice
    private void disableBriefly(View view) {
        view.setEnabled(false);
        // After 1000 ms the same view is re-enabled. The action is posted on the view, so it runs
        // on the UI thread.
        view.postDelayed(() -> view.setEnabled(true), 1000);
    }

    /**
     * Checks the session on each call, so the label follows the latest login state after view
     * creation, after logout and after a successful registration.
     */
    private void updateLoginButton() {
        if (getActivity() == null) return;
        if (NewProfileRestApi.getInstance(getActivity()).isLoggedIn()) {
            loginLogoutButton.setText(R.string.button_logout);
        } else {
            loginLogoutButton.setText(R.string.button_login);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results of the 1001 requests count. A cancelled login leaves the label
        // unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 1001) {
            updateLoginButton();
            if (data != null && data.getBooleanExtra("open_profile", false)) {
                // Opens the profile through openScreen directly, so profileOpened stays unchanged
                // here.
                openScreen(R.id.profileFragment, ProfileFragment.createArguments(false), getString(R.string.profile_screen_title));
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ScreenTracker.trackSettingsScreen();
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        loginLogoutButton = view.findViewById(R.id.settings_login_logout);
        versionText = view.findViewById(R.id.textViewVersion);
        firebaseTokenText = view.findViewById(R.id.federatedID);
        clearCacheButton = view.findViewById(R.id.settings_clear_cache);
        devModeButton = view.findViewById(R.id.buttonDevMode);
        enableWwdButton = view.findViewById(R.id.settings_enable_wwd);
        notificationTopicsButton = view.findViewById(R.id.settings_notification_topics);
        // Without AirShip the topics row is removed from the layout, not just hidden.
        notificationTopicsButton.setVisibility(AirShipUtils.isAvailable() ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.settings_stream_quality).setOnClickListener(view1 -> openStreamQuality(view1));
        view.findViewById(R.id.settings_profile).setOnClickListener(view1 -> openProfile(view1));
        view.findViewById(R.id.settings_contact).setOnClickListener(view1 -> openFeedback(view1));
        view.findViewById(R.id.settings_privacy).setOnClickListener(view1 -> openPrivacy(view1));
        view.findViewById(R.id.settings_imprint).setOnClickListener(view1 -> openImprint(view1));
        clearCacheButton.setOnClickListener(view1 -> onClearCacheClick(view1));
        loginLogoutButton.setOnClickListener(view1 -> onLoginLogoutClick(view1));
        devModeButton.setOnClickListener(view1 -> openDebug(view1));
        enableWwdButton.setOnClickListener(view1 -> openWwd(view1));
        notificationTopicsButton.setOnClickListener(view1 -> openNotificationTopics(view1));

        updateLoginButton();

        // In a release build the text is "Version: 3.12.0". In other builds the second argument
        // fills %2$s, which gives "Version: 3.12.0 (419)".
        String versionFormat = "Version: %1$s";
        if (!BuildUtils.isRelease()) {
            versionFormat = "Version: %1$s (%2$s)";
        }
        String version;
        if (BuildUtils.isRelease()) {
            version = String.format(versionFormat, "3.12.0");
        } else {
            version = String.format(versionFormat, "3.12.0", 419);
        }

        versionText.setText(version);
        enableWwdButton.setVisibility(WdwHelper.isEnabled() ? View.VISIBLE : View.GONE);

        // Developer tools are only shown in non-release builds
        if (!BuildUtils.isRelease()) {
            // The token arrives later through showFirebaseToken; the view is returned before that
            // happens.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(this::showFirebaseToken);
            devModeButton.setVisibility(View.VISIBLE);
            // Opens the profile as if its row had been tapped, so the row is disabled briefly and
            // the logged-out case goes to login.
            if (getArguments().getBoolean("openProfile") && !profileOpened) {
                openProfile(view.findViewById(R.id.settings_profile));
            }
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created after onCreateView returns. openStreamQuality reads it only on a click, which
        // comes after this point.
        settingsStorage = new SettingsStorage(requireContext());
    }
}

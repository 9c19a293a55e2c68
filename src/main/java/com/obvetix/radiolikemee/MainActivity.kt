/*
 * Activity with a single fragment container. onCreate places the settings fragment. openScreen
 * maps a destination id to a fragment class and pushes it onto the back stack under its title. A
 * back-stack listener keeps the activity title equal to the top entry's name. The activity also
 * forwards settings and quality changes to a lazily made MediaViewModel and shows or hides a
 * loading view.
 */
package com.obvetix.radiolikemee

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.obvetix.radiolikemee.music.MediaViewModel
import com.obvetix.radiolikemee.ui.fragments.settings.ContactFragment
import com.obvetix.radiolikemee.ui.fragments.settings.PrivacyFragment
import com.obvetix.radiolikemee.ui.fragments.settings.ProfileFragment
import com.obvetix.radiolikemee.ui.fragments.settings.SettingsFragment
import com.obvetix.radiolikemee.ui.fragments.settings.StreamQualityFragment
import com.obvetix.radiolikemee.ui.fragments.settings.TextFragment
import com.obvetix.radiolikemee.ui.fragments.settings.WwdSettingsFragment
import com.obvetix.radiolikemee.ui.fragments.settings.notification.NotificationTopicsFragment

/**
 * Hosts the screens in one container, the settings screen first. Each opened screen goes on the
 * back stack under its title, which the action bar shows.
 */
class MainActivity : AppCompatActivity() {

    // Made on first use: it connects to the music service
    private val mediaViewModel by lazy { ViewModelProvider(this)[MediaViewModel::class.java] }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Registered before the first commit, so every later push and pop updates the title.
        supportFragmentManager.addOnBackStackChangedListener { showTitle() }
        // Only on a fresh start: after recreation the fragment manager restores the container and
        // back stack itself, and a new replace would throw away the restored screen.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.main_container, SettingsFragment::class.java, SettingsFragment.createArguments(false))
                .commit()
        }
        // The listener fires only on later back-stack changes, so the title is set here once;
        // after recreation this restores the top entry's title.
        showTitle()
    }

    private fun showTitle() {
        val count = supportFragmentManager.backStackEntryCount
        // Example: with two screens pushed, count is 2 and entry 1's name shows. With count 0 the
        // settings title resource shows. A screen pushed with a null title leaves the title null.
        title = if (count > 0) supportFragmentManager.getBackStackEntryAt(count - 1).name else getString(R.string.settings_screen_title)
    }

    /**
     * An unknown id throws IllegalArgumentException instead of opening nothing.
     */
    private fun screenOf(destinationId: Int): Class<out Fragment> = when (destinationId) {
        R.id.streamQualityFragment -> StreamQualityFragment::class.java
        R.id.textFragment -> TextFragment::class.java
        R.id.privacyFragment -> PrivacyFragment::class.java
        R.id.profileFragment -> ProfileFragment::class.java
        R.id.contactFragment -> ContactFragment::class.java
        R.id.notificationTopicsFragment -> NotificationTopicsFragment::class.java
        R.id.wwdSettingsFragment -> WwdSettingsFragment::class.java
        else -> throw IllegalArgumentException("No screen for destination $destinationId")
    }

    /**
     * replace takes the current fragment out of the container, and addToBackStack lets back
     * restore it. The given title becomes the entry's name, which showTitle reads.
     */
    fun openScreen(destinationId: Int, args: Bundle?, title: String?) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.main_container, screenOf(destinationId), args)
            .addToBackStack(title)
            .commit()
    }

    /** The login changed: the favourites that the music service offers follow it. */
    fun onSettingsChanged() {
        // The first call here creates the view model.
        mediaViewModel.refreshFavourites()
    }

    /** The stream URLs follow the quality: the music service loads them again. */
    fun onStreamQualityChanged() {
        mediaViewModel.refresh()
    }

    /**
     * Both loading toggles look up the view on every call instead of caching it.
     */
    fun showLoading() {
        findViewById<View>(R.id.main_loading).visibility = View.VISIBLE
    }

    fun hideLoading() {
        findViewById<View>(R.id.main_loading).visibility = View.GONE
    }
}

/*
 * Keeps a station's favourite flag in local UserPreferences and in the profile backend. For a
 * logged-in user, the local flag is changed at once and flipped back if the request fails. A
 * logged-out user is sent to RegisterActivity with the request stored as intent extras under
 * request code 1001. The fragment's onActivityResult must forward its result to onActivityResult
 * here, which replays the update from those extras.
 */
package com.obvetix.radiolikemee.commons

import android.app.Activity.RESULT_OK
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.obvetix.radiolikemee.airship.segmentation.AirShipTagHelper
import com.obvetix.radiolikemee.commons.tracking.EventTracker
import com.obvetix.radiolikemee.http.NewProfileRestApi
import com.obvetix.radiolikemee.music.MediaViewModel
import com.obvetix.radiolikemee.ui.fragments.login.data.PreLoginConfig
import com.obvetix.radiolikemee.ui.registration.RegisterActivity
import com.obvetix.regiocastapi.model.Taxonomy
import com.obvetix.regiocastapi.model.login.ResponseError
import com.obvetix.regiocastapi.model.login.Update
import org.koin.java.KoinJavaComponent

class FavouriteManager(private val mediaViewModel: MediaViewModel) {

    /**
     * This is resolved lazily through Koin on first use, which happens only for logged-out users
     * in setFavourite.
     */
    private val preLoginConfig: PreLoginConfig by KoinJavaComponent.inject(PreLoginConfig::class.java)

    /**
     * Applies the change locally first, then sends it to the server. The callback undoes the local
     * change on failure, records tracking and Airship tags, and refreshes the view model.
     */
    private fun updateFavourite(fragmentActivity: FragmentActivity, stationId: String, fav: Boolean, title: String?, taxonomy: Taxonomy?) {
        val userPreferences = UserPreferences.getInstance(fragmentActivity)
        if (fav) {
            userPreferences.addFavourite(stationId)
        } else {
            userPreferences.removeFavourite(stationId)
        }
        NewProfileRestApi.getInstance(fragmentActivity)
            .updateFavourite(fragmentActivity, fav, stationId, object : NewProfileRestApi.Callback<Update> {
                override fun onResult(data: Update?, error: ResponseError?) {
                    // Revert the local change when the update failed
                    if (data == null) {
                        // Data being null counts as a failure whatever error holds, so the
                        // opposite of fav is applied to undo the change made above.
                        if (!fav) {
                            userPreferences.addFavourite(stationId)
                        } else {
                            userPreferences.removeFavourite(stationId)
                        }
                    }
                    // Tracking and tags run only when taxonomy is non-null, and they also run when
                    // the update failed.
                    taxonomy?.let {
                        EventTracker.trackFavourite(
                            fragmentActivity, null, title, it,
                            stationId, "", fav, true
                        )
                        if (fav) {
                            AirShipTagHelper.addFavouriteStationTag(stationId)
                            title?.let {
                                AirShipTagHelper.addFavouriteTitleTag(it)
                            }
                        } else {
                            AirShipTagHelper.removeFavouriteStationTag(stationId)
                            title?.let {
                                AirShipTagHelper.removeFavouriteTitleTag(it)
                            }
                        }
                    }
                    // This runs on every callback, so the view model picks up either the kept
                    // state or the reverted one.
                    mediaViewModel.refreshFavourites()
                }
            })
    }

    /**
     * Only RESULT_OK with request code 1001 is handled; every other result is ignored, and a null
     * activity skips everything.
     */
    fun onActivityResult(activity: FragmentActivity?, requestCode: Int, resultCode: Int, data: Intent?, onStateUpdated: (stationUpdated: Boolean) -> Unit) {
        activity?.let { fragmentActivity ->
            when {
                resultCode == RESULT_OK -> when (requestCode) {
                    1001 -> {
                        data?.let {
                            // Both the state and the station extras must be present. A missing
                            // title becomes an empty string, so the title tag helpers still get
                            // called with it.
                            if (it.hasExtra(ARG_FAV_STATE) && it.hasExtra(ARG_FAV_STATION)) {
                                val fav = it.getBooleanExtra(ARG_FAV_STATE, false)
                                val stationId = it.getStringExtra(ARG_FAV_STATION) ?: ""
                                val title = it.getStringExtra(ARG_FAV_TITLE) ?: ""
                                updateFavourite(fragmentActivity, stationId, fav, title, it.getParcelableExtra(ARG_FAV_TAXONOMY))
                                // This reports the requested state right after the update is sent,
                                // before the server has answered.
                                onStateUpdated(fav)
                            }
                        }
                    }

                    else -> {
                    }
                }
                else -> {
                }
            }

        }
    }

    /**
     * Updates the favourite state (add to favourite/delete from favourites).
     * 1. If user is logged in, it performs the update in background
     * 2. If user is not logged in:
     *      a) If the login prompt is enabled, we open the login page for favourites
     *      b) Otherwise, we open the registration page without any parameters
     *      In both cases the update is finished in [onActivityResult].
     *
     * @param fragment          current fragment
     * @param stationId         station id
     * @param fav               new state
     * @return true if the update was started, false otherwise
     */
    fun setFavourite(fragment: Fragment?, stationId: String?, fav: Boolean, title: String?, taxonomy: Taxonomy?): Boolean {
        // A null or empty station id, a null fragment, or a fragment with no activity skips the
        // whole chain and reaches return false.
        stationId
            ?.takeIf { it.isNotEmpty() }
            ?.also { id ->
                fragment?.let { f ->
                    f.activity?.also { a ->
                        val profileRestApi = NewProfileRestApi.getInstance(a)
                        when {
                            // This is the only branch that returns true.
                            profileRestApi.isLoggedIn() -> {
                                updateFavourite(a, id, fav, title, taxonomy)
                                return true
                            }
                            preLoginConfig.isPromptLoginEnabled() -> {
                                // Request code 1001 is the value onActivityResult checks for, so
                                // the extras come back through that path.
                                val stationIntent = RegisterActivity.createLoginIntent(a, 1)
                                stationIntent.putExtra(ARG_FAV_STATE, fav)
                                stationIntent.putExtra(ARG_FAV_STATION, stationId)
                                stationIntent.putExtra(ARG_FAV_TITLE, title)
                                stationIntent.putExtra(ARG_FAV_TAXONOMY, taxonomy)

                                // Starting from the fragment sends the result to the fragment's
                                // own onActivityResult, which has to call this class.
                                f.startActivityForResult(stationIntent, 1001)
                            }
                            else -> {
                                val stationIntent = RegisterActivity.createRegisterIntent(a)
                                stationIntent.putExtra(ARG_FAV_STATE, fav)
                                stationIntent.putExtra(ARG_FAV_STATION, stationId)
                                stationIntent.putExtra(ARG_FAV_TITLE, title)
                                stationIntent.putExtra(ARG_FAV_TAXONOMY, taxonomy)

                                f.startActivityForResult(stationIntent, 1001)
                            }
                        }
                    }
                }
            }
        // Both sign-in branches also end here, so false does not mean nothing was started.
        return false
    }

    /**
     * These keys are written into the intent in setFavourite and read back in onActivityResult, so
     * the result intent must carry the same keys.
     */
    private companion object {
        const val ARG_FAV_STATE = "ARG_FAV_STATE"
        const val ARG_FAV_STATION = "ARG_FAV_STATION"
        const val ARG_FAV_TITLE = "ARG_FAV_TITLE"
        const val ARG_FAV_TAXONOMY = "ARG_FAV_TAXONOMY"
    }

}

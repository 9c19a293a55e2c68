package com.obvetix.radiolikemee.ui.fragments

import androidx.lifecycle.ViewModelProvider
import com.obvetix.radiolikemee.music.MediaViewModel

/**
 * A screen that stays on the back stack below others and follows the user's account.
 */
open class MainFragmentBackStack : MainFragment() {

    /**
     * After a login or logout the favourites that the music service offers follow the account.
     */
    fun refreshUserState() {
        ViewModelProvider(requireActivity())[MediaViewModel::class.java].refreshFavourites()
    }
}

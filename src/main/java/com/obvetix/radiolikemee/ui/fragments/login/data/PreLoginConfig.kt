package com.obvetix.radiolikemee.ui.fragments.login.data

import android.content.Context
import com.obvetix.radiolikemee.R

/**
 * Which login flows the app offers, from bool resources.
 */
class PreLoginConfig(private val context: Context) {

    /** Settings open the login in its pre-login mode. */
    fun isEnabled(): Boolean = context.resources.getBoolean(R.bool.pre_login_enabled)

    /** Marking a favourite while logged out asks for a login instead of a registration. */
    fun isPromptLoginEnabled(): Boolean = context.resources.getBoolean(R.bool.pre_login_prompt_enabled)
}

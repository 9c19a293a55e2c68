// Stand-in for the sign-in screen and its sign-in service, which are not rebuilt: it signs in with an entered
// e-mail (no password, no server), stores the profile and hands back the extras that it was started with.
package com.obvetix.radiolikemee.ui.registration

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.obvetix.radiolikemee.R
import com.obvetix.radiolikemee.commons.UserPreferences
import com.obvetix.regiocastapi.model.login.Profile
import java.util.UUID

/**
 * Builds its layout in code: an e-mail field prefilled from the e-mail extra and a button that
 * signs in.
 */
class RegisterActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val emailField = EditText(this).apply {
            setHint(R.string.register_email_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            // With no e-mail extra this is null, which leaves the field empty.
            setText(intent.getStringExtra(EXTRA_EMAIL))
        }
        val signInButton = Button(this).apply {
            setText(R.string.register_sign_in)
            setOnClickListener { signIn(emailField.text.toString().trim()) }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(emailField)
            addView(signInButton)
        })
    }

    private fun signIn(email: String) {
        // A blank entry does nothing: no result is set and the screen stays open. Below, the id is
        // a name-based UUID built from the e-mail's bytes in the default charset.
        if (email.isEmpty()) return
        // The same e-mail always gives the same user id.
        val userId = UUID.nameUUIDFromBytes(email.toByteArray()).toString()
        // Replaces any profile stored before.
        UserPreferences.getInstance(this).profile = Profile(userId, email)
        // The result intent repeats every extra of the starting intent, so the caller gets back
        // the mode and open_profile it sent.
        setResult(Activity.RESULT_OK, Intent().putExtras(intent))
        finish()
    }

    companion object {
        private const val EXTRA_EMAIL = "email"
        private const val EXTRA_OPEN_PROFILE = "open_profile"
        private const val EXTRA_MODE = "mode"

        /**
         * Sets the e-mail and open_profile extras, but no mode.
         */
        @JvmStatic
        fun newIntent(activity: Activity, email: String?, openProfile: Boolean): Intent =
            Intent(activity, RegisterActivity::class.java)
                .putExtra(EXTRA_EMAIL, email)
                .putExtra(EXTRA_OPEN_PROFILE, openProfile)

        @JvmStatic
        fun newIntentWithMode(activity: Activity, mode: Int, email: String?, openProfile: Boolean): Intent =
            newIntent(activity, email, openProfile).putExtra(EXTRA_MODE, mode)

        /**
         * Only the mode is set, so the e-mail field starts empty.
         */
        @JvmStatic
        fun createLoginIntent(activity: Activity, mode: Int): Intent =
            Intent(activity, RegisterActivity::class.java).putExtra(EXTRA_MODE, mode)

        /**
         * Carries no extras, so the result intent carries none either.
         */
        @JvmStatic
        fun createRegisterIntent(activity: Activity): Intent = Intent(activity, RegisterActivity::class.java)
    }
}

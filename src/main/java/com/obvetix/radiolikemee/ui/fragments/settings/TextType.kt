package com.obvetix.radiolikemee.ui.fragments.settings

/**
 * The texts that the API serves under texts/{type}.
 */
enum class TextType(val type: String) {
    IMPRINT("imprint"), PRIVACY("privacy"), CONTACT("contact")
}

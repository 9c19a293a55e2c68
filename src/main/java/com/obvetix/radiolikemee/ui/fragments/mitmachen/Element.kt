/*
 * Models each form answer as a subclass of a sealed class, so code that sends a form can handle
 * every kind exhaustively. The value is typed: Boolean for checkboxes, privacy consent and profile
 * update, File for images, and String for the rest. The key may be null.
 */
package com.obvetix.radiolikemee.ui.fragments.mitmachen

import java.io.File

/**
 * One answer of a participation form: the form key it is sent under and its value.
 */
sealed class Element(val key: String?) {
    class CheckBox(key: String?, val value: Boolean) : Element(key)
    class AudioUpload(key: String?, val value: String?) : Element(key)
    class DataPrivacy(key: String?, val value: Boolean) : Element(key)
    class DropdownList(key: String?, val value: String?) : Element(key)
    class ImageUpload(key: String?, val value: File?) : Element(key)
    class InputTextField(key: String?, val value: String?) : Element(key)
    class RadioBox(key: String?, val value: String?) : Element(key)
    class TextArea(key: String?, val value: String?) : Element(key)
    class ProfileData(key: String?, val value: String?) : Element(key)
    class UpdateProfile(key: String?, val value: Boolean) : Element(key)
}

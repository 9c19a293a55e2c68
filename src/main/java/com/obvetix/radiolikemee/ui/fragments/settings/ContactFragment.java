package com.obvetix.radiolikemee.ui.fragments.settings;

/**
 * The feedback screen: the contact text from the API, shown as the privacy text is.
 */
public class ContactFragment extends PrivacyFragment {

    @Override
    protected TextType getTextType() {
        return TextType.CONTACT;
    }
}

/*
 * Loads one API text through TextsViewModel and shows it as styled HTML in a WebView, or shows the
 * failure message in its place. onViewCreated turns the loading indicator on, observes the result
 * with the view's lifecycle and then requests the text named by getTextType. Subclasses override
 * getTextType to show another text with the same layout. showResult hides the indicator before it
 * shows either outcome.
 */
package com.obvetix.radiolikemee.ui.fragments.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.obvetix.radiolikemee.R;
import com.obvetix.radiolikemee.ui.fragments.MainFragment;
import com.obvetix.radiolikemee.util.StyleExtKt;
import com.obvetix.radiolikemee.util.WebViewUtils;

/**
 * Shows the privacy text from the API in a WebView, or the error message, as TextFragment shows
 * the imprint.
 */
public class PrivacyFragment extends MainFragment {

    public static Bundle createArguments() {
        return new Bundle();
    }

    /**
     * The text type handed to loadTexts; the only thing a subclass has to change.
     */
    protected TextType getTextType() {
        return TextType.PRIVACY;
    }

    private void showResult(View view, TextsResult textsResult) {
        hideLoading();
        WebView webView = view.findViewById(R.id.webview);
        if (textsResult instanceof TextsResult.Success) {
            // formatHtml turns the smallText and smallTextBold styles into CSS, so the page
            // matches the app's text sizes and colours.
            String html = StyleExtKt.formatHtml(requireActivity(), ((TextsResult.Success) textsResult).getText(), R.style.smallText, R.style.smallTextBold);
            // The HTML is passed as a string rather than loaded from a URL, read with the encoding
            // the app uses for all its WebViews.
            webView.loadDataWithBaseURL(null, html, "text/html", WebViewUtils.getEncoding(), null);
        } else if (textsResult instanceof TextsResult.Failure) {
            TextView errorText = view.findViewById(R.id.textViewError);
            // The error replaces the WebView in the layout instead of lying over it.
            webView.setVisibility(View.GONE);
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(((TextsResult.Failure) textsResult).getMessage());
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_text, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoped to this fragment, so one ViewModel serves the fragment across view re-creations.
        TextsViewModel textsViewModel = new ViewModelProvider(this).get(TextsViewModel.class);
        showLoading();
        // Observing before loading means the result, posted later from an IO thread, reaches this
        // view. The view lifecycle owner drops it once the view is destroyed.
        textsViewModel.getTextsResult().observe(getViewLifecycleOwner(), textsResult -> showResult(view, textsResult));
        textsViewModel.loadTexts(getTextType());
    }
}

/*
 * Shows the imprint text in a WebView. onViewCreated shows a loading indicator, observes the view
 * model's result and requests the IMPRINT text. A success hides the loading indicator, styles the
 * HTML through formatHtml and loads it into the WebView. A failure hides the loading indicator and
 * replaces the WebView with an error message.
 */
package com.obvetix.radiolikemee.ui.fragments.settings;

import android.annotation.SuppressLint;
import android.graphics.Color;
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
import com.obvetix.radiolikemee.commons.tracking.ScreenTracker;
import com.obvetix.radiolikemee.ui.fragments.MainFragment;
import com.obvetix.radiolikemee.util.StyleExtKt;
import com.obvetix.radiolikemee.util.WebViewUtils;

import timber.log.Timber;

public class TextFragment extends MainFragment {

    private WebView webView;
    private TextsViewModel textsViewModel;
    private TextView errorText;

    /**
     * Returns null when the fragment has no activity, and loadHtml then loads nothing.
     */
    @Nullable
    private String formatText(String text) {
        if (getActivity() == null) return null;
        return StyleExtKt.formatHtml(getActivity(), text, R.style.smallText, R.style.smallTextBold);
    }

    private void handleResult(TextsResult textsResult) {
        // Results that are neither Success nor Failure are ignored, and the loading indicator
        // stays up.
        if (textsResult instanceof TextsResult.Success) {
            handleSuccess(((TextsResult.Success) textsResult).getText());
        } else if (textsResult instanceof TextsResult.Failure) {
            String message = ((TextsResult.Failure) textsResult).getMessage();
            Timber.d("Failure on Get Texts, error: %s", message);
            handleFailure(message);
        }
    }

    private void handleFailure(String message) {
        hideLoading();
        showErrorText(message);
    }

    private void handleSuccess(String textHtml) {
        hideLoading();
        loadHtml(textHtml);
    }

    private void loadHtml(String textHtml) {
        String htmlData = formatText(textHtml);
        Timber.d("formatted: %s", htmlData);
        if (htmlData != null) {
            // The base URL is null, and the encoding comes from WebViewUtils.
            webView.loadDataWithBaseURL(null, htmlData, "text/html", WebViewUtils.getEncoding(), null);
        }
    }

    private void showErrorText(String message) {
        // The WebView is removed from the layout so only the error text shows.
        webView.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(message);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ScreenTracker.trackImprintScreen();

        View view = inflater.inflate(R.layout.fragment_text, container, false);

        errorText = view.findViewById(R.id.textViewError);
        webView = view.findViewById(R.id.webview);
        // The fragment background shows through the page.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);

        // Scoped to this fragment, so the view model outlives a recreation of the view.
        textsViewModel = new ViewModelProvider(this).get(TextsViewModel.class);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showLoading();

        // The observer is tied to the view lifecycle, so results stop arriving once the view is
        // destroyed.
        textsViewModel.getTextsResult().observe(getViewLifecycleOwner(), textsResult -> handleResult(textsResult));
        textsViewModel.loadTexts(TextType.IMPRINT);
    }
}

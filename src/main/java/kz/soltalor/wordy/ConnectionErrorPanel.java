package kz.soltalor.wordy;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.function.Consumer;

/**
 * The message for a failed load and the button that brings the page back.
 */
class ConnectionErrorPanel implements WordyWebViewClient.LoadListener {

    private final Consumer<String> reload;
    private final View panel;
    private final View retryButton;
    private Uri failedUrl;

    ConnectionErrorPanel(ViewGroup parent, Consumer<String> reload) {
        this.reload = reload;
        panel = LayoutInflater.from(parent.getContext()).inflate(R.layout.connection_error, parent, false);
        retryButton = panel.findViewById(R.id.retry);
        retryButton.setOnClickListener(view -> retry());
        // Added last, so the panel draws over the WebView, which MainActivity always inserts at
        // index 0 beneath it.
        parent.addView(panel);
    }

    @Override
    public void onMainFrameFailed(Uri url) {
        // Kept so retry reloads the page that failed, not the start page.
        failedUrl = url;
        // Enabled again on every failure, since a retry disables it until the page answers.
        retryButton.setEnabled(true);
        panel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onMainFrameLoaded() {
        panel.setVisibility(View.GONE);
    }

    private void retry() {
        // Tapping again before the page answers must not pile up loads of the same page.
        retryButton.setEnabled(false);
        reload.accept(failedUrl.toString());
    }
}

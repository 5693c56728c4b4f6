package kz.soltalor.wordy;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps pages of the app's own host inside the WebView and hands every other link to the system.
 */
class WordyWebViewClient extends WebViewClient {

    /** Told about every page the WebView moves to. */
    interface PageListener {
        void onPageChanged(Uri to);
    }

    /** Told whether the main frame loaded or failed. */
    interface LoadListener {
        void onMainFrameLoaded();

        void onMainFrameFailed(Uri url);
    }

    /** Told when the renderer process is gone. */
    interface RendererListener {
        void onRendererGone(WebView view, boolean didCrash);
    }

    private final Context context;
    private final String appHost;
    private final PageListener pageListener;
    private final LoadListener loadListener;
    private final RendererListener rendererListener;
    /**
     * onPageFinished is called even for a failed load. This flag keeps such a load from being
     * reported as loaded.
     */
    private boolean mainFrameFailed;

    WordyWebViewClient(Context context, String appUrl, PageListener pageListener,
                       LoadListener loadListener, RendererListener rendererListener) {
        this.context = context;
        this.appHost = Uri.parse(appUrl).getHost();
        this.pageListener = pageListener;
        this.loadListener = loadListener;
        this.rendererListener = rendererListener;
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Returning false would crash the app too.
        rendererListener.onRendererGone(view, detail.didCrash());
        // After this, the view can no longer be used. The listener decides what takes its place.
        return true;
    }

    /**
     * Reports every page the WebView moves to, including moves that
     * {@link #shouldOverrideUrlLoading} does not see.
     */
    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
        pageListener.onPageChanged(Uri.parse(url));
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // A new load starts without the failure of the last one.
        mainFrameFailed = false;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (!request.isForMainFrame()) {
            // Only a failed main frame counts as a failed page.
            return;
        }
        mainFrameFailed = true;
        loadListener.onMainFrameFailed(request.getUrl());
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Fires only when no main-frame error came since the last onPageStarted.
        if (!mainFrameFailed) {
            loadListener.onMainFrameLoaded();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri target = request.getUrl();
        // Hosts are compared exactly, so a subdomain counts as another host. Returning false lets
        // the WebView load the link itself.
        if (appHost.equals(target.getHost())) {
            return false;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, target));
        } catch (ActivityNotFoundException ignored) {
            // No app can open the link; nothing to report.
        }
        // Always true for other hosts, so they never load in this WebView, even when no app could
        // open them.
        return true;
    }
}

package kz.soltalor.wordy;

import android.content.Context;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Log;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

/**
 * Lets the page's print button hand over to the phone's own print screen.
 *
 * The page only asks; the app prints what the WebView shows.
 */
final class PrintBridge implements WebViewCompat.WebMessageListener {

    private static final String TAG = "WordyPrint";
    static final String JS_NAME = "PrintBridge";
    private static final String PRINT_PAGE = "print";
    private static final String JOB_NAME = "Wordy";

    /**
     * Used to reach the PrintManager; MainActivity passes itself, and printing needs an activity
     * context.
     */
    private final Context context;
    private PrintJob lastJob;

    PrintBridge(Context context) {
        this.context = context;
    }

    /**
     * Text other than "print", or anything outside the main frame, is ignored with no answer.
     */
    @Override
    public void onPostMessage(WebView view, WebMessageCompat message, Uri origin,
                              boolean isMainFrame, JavaScriptReplyProxy port) {
        // only the main frame may ask for a print job
        if (!PRINT_PAGE.equals(PageMessages.text(message, isMainFrame))) return;

        // a second tap while the first job is still open must not open
        // a second screen on top of the first: one job at a time
        if (printing()) {
            Log.i(TAG, "A print job is still open, the new request is ignored");
            return;
        }

        // the job is kept to tell whether it is still open
        lastJob = context.getSystemService(PrintManager.class)
                .print(JOB_NAME, view.createPrintDocumentAdapter(JOB_NAME), new PrintAttributes.Builder().build());
    }

    private boolean printing() {
        // A job blocks a new one until it completes, fails or is cancelled; queued, started and
        // blocked jobs count as open.
        return lastJob != null && !lastJob.isCompleted() && !lastJob.isFailed() && !lastJob.isCancelled();
    }
}

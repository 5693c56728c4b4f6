/*
 * Stand-in: Robolectric's WebView, whose provider class loader is the one that holds the stand-in
 * of the WebView provider's support-library glue (org.chromium.support_lib_glue), and whose print
 * adapter stands in for the renderer's: it lays out one document under the given name and draws no
 * pages.
 */
package kz.soltalor.wordy.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class StandInWebView extends ShadowWebView {

    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return StandInWebView.class.getClassLoader();
    }

    @RealObject
    private WebView view;

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        return new Document(view, documentName);
    }

    /** What the WebView hands to the print screen. */
    public static final class Document extends PrintDocumentAdapter {
        public final WebView view;
        public final String name;

        Document(WebView view, String name) {
            this.view = view;
            this.name = name;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                             CancellationSignal cancel, LayoutResultCallback callback, Bundle extras) {
            callback.onLayoutFinished(new PrintDocumentInfo.Builder(name).build(), false);
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancel,
                            WriteResultCallback callback) {
            callback.onWriteFailed("The stand-in renderer draws no pages");
        }
    }
}

package kz.soltalor.wordy;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * Gives the page its file picker back.
 *
 * A tap on an `<input type="file">` in the WebView calls `onShowFileChooser`, and without an
 * answer the tap does nothing at all. Here the choice goes to whatever picker the device has.
 */
class FileChooser {

    private final ActivityResultLauncher<Intent> launcher;
    private ValueCallback<Uri[]> pending;

    FileChooser(ComponentActivity activity) {
        // Registered while the object is built, because registerForActivityResult has to be called
        // before the activity starts; MainActivity creates this in a field initialiser.
        launcher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::deliver);
    }

    WebChromeClient chromeClient() {
        return new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A second tap while the first picker is open must not leave the page
                // waiting on a callback that will never come.
                cancelPending();
                pending = callback;
                launcher.launch(params.createIntent());
                // Returning true promises the WebView that this callback will be answered, once.
                return true;
            }
        };
    }

    private void deliver(ActivityResult result) {
        // A result with no callback waiting for it is dropped.
        if (pending == null) return;
        pending.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), result.getData()));
        // Cleared so the same callback is never answered twice.
        pending = null;
    }

    private void cancelPending() {
        if (pending == null) return;
        // null tells the page the choice was cancelled.
        pending.onReceiveValue(null);
        pending = null;
    }
}

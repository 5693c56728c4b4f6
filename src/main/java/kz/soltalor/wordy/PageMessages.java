package kz.soltalor.wordy;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks with a page that lets it talk to native things, without handing the speaking part over
 * to the whole web.
 *
 * Every message arrives with its origin, and only the site's own origin is heard.
 *
 * Requests are JSON objects carrying an `id`, and answers come back on the page's port with
 * that same `id`, so the page can tell its answers apart.
 */
final class PageMessages {

    private static final String TAG = "WordyBridge";

    static final String REQUEST_ID = "id";
    static final String REQUEST_TYPE = "type";

    private static final int NO_PORT = -1;

    private PageMessages() {}

    /** Puts the bridge up under its own JS name for the page's origin, where the WebView supports it. */
    static void listen(WebView view, String jsName, String pageUrl, WebViewCompat.WebMessageListener listener) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            Log.w(TAG, "This WebView cannot take page messages, " + jsName + " stays off");
            return;
        }
        // The allowed-origin set holds one origin, derived from the start URL.
        WebViewCompat.addWebMessageListener(view, jsName, Collections.singleton(originOf(pageUrl)), listener);
    }

    /** The message as text, or `null` when it is not text from the main frame. */
    static String text(WebMessageCompat message, boolean fromMainFrame) {
        // Frames inside the page are refused even when their origin matches.
        if (!fromMainFrame || message.getType() != WebMessageCompat.TYPE_STRING) return null;
        return message.getData();
    }

    /** What arrived, read as the JSON object every bridge message has to be. */
    static JSONObject request(WebMessageCompat message, boolean fromMainFrame) {
        String wire = text(message, fromMainFrame);
        if (wire == null) return null;
        try {
            return new JSONObject(wire);
        } catch (JSONException notOne) {
            // Only the length is logged, never the message itself.
            Log.w(TAG, "A page message of " + wire.length() + " characters is not a JSON object");
            return null;
        }
    }

    /** The text this field holds; `null` can come straight back, `optString` folds it into "null". */
    static String string(JSONObject request, String name) {
        if (request.isNull(name)) return null;
        return request.optString(name);
    }

    /** Answers the page that asked, echoing its id so it can tell the answers apart. */
    static void reply(JavaScriptReplyProxy port, JSONObject request, JSONObject answer) {
        // Without the feature there is no port to answer on.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        try {
            // put changes and returns the answer itself. A request without an id is answered with
            // id 0.
            port.postMessage(answer.put(REQUEST_ID, request.optLong(REQUEST_ID)).toString());
        } catch (JSONException cantHappen) {
            // The key is a fixed non-null name, so put has no cause to throw.
            throw new IllegalStateException(cantHappen);
        }
    }

    private static String originOf(String url) {
        Uri uri = Uri.parse(url);
        String port = uri.getPort() == NO_PORT ? "" : ":" + uri.getPort();
        return uri.getScheme() + "://" + uri.getHost() + port;
    }
}

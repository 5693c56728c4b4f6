/*
 * Stand-in for the WebView provider's (Chromium's) support-library side, which Robolectric lacks.
 * It answers androidx.webkit's boundary interfaces with only what the app's bridges call: it
 * reports WEB_MESSAGE_LISTENER, keeps each listener that addWebMessageListener registers on a
 * WebView with its allowed origins, and lets a caller post a text message as the page would.
 * androidx.webkit itself stays real.
 */
package kz.soltalor.wordy.stubs;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.chromium.support_lib_boundary.util.Features;

public final class WebViewProviderStandIn {

    /** A listener as addWebMessageListener registered it. */
    private static final class Listener {
        final String jsName;
        final List<String> allowedOrigins;
        final InvocationHandler handler;

        Listener(String jsName, String[] allowedOrigins, InvocationHandler handler) {
            this.jsName = jsName;
            this.allowedOrigins = Arrays.asList(allowedOrigins);
            this.handler = handler;
        }
    }

    private static final Map<WebView, List<Listener>> LISTENERS = new WeakHashMap<>();

    private WebViewProviderStandIn() {}

    /** The provider factory: its features and a provider for each WebView. */
    public static InvocationHandler factory() {
        return (proxy, method, args) -> switch (method.getName()) {
            case "getSupportedFeatures" -> new String[] {Features.WEB_MESSAGE_LISTENER};
            case "createWebView" -> provider((WebView) args[0]);
            default -> throw new UnsupportedOperationException("Stand-in WebView provider: " + method.getName());
        };
    }

    private static InvocationHandler provider(WebView view) {
        return (proxy, method, args) -> {
            if (!method.getName().equals("addWebMessageListener")) {
                throw new UnsupportedOperationException("Stand-in WebView: " + method.getName());
            }
            synchronized (LISTENERS) {
                LISTENERS.computeIfAbsent(view, key -> new ArrayList<>())
                        .add(new Listener((String) args[0], (String[]) args[1], (InvocationHandler) args[2]));
            }
            return null;
        };
    }

    /**
     * Posts text as a page of the given origin would through the object named jsName. It reaches
     * the listener only where the origin is one of its allowed origins. Returns the list that the
     * listener's replies are added to, as they are posted.
     */
    public static List<String> post(WebView view, String jsName, String origin, boolean mainFrame, String text) {
        List<String> replies = new ArrayList<>();
        List<Listener> listeners;
        synchronized (LISTENERS) {
            listeners = new ArrayList<>(LISTENERS.getOrDefault(view, List.of()));
        }
        for (Listener listener : listeners) {
            if (!listener.jsName.equals(jsName) || !listener.allowedOrigins.contains(origin)) continue;
            BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class, listener.handler)
                    .onPostMessage(view, message(text), Uri.parse(origin), mainFrame, replyProxy(replies));
        }
        return replies;
    }

    private static InvocationHandler message(String text) {
        return (proxy, method, args) -> switch (method.getName()) {
            case "getData" -> text;
            case "getPorts" -> new InvocationHandler[0];
            case "getSupportedFeatures" -> new String[0];
            default -> null;
        };
    }

    private static InvocationHandler replyProxy(List<String> replies) {
        Object[] peer = new Object[1];
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getOrCreatePeer":
                    if (peer[0] == null) peer[0] = ((Callable<?>) args[0]).call();
                    return peer[0];
                case "postMessage":
                    synchronized (replies) {
                        replies.add((String) args[0]);
                    }
                    return null;
                default:
                    throw new UnsupportedOperationException("Stand-in reply proxy: " + method.getName());
            }
        };
    }
}

/*
 * Starts activities under Robolectric as the system would, and finds the WebView they show. launch
 * asks the package manager for the app's launch intent; start resolves any intent through the
 * manifest, follows an alias to its target activity, and runs the full start-up. webView searches
 * the window's view tree for the first WebView, and loadedUrl reads that WebView's last loaded
 * URL.
 */
package kz.soltalor.wordy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the launcher does: the MAIN/LAUNCHER intent, resolved through the manifest. */
final class Launcher {

    private Launcher() {}

    static ActivityController<Activity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's MAIN/LAUNCHER entry, so the test exercises
        // the same entry point as the home screen.
        return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Starts whatever component the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> start(Intent intent) {
        Context context = RuntimeEnvironment.getApplication();
        // targetActivity is set when the resolved entry is an activity-alias; otherwise the
        // intent's own component class is started. That fallback needs an explicit component.
        String target = context.getPackageManager().resolveActivity(intent, 0).activityInfo.targetActivity;
        String name = target != null ? target : intent.getComponent().getClassName();
        try {
            Class<Activity> activity = (Class<Activity>) Class.forName(name);
            // setup() takes the activity through create, start, resume and visible, so its views
            // and listeners exist on return.
            return Robolectric.buildActivity(activity, intent).setup();
        } catch (ClassNotFoundException e) {
            // A class named in the manifest that is not on the classpath is a broken test setup,
            // reported unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** The WebView the screen shows now, or null. */
    static WebView webView(Activity activity) {
        return find(activity.getWindow().getDecorView());
    }

    static String loadedUrl(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /**
     * Depth-first in child order, returning the first WebView found. It returns null when there is
     * none, for example while a dead renderer's view has been removed in the background.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            WebView found = find(group.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}

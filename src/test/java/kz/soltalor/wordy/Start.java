package kz.soltalor.wordy;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: launches it as the launcher would and prints what the screen then holds. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Activity screen = Launcher.launch().get();
        WebView page = Launcher.webView(screen);
        System.out.println("Opened: " + Launcher.loadedUrl(screen));
        System.out.println("User agent: " + page.getSettings().getUserAgentString());
    }
}

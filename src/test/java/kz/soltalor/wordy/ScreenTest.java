/*
 * Checks MainActivity as started by the launcher or by a reminder tap: the WebView's settings and
 * layout, arming the reminder on each start, link routing, the retry panel, back navigation,
 * recovery after the renderer dies, system bar visibility, state restore and reminder entries.
 * Tests call the WebViewClient the screen installed, in the order a WebView would report a load,
 * and read results from the shadowed WebView, activity and alarm manager.
 */
package kz.soltalor.wordy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.view.WindowInsetsController;
import android.widget.Button;

import androidx.activity.ComponentActivity;

import java.time.LocalDate;
import java.util.Collections;
import java.util.Map;

import java.time.LocalTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The screen's jobs, each started as the launcher or the system starts the app. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private static AlarmManager alarms() {
        return RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
    }

    @Test
    public void launcherOpensTheSiteWithTheAppsUserAgent() {
        Activity screen = Launcher.launch().get();

        assertEquals(MainActivity.START_URL, Launcher.loadedUrl(screen));
        WebSettings settings = Launcher.webView(screen).getSettings();
        // The app's mark is appended to the WebView's default user agent.
        assertTrue(settings.getUserAgentString().endsWith(" WordyApp/1.0"));
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());

        // The page sits under a sky strip as high as the status bar, above the bottom bar.
        ViewGroup column = (ViewGroup) Launcher.webView(screen).getParent().getParent();
        // A 60-pixel status bar and a 40-pixel bottom bar must become the strip's height and the
        // column's bottom padding.
        column.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 60, 0, 40)).build());
        View strip = column.getChildAt(0);
        assertEquals(screen.getColor(R.color.wordy_sky), ((ColorDrawable) strip.getBackground()).getColor());
        assertEquals(60, strip.getLayoutParams().height);
        assertEquals(40, column.getPaddingBottom());
    }

    @Test
    public void everyStartArmsTheReminderOnlyWhenOnAndNotPaused() {
        ReminderStore store = new ReminderStore(RuntimeEnvironment.getApplication());
        // On for a reader at 19:00 but not armed; only the screen's start can arm it.
        store.turnOn(7, ReminderWindow.ROLE_READER, LocalTime.of(19, 0));
        Launcher.launch();
        assertNotNull(shadowOf(alarms()).getNextScheduledAlarm());

        store.pause();
        // The first start armed an alarm; starting again while paused leaves none.
        Launcher.launch();
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
    }

    private static WebViewClient client(Activity screen) {
        return shadowOf(Launcher.webView(screen)).getWebViewClient();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // A main-frame or subresource GET made by a user gesture, not a redirect.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static void fail(Activity screen, String url, boolean mainFrame) {
        WebView view = Launcher.webView(screen);
        // Reports a failed load in the order a WebView does: started, error, finished.
        client(screen).onPageStarted(view, url, null);
        client(screen).onReceivedError(view, request(url, mainFrame), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        client(screen).onPageFinished(view, url);
    }

    private static void rendererGone(Activity screen, boolean crashed) {
        // crashed true is a renderer crash, false a kill by the system. The two are counted
        // differently.
        client(screen).onRenderProcessGone(Launcher.webView(screen), new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return crashed; }
            @Override public int rendererPriorityAtExit() { return 0; }
        });
    }

    @Test
    public void siteLinksStayAndOtherHostsGoToTheSystem() {
        Activity screen = Launcher.launch().get();
        WebView view = Launcher.webView(screen);

        // Same host: false lets the WebView load it, and no activity is started.
        assertFalse(client(screen).shouldOverrideUrlLoading(view, request("https://reader.example/read/1/2", true)));
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Another host: true keeps it out of the WebView, and an ACTION_VIEW intent hands it to
        // the system.
        assertTrue(client(screen).shouldOverrideUrlLoading(view, request("https://other.example/x", true)));
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("https://other.example/x", viewer.getDataString());
        // A subdomain is another host.
        assertTrue(client(screen).shouldOverrideUrlLoading(view, request("https://www.reader.example/", true)));
    }

    @Test
    public void linkToAnotherHostNoAppCanOpenIsStillNotLoaded() {
        Activity screen = Launcher.launch().get();
        // Makes Robolectric refuse starts that no activity can handle, as on a device without a
        // matching app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        assertTrue(client(screen).shouldOverrideUrlLoading(Launcher.webView(screen),
                request("https://other.example/x", true)));
        // Even with no app to take it, the link is not loaded here; the page stays on START_URL.
        assertEquals(MainActivity.START_URL, Launcher.loadedUrl(screen));
    }

    @Test
    public void failedMainFrameShowsThePanelAndRetryReloadsTheFailedPage() {
        Activity screen = Launcher.launch().get();
        View panel = ((View) screen.findViewById(R.id.retry).getParent());
        Button retry = screen.findViewById(R.id.retry);
        assertEquals(View.GONE, panel.getVisibility());

        // A failed subresource, here an image, leaves the panel hidden.
        fail(screen, "https://reader.example/img.png", false);
        assertEquals(View.GONE, panel.getVisibility());

        fail(screen, "https://reader.example/learn/cards", true);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The panel lies over the WebView, which stays at index 0.
        ViewGroup page = (ViewGroup) panel.getParent();
        assertSame(Launcher.webView(screen), page.getChildAt(0));
        assertSame(panel, page.getChildAt(1));

        // Retry reloads the URL that failed, not START_URL, and stays disabled until that load
        // ends.
        retry.performClick();
        assertEquals("https://reader.example/learn/cards", Launcher.loadedUrl(screen));
        assertFalse(retry.isEnabled());

        // A second failure of the retried load re-enables retry and keeps the panel up.
        fail(screen, "https://reader.example/learn/cards", true);
        assertTrue(retry.isEnabled());
        assertEquals(View.VISIBLE, panel.getVisibility());

        WebView view = Launcher.webView(screen);
        // A load that starts and finishes with no error hides the panel.
        client(screen).onPageStarted(view, "https://reader.example/learn/cards", null);
        client(screen).onPageFinished(view, "https://reader.example/learn/cards");
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void backGoesBackInTheHistoryThenClosesTheScreen() {
        Activity screen = Launcher.launch().get();
        WebView view = Launcher.webView(screen);
        shadowOf(view).setCanGoBack(true);

        ((ComponentActivity) screen).getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(screen.isFinishing());

        shadowOf(view).setCanGoBack(false);
        ((ComponentActivity) screen).getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertTrue(screen.isFinishing());

        // Where the system only moved the screen to the background, back walks the history again.
        shadowOf(view).setCanGoBack(true);
        ((ComponentActivity) screen).getOnBackPressedDispatcher().onBackPressed();
        assertEquals(2, shadowOf(view).getGoBackInvocations());
    }

    @Test
    public void deadRendererIsReplacedByAFreshWebViewOnTheLastPage() {
        Activity screen = Launcher.launch().get();
        WebView dead = Launcher.webView(screen);
        ViewGroup page = (ViewGroup) dead.getParent();
        // Records the page the screen should return to after the renderer dies.
        client(screen).doUpdateVisitedHistory(dead, "https://reader.example/learn/library", false);

        // The dead view is destroyed and detached. A new WebView takes index 0 of the same parent
        // and loads the last visited page.
        rendererGone(screen, true);
        WebView fresh = Launcher.webView(screen);
        assertTrue(shadowOf(dead).wasDestroyCalled());
        assertNull(dead.getParent());
        assertNotSame(dead, fresh);
        assertSame(fresh, page.getChildAt(0));
        assertEquals("https://reader.example/learn/library", Launcher.loadedUrl(screen));
    }

    @Test
    public void killsAreRecoveredWithoutLimitButTheFourthCrashClosesTheScreen() {
        Activity screen = Launcher.launch().get();
        // Five kills and three crashes survive; kills are not counted towards the limit.
        for (int kill = 0; kill < 5; kill++) rendererGone(screen, false);
        for (int crash = 0; crash < 3; crash++) rendererGone(screen, true);
        assertFalse(screen.isFinishing());
        assertNotNull(Launcher.webView(screen));

        // The fourth crash closes the screen instead of making another WebView.
        rendererGone(screen, true);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rendererGoneInTheBackgroundComesBackOnResume() {
        ActivityController<Activity> controller = Launcher.launch();
        Activity screen = controller.get();
        controller.pause();

        // While paused, the dead WebView is removed and none replaces it until the screen resumes.
        rendererGone(screen, false);
        assertNull(Launcher.webView(screen));

        controller.resume();
        // No page was visited, so START_URL is loaded on resume.
        assertEquals(MainActivity.START_URL, Launcher.loadedUrl(screen));
    }

    @Test
    public void readerPagesHideTheSystemBarsAndOtherPagesShowThem() {
        Activity screen = Launcher.launch().get();
        WebView view = Launcher.webView(screen);
        WindowInsetsController bars = screen.getWindow().getInsetsController();
        // Both status and navigation bars are checked together in the requested visible types.
        int systemBars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();

        client(screen).doUpdateVisitedHistory(view, "https://reader.example/read/12/3", false);
        // A reading page asks for both bars hidden; a learning page asks for both shown.
        assertEquals(0, bars.getRequestedVisibleTypes() & systemBars);

        client(screen).doUpdateVisitedHistory(view, "https://reader.example/learn/cards", false);
        assertEquals(systemBars, bars.getRequestedVisibleTypes() & systemBars);
    }

    @Test
    public void recreatedScreenRestoresTheWebViewState() {
        ActivityController<Activity> controller = Launcher.launch();
        // Puts a history entry in the WebView so the saved state has a page besides START_URL.
        shadowOf(Launcher.webView(controller.get())).pushEntryToHistory("https://reader.example/learn/cards");

        controller.recreate();
        // The restored history's page, not START_URL afresh.
        assertEquals("https://reader.example/learn/cards", Launcher.loadedUrl(controller.get()));
    }

    @Test
    public void reminderEntryOpensThePathAndMarksThatDayTapped() {
        ReminderStore store = new ReminderStore(RuntimeEnvironment.getApplication());
        // The tap below names this day, matching the last shown reminder.
        store.recordShown(LocalDate.of(2026, 12, 15), ReminderVariant.B1);

        // A reminder tap loads its path and marks the matching shown day as tapped.
        Activity screen = Launcher.start(reminderTap("read/12/3", "2026-12-15")).get();
        assertEquals("https://reader.example/read/12/3", Launcher.loadedUrl(screen));
        assertTrue(store.lastShownTapped());
    }

    @Test
    public void reminderTapWithAnUnreadableDayStillOpensThePage() {
        // A day that is not an ISO date does not stop the page from opening.
        Activity screen = Launcher.start(reminderTap("learn/cards", "15.12.2026")).get();
        assertEquals("https://reader.example/learn/cards", Launcher.loadedUrl(screen));
    }

    @Test
    public void runningScreenOpensAReminderTapAndIgnoresOtherIntents() {
        ActivityController<Activity> controller = Launcher.launch();
        // The path extra is ignored on an intent not addressed to the reminder entry.
        Intent other = new Intent(Intent.ACTION_MAIN).putExtra("kz.soltalor.wordy.REMINDER_PATH", "learn/cards");
        controller.newIntent(other);
        assertEquals(MainActivity.START_URL, Launcher.loadedUrl(controller.get()));

        // A reminder tap delivered to the running screen loads its path.
        controller.newIntent(reminderTap("learn/library", "2026-12-15"));
        assertEquals("https://reader.example/learn/library", Launcher.loadedUrl(controller.get()));
    }

    private static Intent reminderTap(String path, String day) {
        // Addressed to REMINDER_ENTRY; Launcher.start follows a manifest alias to its target
        // activity, and with no alias starts the named class.
        return new Intent()
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.REMINDER_ENTRY))
                .putExtra("kz.soltalor.wordy.REMINDER_PATH", path)
                .putExtra("kz.soltalor.wordy.REMINDER_DAY", day);
    }
}

package kz.soltalor.wordy;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.Lifecycle;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

public class MainActivity extends ComponentActivity implements ReminderBridge.Host {

    private static final String TAG = "WordyReminder";
    private static final String REMINDER_STATE_EVENT_SCRIPT = "window.dispatchEvent(new Event('wordy-reminders'))";

    static final String START_URL = "https://reader.example/";
    /** Start of the path of every reader screen. */
    private static final String READER_PATH_PREFIX = "/read/";
    /**
     * How many renderer crashes are recovered from with a fresh WebView. Never more: a renderer
     * that keeps dying on every fresh load must not spin the process in a loop, so past this
     * the activity finishes.
     */
    private static final int MAX_CRASH_RECOVERIES = 3;
    private static final String RENDERER_TAG = "WordyRenderer";
    /** Class name of the component a reminder tap arrives through. */
    static final String REMINDER_ENTRY = "kz.soltalor.wordy.ReminderEntry";

    /** Marks the app in the User-Agent. */
    private static final String USER_AGENT_MARK = "WordyApp/";

    private int crashRecoveries;
    private WebView webView;
    /** Where the page last was: what every recovered renderer goes back to. */
    private String lastPage;

    private final FileChooser fileChooser = new FileChooser(this);
    private final ActivityResultLauncher<String> notificationPermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), this::onNotificationPermission);
    private FrameLayout page;
    private ConnectionErrorPanel connectionError;
    private SpeechBridge speech;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The WebView paints to the very edge of the screen, behind the status bar.
        EdgeToEdge.enable(this);

        speech = new SpeechBridge(this);
        page = new FrameLayout(this);
        // The panel exists before the first WebView, because createWebView passes it to the client
        // as the load listener.
        connectionError = new ConnectionErrorPanel(page, this::loadPage);
        webView = createWebView();
        // Index 0 keeps the WebView under the error panel.
        page.addView(webView, 0);
        setContentView(paddedForSystemBars(page));

        getOnBackPressedDispatcher().addCallback(this, new WebViewBack());
        noteReminderTap(getIntent());
        rearmReminder();

        // Set even when state is restored, so a renderer recovery always has a page to load.
        lastPage = urlToOpen(getIntent());
        // restoreState returns null when the bundle holds nothing usable; the page then loads
        // fresh.
        if (savedInstanceState != null && webView.restoreState(savedInstanceState) != null) {
            return;
        }
        webView.loadUrl(lastPage);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The WebView is null here when the renderer went while the screen was not in front.
        if (webView == null) recreateWebView();
    }

    /*
     * tapping a reminder while the activity is already running must open the screen it promised;
     * without this override the WebView keeps showing whatever was open before.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Any other intent leaves the current page as it is.
        if (!fromReminder(intent)) return;
        noteReminderTap(intent);
        loadPage(urlToOpen(intent));
    }

    /** Remembers where the page is and shows or hides the system bars for it. */
    private void onPageChanged(Uri url) {
        lastPage = url.toString();
        showSystemBarsOutsideReader(url);
    }

    private void loadPage(String url) {
        lastPage = url;
        // While the WebView is gone, only lastPage is updated; recreateWebView loads it later.
        if (webView != null) webView.loadUrl(url);
    }

    /**
     * When the renderer goes, the WebView is already dead and nothing navigates on it again:
     * it comes out of the layout and is destroyed rather than left behind the new one.
     */
    private void onRendererGone(WebView dead, boolean crashed) {
        Log.w(RENDERER_TAG, "WebView renderer " + (crashed ? "crashed" : "was killed") + " on " + lastPage);
        // The dead view leaves the layout before it is destroyed, so nothing keeps drawing or
        // touching it.
        page.removeView(dead);
        dead.destroy();
        webView = null;
        // Only crashes count; kills by the system are recovered from without limit. The count
        // lasts as long as the activity.
        if (crashed) crashRecoveries++;
        // With a limit of 3, the fourth crash closes the screen.
        if (crashRecoveries > MAX_CRASH_RECOVERIES) {
            Log.w(RENDERER_TAG, "Renderer crashed " + crashRecoveries + " times, closing the screen");
            finish();
            return;
        }
        // when the screen is not in front, the WebView comes back on the next resume
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) recreateWebView();
    }

    private void recreateWebView() {
        webView = createWebView();
        // Index 0 again, under the error panel.
        page.addView(webView, 0);
        webView.loadUrl(lastPage);
    }

    private static boolean fromReminder(Intent intent) {
        ComponentName entry = intent.getComponent();
        return entry != null && REMINDER_ENTRY.equals(entry.getClassName());
    }

    /**
     * The path to open instead of the start page, taken from a reminder tap – the path, not a
     * URL. Always appended to the site's start URL; without a path the start page opens.
     */
    private static String urlToOpen(Intent intent) {
        // Only an intent addressed to the reminder entry may choose the path.
        String path = fromReminder(intent) ? intent.getStringExtra(ReminderNotifier.EXTRA_PATH) : null;
        if (path == null) return START_URL;
        return START_URL + path;
    }
    private static final int INSET_TYPES = WindowInsetsCompat.Type.systemBars()
            | WindowInsetsCompat.Type.displayCutout()
            | WindowInsetsCompat.Type.ime();

    private void noteReminderTap(Intent intent) {
        String day = fromReminder(intent) ? intent.getStringExtra(ReminderNotifier.EXTRA_DAY) : null;
        if (day == null) return;
        try {
            // An unreadable day is logged and skipped; the page still opens.
            new ReminderStore(this).markTapped(LocalDate.parse(day));
        } catch (DateTimeParseException e) {
            Log.w(TAG, "Reminder tap with an unreadable day: " + e.getMessage());
        }
    }

    private void rearmReminder() {
        ReminderStore store = new ReminderStore(this);
        // Armed again on every start, and only when reminders are on and not paused.
        if (store.isOn() && !store.isPaused()) ReminderSchedule.arm(this, store.time());
    }

    @Override
    public void askNotificationPermission() {
        // Below API 33 no runtime permission is needed, so the page hears about the state at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            reminderStateChanged();
            return;
        }
        // The launcher is used on the UI thread.
        runOnUiThread(() -> notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS));
    }

    private void onNotificationPermission(boolean granted) {
        // Stores a refusal so the reminder state can report it.
        new ReminderStore(this).savePermissionRefused(!granted);
        reminderStateChanged();
    }

    @Override
    public void reminderStateChanged() {
        runOnUiThread(() -> {
            // With no WebView at the moment, the event is dropped.
            if (webView != null) webView.evaluateJavascript(REMINDER_STATE_EVENT_SCRIPT, null);
        });
    }

    @Override
    public void openNotificationSettings() {
        // opens the system's notification settings of this app
        Intent settings = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        runOnUiThread(() -> startActivity(settings));
    }

    private WebView createWebView() {
        WebView view = new WebView(this);

        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Appends the mark and version to the stock string, for example "... WordyApp/1.2".
        settings.setUserAgentString(settings.getUserAgentString() + " " + USER_AGENT_MARK + versionName());

        CookieManager.getInstance().setAcceptCookie(true);

        view.setBackgroundColor(getColor(R.color.wordy_background));
        view.setWebChromeClient(fileChooser.chromeClient());
        view.setWebViewClient(
                new WordyWebViewClient(this, START_URL, this::onPageChanged, connectionError, this::onRendererGone));
        // Every bridge hears only START_URL's origin.
        PageMessages.listen(view, SpeechBridge.JS_NAME, START_URL, speech);
        PageMessages.listen(view, ReminderBridge.JS_NAME, START_URL, new ReminderBridge(this, this));
        PageMessages.listen(view, PrintBridge.JS_NAME, START_URL, new PrintBridge(this));
        return view;
    }

    private String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            return "0"; // a package does not vanish from itself
        }
    }

    /**
     * Keeps the content clear of the system bars: a strip in the sky colour under the status bar,
     * and the content inset from the sides and the bottom edge.
     */
    private LinearLayout paddedForSystemBars(View content) {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(getColor(R.color.wordy_background));

        View topBar = new View(this);
        topBar.setBackgroundColor(getColor(R.color.wordy_sky));
        // Zero high until the first insets arrive.
        column.addView(topBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        column.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        ViewCompat.setOnApplyWindowInsetsListener(column, (view, insets) -> {
            Insets bars = insets.getInsets(INSET_TYPES);
            // the top bar's height is the height of the status bar: no tap can go up under the status bar
            topBar.getLayoutParams().height = bars.top;
            topBar.requestLayout();
            // the content sits below it and above the system buttons at the bottom edge
            view.setPadding(bars.left, 0, bars.right, bars.bottom);
            // Consumed, so views below apply no insets a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        // light icons on the status bar
        WindowCompat.getInsetsController(getWindow(), column).setAppearanceLightStatusBars(false);
        return column;
    }

    /**
     * The reader gets the whole screen with the system bars hidden; elsewhere the bars come
     * back. Swiping from an edge shows them for an instant and they tuck themselves away again.
     */
    private void showSystemBarsOutsideReader(Uri page) {
        String path = page.getPath();
        boolean reader = path != null && path.startsWith(READER_PATH_PREFIX);
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(getWindow(), webView);
        bars.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        if (reader) bars.hide(WindowInsetsCompat.Type.systemBars());
        else bars.show(WindowInsetsCompat.Type.systemBars());
    }

    /** A system back gesture navigates the WebView's history before it closes the screen. */
    private class WebViewBack extends OnBackPressedCallback {
        WebViewBack() {
            super(true);
        }

        @Override
        public void handleOnBackPressed() {
            // webView is null while the renderer is being replaced; back then falls through.
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return;
            }
            // Disabled, then pressed again, so the next handler takes the back press, which by
            // default closes the screen; enabled again after, for a screen the system only moved
            // to the background.
            setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
            setEnabled(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // When no WebView exists, nothing is saved and onCreate loads the page from the intent.
        if (webView != null) webView.saveState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // cookies are held in memory; flush them to storage so a sign-in outlasts the process
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the activity itself.
        if (webView != null) webView.destroy();
        speech.shutdown();
        super.onDestroy();
    }
}

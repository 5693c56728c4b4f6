package kz.soltalor.wordy;

import static org.junit.Assert.assertEquals;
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
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import java.time.LocalTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        assertTrue(settings.getUserAgentString().endsWith(" WordyApp/1.0"));
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());

        // The page sits under a sky strip as high as the status bar, above the bottom bar.
        ViewGroup column = (ViewGroup) Launcher.webView(screen).getParent().getParent();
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
        store.turnOn(7, ReminderWindow.ROLE_READER, LocalTime.of(19, 0));
        Launcher.launch();
        assertNotNull(shadowOf(alarms()).getNextScheduledAlarm());

        shadowOf(alarms()).getScheduledAlarms().clear();
        store.pause();
        Launcher.launch();
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
    }
}

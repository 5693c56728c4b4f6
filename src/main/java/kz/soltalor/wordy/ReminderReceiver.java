package kz.soltalor.wordy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

/**
 * The alarm's hand: re-arms tomorrow's alarm first, then makes the whole decision in
 * the background. Does nothing when reminders are off or paused.
 */
public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ReminderStore store = new ReminderStore(context);
        // Checked before re-arming, so a switched-off reminder never re-arms itself.
        if (!store.isOn()) {
            /* A stale alarm from before a switch-off: nothing to do, nothing to re-arm. */
            return;
        }
        if (store.isPaused()) {
            /* Paused: no alarm, no check. */
            return;
        }
        /* The alarm does not repeat: tomorrow's is armed before today's work. */
        ReminderSchedule.arm(context, store.time());

        /* The cookie is read here, the check runs on a background thread. */
        String signInCookie = CookieManager.getInstance().getCookie(MainActivity.START_URL);

        /* goAsync keeps the broadcast alive until the check finishes. */
        Context app = context.getApplicationContext();
        PendingResult finishLater = goAsync();
        // The application context outlives this receiver call, so the thread uses it.
        new Thread(() -> {
            try {
                ReminderCheck.run(app, signInCookie);
            } finally {
                // In finally, so the broadcast also ends when the check throws an Error that run
                // does not catch.
                finishLater.finish();
            }
        }).start();
    }
}

/*
 * Re-arms the single daily alarm after a reboot, a clock or time-zone change or an app update,
 * only when reminders are on and not paused, at the stored time.
 */
package kz.soltalor.wordy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

/** Re-arms the reminder alarm after a reboot, a time change or an app update. */
public class ReminderRestoreReceiver extends BroadcastReceiver {

    private static final List<String> RESTORING_ACTIONS = Arrays.asList(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_MY_PACKAGE_REPLACED);

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action reaching this receiver is ignored.
        if (!RESTORING_ACTIONS.contains(intent.getAction())) {
            return;
        }
        ReminderStore store = new ReminderStore(context);
        if (store.isOn() && !store.isPaused()) {
            ReminderSchedule.arm(context, store.time());
        }
    }
}

package kz.soltalor.wordy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The notification's own "turn off" action; the confirmation appears in the shade. */
public class ReminderOffReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reminders are off before any confirmation is shown.
        ReminderCheck.turnOff(context, new ReminderStore(context));

        String language = intent.getStringExtra(ReminderNotifier.EXTRA_LANGUAGE);
        // Without a language extra, reminders are turned off silently.
        if (language != null) {
            ReminderNotifier.confirmTurnedOff(context, language);
        }
    }
}

package kz.soltalor.wordy;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.time.LocalTime;
import java.time.ZonedDateTime;

/** Arms the alarm for the next reminder check. */
final class ReminderSchedule {

    /** One request code for the one daily alarm: re-arming replaces, it cannot accumulate. */
    private static final int ALARM_REQUEST = 0;

    private ReminderSchedule() {
    }

    static void arm(Context context, LocalTime time) {
        long fireAt = nextAt(ZonedDateTime.now(), time).toInstant().toEpochMilli();
        // RTC_WAKEUP wakes the device, and allowWhileIdle lets the alarm fire in Doze, though not
        // at an exact time.
        alarms(context).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, receiverIntent(context));
    }

    static void cancel(Context context) {
        // Matches the armed alarm by the same request code and intent.
        alarms(context).cancel(receiverIntent(context));
    }

    /** Today's time if it is still ahead, otherwise tomorrow's. */
    static ZonedDateTime nextAt(ZonedDateTime now, LocalTime time) {
        // Keeps the date and zone of now. Example: at 22:00 a 21:30 time has passed, so tomorrow's
        // 21:30 is used. A time equal to now also counts as passed.
        ZonedDateTime today = now.with(time);
        return today.isAfter(now) ? today : today.plusDays(1);
    }

    private static AlarmManager alarms(Context context) {
        return context.getSystemService(AlarmManager.class);
    }

    private static PendingIntent receiverIntent(Context context) {
        Intent intent = new Intent(context, ReminderReceiver.class);
        return PendingIntent.getBroadcast(context, ALARM_REQUEST, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}

/*
 * Builds the reading reminder and the turn-off confirmation, taking their strings from a context
 * localized to the given language. Both are posted under one id, so the confirmation replaces the
 * reminder and cancel removes whichever is showing. Tapping the reminder starts the app's reminder
 * entry activity with the lesson path and the day as extras. The turn-off action is a broadcast to
 * ReminderOffReceiver that carries the language, so the confirmation can be worded the same way.
 * canNotify combines the runtime permission with the system-wide notification switch.
 */
package kz.soltalor.wordy;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.time.LocalDate;

/** Builds and shows the reminder notification, in the user's own interface language. */
final class ReminderNotifier {

    /**
     * Channel id shared by both notifications; createChannel registers it with names from the
     * localized context, and re-creating an existing channel only updates its name and
     * description.
     */
    private static final String CHANNEL = "reading_reminders";

    /** The one notification id: a new notification replaces the last. */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Request codes for the two PendingIntents; with FLAG_UPDATE_CURRENT a later call reuses the
     * same PendingIntent and replaces its extras, so only the latest path, day or language is
     * carried.
     */
    private static final int OPEN_REQUEST = 1;
    private static final int TURN_OFF_REQUEST = 2;

    /** How long the turned-off confirmation stays. */
    private static final long TURNED_OFF_SHOWN_MS = 6_000;

    /** Extras of the notification's intents. */
    static final String EXTRA_LANGUAGE = "kz.soltalor.wordy.REMINDER_LANGUAGE";
    /**
     * EXTRA_PATH and EXTRA_DAY ride on the open intent, EXTRA_LANGUAGE on the turn-off broadcast.
     */
    static final String EXTRA_PATH = "kz.soltalor.wordy.REMINDER_PATH";
    static final String EXTRA_DAY = "kz.soltalor.wordy.REMINDER_DAY";

    private ReminderNotifier() {
    }

    /** Whether a reminder would reach the user: permission held and notifications enabled. */
    static boolean canNotify(Context context) {
        // Below API 33 there is no runtime notification permission, so only the app's notification
        // switch decides.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)
                && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    static void show(Context context, String language, ReminderVariant variant,
                     LearnerDay day, LocalDate today) {
        /* Holding the permission is the caller's job; the check keeps a wrong call silent. */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The localized context supplies only strings; the builder, icon and colour use the plain
        // context.
        Context local = ReminderTexts.localized(context, language);
        createChannel(context, local);
        ReminderTexts.Message message = ReminderTexts.message(local, variant, day);

        // setAutoCancel removes the reminder once it is tapped.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getColor(R.color.wordy_action))
                .setContentTitle(message.title)
                .setContentText(message.text)
                .setContentIntent(open(context, variant.path(day), today))
                .addAction(0, local.getString(R.string.reminder_turn_off), turnOff(context, language))
                .setAutoCancel(true);
        // Posting under NOTIFICATION_ID replaces any reminder or confirmation still showing.
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification.build());
    }

    /** Confirms the turn-off with a silent notification that times out. */
    static void confirmTurnedOff(Context context, String language) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Context local = ReminderTexts.localized(context, language);
        String text = local.getString(R.string.reminder_turned_off);
        // No title and no channel set-up here; the text is silent and removed by the system after
        // six seconds.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getColor(R.color.wordy_action))
                .setContentText(text)
                /* Big text style, so the whole text shows. */
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setSilent(true)
                .setTimeoutAfter(TURNED_OFF_SHOWN_MS);
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification.build());
    }

    static void cancel(Context context) {
        // Removes whichever of the two notifications is showing under the shared id.
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
    }

    private static void createChannel(Context context, Context local) {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL,
                local.getString(R.string.reminder_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(local.getString(R.string.reminder_channel_description));
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /** Opens the reminded lesson. */
    private static PendingIntent open(Context context, String path, LocalDate today) {
        // NEW_TASK is needed to start an activity from outside one; with CLEAR_TOP and SINGLE_TOP
        // a running instance on top receives the intent instead of a new one being created.
        Intent intent = new Intent()
                .setComponent(new ComponentName(context, MainActivity.REMINDER_ENTRY))
                .putExtra(EXTRA_PATH, path)
                .putExtra(EXTRA_DAY, today.toString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE keeps the extras fixed once the PendingIntent is handed to the system.
        return PendingIntent.getActivity(context, OPEN_REQUEST, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Turns reminders off without opening the app. */
    private static PendingIntent turnOff(Context context, String language) {
        Intent intent = new Intent(context, ReminderOffReceiver.class)
                .putExtra(EXTRA_LANGUAGE, language);
        // The language travels with the broadcast so the confirmation can match the reminder's
        // wording.
        return PendingIntent.getBroadcast(context, TURN_OFF_REQUEST, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}

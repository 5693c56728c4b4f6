package kz.soltalor.wordy;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.time.LocalDate;
import java.time.LocalTime;

import org.json.JSONException;
import org.json.JSONObject;

/** Lets the WebView set up a daily reading reminder and see whether it's on. */
final class ReminderBridge implements WebViewCompat.WebMessageListener {

    /**
     * Name under which the page reaches this listener as a JavaScript object.
     */
    static final String JS_NAME = "ReminderBridge";

    private static final String TAG = "WordyReminder";

    private static final String ROLE = "role";
    private static final int MINUTES_IN_HOUR = 60;
    private static final int MINUTES_IN_DAY = 24 * MINUTES_IN_HOUR;

    /** Stands for no account. */
    private static final long NO_ACCOUNT = 0L;
    private static final int NO_MINUTES = -1;

    private static final String STATE = "state";
    private static final String ENABLE = "enable";
    private static final String DISABLE = "disable";
    private static final String OPEN_SETTINGS = "openSettings";
    private static final String CLOSE_PAUSE_QUESTION = "closePauseQuestion";
    private static final String NOTE_LEARNING = "noteLearning";
    private static final String DECLINE_OFFER = "declineOffer";
    private static final String ACCOUNT = "account";
    private static final String MINUTES = "minutes";

    private final Context context;
    private final Host host;
    private final ReminderStore store;

    interface Host {
        /** Ask the system for notification permission. */
        void askNotificationPermission();

        /** Open the system screen where the permission can be granted by hand. */
        void openNotificationSettings();

        /** The reminder state changed, push it to the page. */
        void reminderStateChanged();
    }

    ReminderBridge(Context context, Host host) {
        this.context = context;
        this.host = host;
        this.store = new ReminderStore(context);
    }

    @Override
    public void onPostMessage(WebView view, WebMessageCompat webMessage, Uri sourceOrigin,
                              boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        // Null means the message is not to be handled; it is dropped with no reply.
        JSONObject message = PageMessages.request(webMessage, isMainFrame);
        if (message == null) {
            return;
        }
        // A missing account reads as NO_ACCOUNT, which the handlers that need an account refuse.
        long account = message.optLong(ACCOUNT, NO_ACCOUNT);
        String role = PageMessages.string(message, ROLE);
        switch (message.optString(PageMessages.REQUEST_TYPE)) {
            case STATE -> answerState(replyProxy, message, account, role);
            // A missing minutes field reads as NO_MINUTES, which the range check in enable
            // rejects.
            case ENABLE -> enable(account, role, message.optInt(MINUTES, NO_MINUTES));
            case DISABLE -> disable(account);
            case DECLINE_OFFER -> declineOffer(account);
            case CLOSE_PAUSE_QUESTION -> closePauseQuestion(account);
            case OPEN_SETTINGS -> openSettings();
            case NOTE_LEARNING -> noteLearning();
            default -> Log.w(TAG, "Unknown reminder request");
        }
    }

    private void answerState(JavaScriptReplyProxy replyProxy, JSONObject message, long account,
                             String role) {
        // Without an account no reply is sent at all.
        if (account == NO_ACCOUNT) {
            return;
        }
        try {
            PageMessages.reply(replyProxy, message, new JSONObject().put("state", state(account, role)));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** Everything the settings screen draws. */
    private JSONObject state(long account, String role) throws JSONException {
        // Only the owner sees the reminder as on. For anyone else paused, question and asking are
        // false, while blocked, declines and the window are still sent.
        boolean on = store.owner() == account;
        return new JSONObject()
                .put("on", on)
                .put("minutes", minutesOf(store.time()))
                .put("paused", on && store.isPaused())
                .put("question", on && store.asksAfterPause())
                .put("asking", on && asksPermission())
                .put("blocked", isBlocked())
                .put("declines", store.declines(account))
                .put("declinedToday", LocalDate.now().equals(store.declinedOn(account)))
                .put("earliest", minutesOf(ReminderWindow.earliest()))
                .put("latest", minutesOf(ReminderWindow.latest(role)))
                .put("latestChoice", minutesOf(ReminderWindow.latestChoice(role)));
    }

    private void enable(long account, String role, int minutesAfterMidnight) {
        /* Only roles that get reminders, and only a time within the day. */
        if (account == NO_ACCOUNT || !ReminderWindow.remindsRole(role)
                || minutesAfterMidnight < 0 || minutesAfterMidnight >= MINUTES_IN_DAY) {
            return;
        }
        // Example: 1290 minutes gives hour 1290 / 60 = 21 and minute 1290 % 60 = 30, so 21:30.
        LocalTime time = LocalTime.of(
                minutesAfterMidnight / MINUTES_IN_HOUR,
                minutesAfterMidnight % MINUTES_IN_HOUR);
        /* Clamped here too, so a crafted request cannot set an alarm outside the window. */
        LocalTime allowed = ReminderWindow.clamp(time, role);
        // The clamped time, not the requested one, is stored and armed.
        store.turnOn(account, role, allowed);
        ReminderSchedule.arm(context, allowed);

        /* Ask at the moment reminders are turned on. */
        if (asksPermission()) {
            // Ask here only when asking can still help: Android 13 or later, not granted, not
            // refused before.
            host.askNotificationPermission();
        } else {
            /* Permission was held, or needs no asking: the state to draw is ready. */
            host.reminderStateChanged();
        }
    }

    private void disable(long account) {
        /* Only whoever the reminder belongs to can switch it off. */
        if (store.owner() == account) {
            ReminderCheck.turnOff(context, store);
        }
        // The page is told the state even when the switch-off was refused, so it redraws.
        host.reminderStateChanged();
    }

    private void declineOffer(long account) {
        if (account == NO_ACCOUNT) {
            return;
        }
        // Declines are kept per account; a decline on today's date shows as declinedToday.
        store.recordDecline(account, LocalDate.now());
        host.reminderStateChanged();
    }

    private void closePauseQuestion(long account) {
        /* Only the owner closes the question about their own pause. */
        if (store.owner() == account) {
            store.closePauseQuestion();
        }
        host.reminderStateChanged();
    }

    /** A lesson was opened in the app today. */
    private void noteLearning() {
        // Not tied to an account. Without the server, ReminderCheck credits this day with a fixed
        // number of seconds.
        store.recordLearned(LocalDate.now());
    }

    private void openSettings() {
        host.openNotificationSettings();
    }

    /**
     * Below Android 13 notifications need no runtime permission, so this is always false there.
     */
    private boolean asksPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ActivityCompat.checkSelfPermission(context,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                && !store.permissionRefused();
    }

    /** Notifications cannot reach the user, and asking for permission would not help. */
    private boolean isBlocked() {
        // Blocked excludes the case where a permission prompt could still fix things.
        return !ReminderNotifier.canNotify(context) && !asksPermission();
    }

    private static int minutesOf(LocalTime time) {
        // Example: 21:30 gives 21 * 60 + 30 = 1290.
        return time.getHour() * MINUTES_IN_HOUR + time.getMinute();
    }
}

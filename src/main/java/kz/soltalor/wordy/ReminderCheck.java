package kz.soltalor.wordy;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Collections;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/** One day's reminder check for the reminder owner. */
final class ReminderCheck {

    private static final String TAG = "WordyReminder";

    private static final String HOME_PATH = "api/learner/home?today=";
    private static final String SESSION_PATH = "api/session";

    /** Seconds credited for a lesson opened in the app. */
    private static final int LEARNED_IN_APP_SECONDS = 60;

    private ReminderCheck() {
    }

    /** The whole check, run on a background thread. */
    static void run(Context context, String signInCookie) {
        ReminderStore store = new ReminderStore(context);
        LocalDate today = LocalDate.now();
        try {
            // The device-only path runs only when this call fails with an I/O or JSON error.
            checkWithServer(context, store, new WordyServer(signInCookie), today);
        } catch (IOException | JSONException uncertain) {
            /* Without the server, decide from what the device knows. */
            Log.w(TAG, "Reminder check without the server: " + uncertain);
            // Role and language are the ones stored by the last check that reached the server.
            act(context, store, today, store.role(), store.language(), dayKnownOnDevice(store, today));
        } catch (RuntimeException unexpected) {
            // Any other runtime failure ends the check with no decision and nothing saved.
            Log.w(TAG, "Reminder check stopped: " + unexpected);
        }
    }

    private static void checkWithServer(Context context, ReminderStore store,
                                        WordyServer server, LocalDate today)
            throws IOException, JSONException {
        JSONObject session = server.get(SESSION_PATH);
        JSONObject account = session.optJSONObject("account");
        String role = account == null ? null : account.optString("role");
        /* The reminder follows its owner: anybody else signed in means nothing to remind. */
        if (account == null || account.optLong("id") != store.owner() || !ReminderWindow.remindsRole(role)) {
            Log.i(TAG, "Reminder owner is not signed in any more, turning reminders off");
            turnOff(context, store);
            return;
        }
        // LocalDate prints as ISO yyyy-MM-dd in the query.
        LearnerDay day = LearnerDayJson.parse(server.get(HOME_PATH + today));
        /* What the phone saw is kept too, for a check without the server. */
        store.rememberLearner(role, account.optString("interfaceLanguage"), day.book);
        act(context, store, today, role, account.optString("interfaceLanguage"), day);
    }

    /** The reading known without asking a server: today's lesson opened in the app. */
    private static LearnerDay dayKnownOnDevice(ReminderStore store, LocalDate today) {
        LocalDate learnedDay = store.learnedDay();
        // Only the last learned day is kept, so at most one day has seconds.
        Map<LocalDate, Integer> secondsByDay = learnedDay == null
                ? Collections.emptyMap()
                : Collections.singletonMap(learnedDay, LEARNED_IN_APP_SECONDS);
        int todaysSeconds = today.equals(learnedDay) ? LEARNED_IN_APP_SECONDS : 0;
        return new LearnerDay(todaysSeconds, secondsByDay, Collections.emptySet(), 0, store.lastBook());
    }

    private static void act(Context context, ReminderStore store, LocalDate today, String role,
                            String language, LearnerDay day) {
        ReminderDecision decision = ReminderDecision.decide(
                today, LocalTime.now(), role, store, day, new Random());

        /* Saved whatever the decision. */
        store.saveUnanswered(decision.unanswered, decision.countedLastShown);
        Log.i(TAG, "Reminder decision " + decision.kind + " " + decision.variant
                + ", unanswered " + decision.unanswered);

        if (decision.kind == ReminderDecision.Kind.PAUSE) {
            // Alarm cancelled; ReminderReceiver and ReminderRestoreReceiver do not re-arm while
            // paused.
            store.pause();
            ReminderSchedule.cancel(context);
            return;
        }
        if (decision.kind == ReminderDecision.Kind.SHOW) {
            ReminderNotifier.show(context, language, decision.variant, day, today);
            // The variant's day feeds the rest rule when the next variant is picked.
            store.recordShown(today, decision.variant);
        }
    }

    /** Stops reminders: the stored state, the alarm and the notification. */
    static void turnOff(Context context, ReminderStore store) {
        // Store first, so an alarm already in flight finds reminders off.
        store.turnOff();
        ReminderSchedule.cancel(context);
        ReminderNotifier.cancel(context);
    }
}

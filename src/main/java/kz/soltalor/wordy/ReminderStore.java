package kz.soltalor.wordy;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.time.LocalTime;

/**
 * Everything the notification service remembers between runs.
 */
final class ReminderStore implements ReminderMemory {

    /** {@link #owner} while the reminder is switched off. */
    static final long NO_OWNER = -1;

    /**
     * Renaming this file leaves everything stored under the old name behind, so the reminder would
     * start out switched off.
     */
    private static final String FILE = "reminders";

    // The person the reminder was switched on for, their role and language, and the chosen time.
    private static final String OWNER = "owner";
    private static final String ROLE = "role";
    private static final String LANGUAGE = "language";
    private static final String HOUR = "hour";
    private static final String MINUTE = "minute";

    /** How many shown reminders in a row went unanswered. */
    private static final String UNANSWERED_IN_ROW = "unanswered_in_row";

    private static final String PAUSED = "paused";

    /** Whether the question about continuing is still to be asked after a pause. */
    private static final String PAUSE_QUESTION = "pause_question";

    /** The day the last reminder was shown. */
    private static final String LAST_SHOWN_DAY = "last_shown_day";

    /** Whether the last reminder was tapped. */
    private static final String LAST_SHOWN_TAPPED = "last_shown_tapped";

    /** Whether the last reminder has already been counted. */
    private static final String LAST_SHOWN_COUNTED = "last_shown_counted";

    /** The day each variant was last shown. */
    private static final String VARIANT_DAY_PREFIX = "variant_day_";

    /** Whether the notification permission was refused. */
    private static final String PERMISSION_REFUSED = "permission_refused";

    // "Not now" answers per account: how many, and the day of the last one.
    private static final String DECLINES_PREFIX = "declines_";
    private static final String DECLINED_ON_PREFIX = "declined_on_";

    /** The day a lesson was last opened in the app. */
    private static final String LEARNED_DAY = "learned_day";

    // The last open book, kept so the reminder can name it without the network.
    private static final String BOOK_ID = "book_id";
    private static final String EDITION_ID = "edition_id";
    private static final String BOOK_TITLE = "book_title";
    private static final String DEFAULT_LANGUAGE = "ru";
    private static final int UNKNOWN_PERCENT = 0;

    private final SharedPreferences preferences;

    ReminderStore(Context context) {
        preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    long owner() {
        return preferences.getLong(OWNER, NO_OWNER);
    }

    boolean isOn() {
        return owner() != NO_OWNER;
    }

    /**
     * Before any time has been chosen, both parts default to 0 and this returns midnight.
     */
    LocalTime time() {
        return LocalTime.of(preferences.getInt(HOUR, 0), preferences.getInt(MINUTE, 0));
    }

    /** Starts afresh: no unanswered reminders, no pause. */
    void turnOn(long account, String role, LocalTime at) {
        // One edit, so all values are written together. Marking the last reminder counted means
        // nothing shown before this run is still waiting to be counted.
        preferences.edit()
                .putLong(OWNER, account)
                .putString(ROLE, role)
                .putInt(HOUR, at.getHour())
                .putInt(MINUTE, at.getMinute())
                .putInt(UNANSWERED_IN_ROW, 0)
                .putBoolean(PAUSED, false)
                .putBoolean(PAUSE_QUESTION, false)
                .putBoolean(LAST_SHOWN_COUNTED, true)
                .apply();
    }

    /**
     * Only the owner and the pause are cleared. The time, role, counts and shown days stay for the
     * next time the reminder is switched on.
     */
    void turnOff() {
        preferences.edit()
                .putLong(OWNER, NO_OWNER)
                .putBoolean(PAUSED, false)
                .putBoolean(PAUSE_QUESTION, false)
                .apply();
    }

    boolean isPaused() {
        return preferences.getBoolean(PAUSED, false);
    }

    void pause() {
        preferences.edit()
                .putBoolean(PAUSED, true)
                .putBoolean(PAUSE_QUESTION, true)
                .apply();
    }

    boolean asksAfterPause() {
        return preferences.getBoolean(PAUSE_QUESTION, false);
    }

    void closePauseQuestion() {
        preferences.edit().putBoolean(PAUSE_QUESTION, false).apply();
    }

    @Override
    public LocalDate lastShownDay() {
        String lastShown = preferences.getString(LAST_SHOWN_DAY, null);
        // Days are stored as ISO text by LocalDate.toString, which parse reads back.
        return lastShown == null ? null : LocalDate.parse(lastShown);
    }

    @Override
    public boolean lastShownTapped() {
        return preferences.getBoolean(LAST_SHOWN_TAPPED, false);
    }

    @Override
    public boolean lastShownCounted() {
        // Defaults to true so that, when nothing has ever been shown, no reminder is waiting to be
        // counted.
        return preferences.getBoolean(LAST_SHOWN_COUNTED, true);
    }

    /**
     * With no reminder shown yet, lastShownDay() is null and the call changes nothing.
     */
    void markTapped(LocalDate at) {
        // Only the reminder shown on that day may be marked tapped.
        if (at.equals(lastShownDay())) {
            preferences.edit().putBoolean(LAST_SHOWN_TAPPED, true).apply();
        }
    }

    @Override
    public int unansweredInRow() {
        return preferences.getInt(UNANSWERED_IN_ROW, 0);
    }

    /** Saves the count and, if asked, marks the last reminder as counted. */
    void saveUnanswered(int count, boolean countedLastShown) {
        // When countedLastShown is false, the counted flag keeps its value, so only the number
        // changes.
        SharedPreferences.Editor update = preferences.edit().putInt(UNANSWERED_IN_ROW, count);
        if (countedLastShown) {
            update.putBoolean(LAST_SHOWN_COUNTED, true);
        }
        update.apply();
    }

    /** Shown but not yet tapped or counted. */
    void recordShown(LocalDate day, ReminderVariant variant) {
        // A new reminder replaces the last one: its tapped and counted flags start again from
        // false.
        preferences.edit()
                .putString(LAST_SHOWN_DAY, day.toString())
                .putBoolean(LAST_SHOWN_TAPPED, false)
                .putBoolean(LAST_SHOWN_COUNTED, false)
                .putString(VARIANT_DAY_PREFIX + variant.name(), day.toString())
                .apply();
    }

    @Override
    public LocalDate variantDay(ReminderVariant variant) {
        // The key holds the enum name, so renaming a variant loses the day it was last shown.
        String shown = preferences.getString(VARIANT_DAY_PREFIX + variant.name(), null);
        return shown == null ? null : LocalDate.parse(shown);
    }

    boolean permissionRefused() {
        return preferences.getBoolean(PERMISSION_REFUSED, false);
    }

    void savePermissionRefused(boolean refused) {
        preferences.edit().putBoolean(PERMISSION_REFUSED, refused).apply();
    }

    int declines(long account) {
        return preferences.getInt(DECLINES_PREFIX + account, 0);
    }

    LocalDate declinedOn(long account) {
        String day = preferences.getString(DECLINED_ON_PREFIX + account, null);
        return day == null ? null : LocalDate.parse(day);
    }

    /**
     * Both the count and the day are per account: each account gets its own pair of keys.
     */
    void recordDecline(long account, LocalDate day) {
        preferences.edit()
                .putInt(DECLINES_PREFIX + account, declines(account) + 1)
                .putString(DECLINED_ON_PREFIX + account, day.toString())
                .apply();
    }

    void recordLearned(LocalDate day) {
        preferences.edit().putString(LEARNED_DAY, day.toString()).apply();
    }

    LocalDate learnedDay() {
        String day = preferences.getString(LEARNED_DAY, null);
        return day == null ? null : LocalDate.parse(day);
    }

    void rememberLearner(String role, String language, LearnerDay.OpenBook book) {
        SharedPreferences.Editor update = preferences.edit()
                .putString(ROLE, role)
                .putString(LANGUAGE, language);
        // A null book removes all three keys, so lastBook() returns null afterwards.
        if (book == null) {
            update.remove(BOOK_ID).remove(EDITION_ID).remove(BOOK_TITLE);
        } else {
            update.putLong(BOOK_ID, book.bookId)
                    .putLong(EDITION_ID, book.editionId)
                    .putString(BOOK_TITLE, book.title);
        }
        update.apply();
    }

    String role() {
        return preferences.getString(ROLE, ReminderWindow.ROLE_READER);
    }

    String language() {
        return preferences.getString(LANGUAGE, DEFAULT_LANGUAGE);
    }

    /**
     * The title decides whether a book is stored. The percent is never stored, so it is always 0.
     * That is below the 10 B8 needs, so a day built on this book never fits B8.
     */
    LearnerDay.OpenBook lastBook() {
        String title = preferences.getString(BOOK_TITLE, null);
        if (title == null) {
            return null;
        }
        return new LearnerDay.OpenBook(preferences.getLong(BOOK_ID, 0), preferences.getLong(EDITION_ID, 0),
                title, UNKNOWN_PERCENT);
    }
}

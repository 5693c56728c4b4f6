package kz.soltalor.wordy;

import java.time.Duration;
import java.time.LocalTime;

/**
 * Which roles get the reminder, and at what times of day it may come.
 */
final class ReminderWindow {

    static final String ROLE_STUDENT = "student";
    static final String ROLE_READER = "reader";

    private static final LocalTime EARLIEST = LocalTime.of(7, 0);

    // A reminder may arrive up to an hour after its chosen time.
    private static final LocalTime LATEST_FOR_STUDENT = LocalTime.of(20, 0);
    private static final LocalTime LATEST_FOR_READER = LocalTime.of(21, 0);
    private static final Duration LONGEST_DELIVERY_DELAY = Duration.ofHours(1);

    private ReminderWindow() {
    }

    static boolean remindsRole(String role) {
        // Any other role, null included, gets no reminder.
        return ROLE_STUDENT.equals(role) || ROLE_READER.equals(role);
    }

    static LocalTime earliest() {
        return EARLIEST;
    }

    /** The latest time a reminder may arrive. */
    static LocalTime latest(String role) {
        // Every role other than student, unknown ones included, gets the reader's limit.
        return ROLE_STUDENT.equals(role) ? LATEST_FOR_STUDENT : LATEST_FOR_READER;
    }

    /** The latest time one may choose, so that a late delivery still comes before {@link #latest}. */
    static LocalTime latestChoice(String role) {
        // Student: 20:00 minus an hour gives 19:00. Reader: 21:00 gives 20:00.
        return latest(role).minus(LONGEST_DELIVERY_DELAY);
    }

    /** Moves a time into the range the role allows to choose. */
    static LocalTime clamp(LocalTime requested, String role) {
        if (requested.isBefore(EARLIEST)) {
            return EARLIEST;
        }
        LocalTime latestChoice = latestChoice(role);
        if (requested.isAfter(latestChoice)) {
            return latestChoice;
        }
        return requested;
    }

    /**
     * Both ends are included. The check is against latest, not latestChoice, so 20:30 passes for a
     * reader although clamp would move it to 20:00.
     */
    static boolean allows(LocalTime requested, String role) {
        return !requested.isBefore(EARLIEST) && !requested.isAfter(latest(role));
    }
}

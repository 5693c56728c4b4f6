package kz.soltalor.wordy;

import java.time.LocalDate;

/** What the reminder remembers between checks. */
interface ReminderMemory {

    /**
     * Reset to zero once the last reminder was tapped or its day had reading.
     */
    int unansweredInRow();

    /** Null when nothing was shown. */
    LocalDate lastShownDay();

    /** Whether {@link #lastShownDay} is already counted in {@link #unansweredInRow}. */
    boolean lastShownCounted();

    /** Whether the last reminder was tapped. */
    boolean lastShownTapped();

    /** Null: the variant was never shown. */
    LocalDate variantDay(ReminderVariant variant);
}

package kz.soltalor.wordy;

import java.time.LocalDate;
import java.util.Map;
import java.util.Set;

/**
 * One learner's days as the server reports them: reading time and reviews per day, the cards
 * due and the book mid-read.
 */
final class LearnerDay {

    /** From sixty seconds of reading a trail opens. */
    static final int TRAIL_READING_SECONDS = 60;

    final int todaySeconds;
    /**
     * Holds only the days the server sent; a missing day counts as zero seconds.
     */
    final Map<LocalDate, Integer> secondsByDay;
    final Set<LocalDate> reviewedDays;
    /** Cards due today. */
    final int reviewDue;
    /** The book mid-read, or `null` when there is none. */
    final OpenBook book;

    LearnerDay(int todaySeconds, Map<LocalDate, Integer> secondsByDay, Set<LocalDate> reviewedDays,
            int reviewDue, OpenBook book) {
        this.todaySeconds = todaySeconds;
        this.secondsByDay = secondsByDay;
        this.reviewedDays = reviewedDays;
        this.reviewDue = reviewDue;
        this.book = book;
    }

    /** Whether today is on the trail: enough reading today, or a review on that day. */
    boolean onTrailToday(LocalDate today) {
        // Today reads todaySeconds, not the week map: 60 seconds puts the day on the trail, 59
        // does not.
        return todaySeconds >= TRAIL_READING_SECONDS || reviewedDays.contains(today);
    }

    /** Whether a day of the week is on the trail, by the server's figures for it. */
    boolean onTrailOn(LocalDate day) {
        Integer seconds = secondsByDay.get(day);
        // A day absent from the map counts as no reading, so it is on the trail only through a
        // review.
        return (seconds != null && seconds >= TRAIL_READING_SECONDS) || reviewedDays.contains(day);
    }

    /** The one book worth tapping later. */
    static final class OpenBook {
        final long bookId;
        final long editionId;
        final String title;
        final int percent;

        OpenBook(long bookId, long editionId, String title, int percent) {
            this.bookId = bookId;
            this.editionId = editionId;
            this.title = title;
            this.percent = percent;
        }
    }
}

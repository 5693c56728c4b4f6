package kz.soltalor.wordy;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

/**
 * What today's check does. Pure: the same day, memory and reading give
 * the same answer.
 */
final class ReminderDecision {

    /** After this many unanswered reminders, pause. */
    static final int PAUSE_AFTER_UNANSWERED = 6;

    /** From this many unanswered reminders on, no reminder two days in a row. */
    static final int SLOW_DOWN_AFTER_UNANSWERED = 3;

    /** A variant shown again no sooner than this many days from its last showing. */
    static final int VARIANT_REST_DAYS = 3;

    /**
     * SKIP keeps the daily alarm; only PAUSE makes the caller stop it.
     */
    enum Kind { SHOW, SKIP, PAUSE }

    final Kind kind;
    final ReminderVariant variant;
    final int unanswered;
    /** Whether {@link #unanswered} includes the last shown day. */
    final boolean countedLastShown;

    private ReminderDecision(Kind kind, int unanswered, boolean countedLastShown,
                             ReminderVariant variant) {
        this.kind = kind;
        this.unanswered = unanswered;
        this.countedLastShown = countedLastShown;
        this.variant = variant;
    }

    static ReminderDecision decide(LocalDate today, LocalTime now, String role, ReminderMemory memory,
                                   LearnerDay day, Random random) {
        /* The last shown day is counted once, on the first check after it. */
        boolean countedLastShown = countsLastShown(today, memory);
        // Example: 2 in a row, last shown yesterday, not tapped and no reading on it, gives 3.
        int unanswered = countedLastShown
                ? unansweredAfterLastShown(memory, day)
                : memory.unansweredInRow();

        // Checked before the one-a-day rule: 5 in a row plus an unanswered last day makes 6 and
        // pauses.
        if (unanswered >= PAUSE_AFTER_UNANSWERED) {
            return new ReminderDecision(Kind.PAUSE, unanswered, countedLastShown, null);
        }
        /* At most one reminder a day. */
        if (today.equals(memory.lastShownDay())) {
            return new ReminderDecision(Kind.SKIP, unanswered, countedLastShown, null);
        }
        /* Already read today: nothing to remind, and the count starts over. */
        if (day.onTrailToday(today)) {
            return new ReminderDecision(Kind.SKIP, 0, countedLastShown, null);
        }
        /* Outside the allowed hours: skip, keeping the count. */
        if (!ReminderWindow.allows(now, role)) {
            return new ReminderDecision(Kind.SKIP, unanswered, countedLastShown, null);
        }
        boolean shownYesterday = today.minusDays(1).equals(memory.lastShownDay());
        // From 3 unanswered on, reminders come at most every other day.
        if (unanswered >= SLOW_DOWN_AFTER_UNANSWERED && shownYesterday) {
            return new ReminderDecision(Kind.SKIP, unanswered, countedLastShown, null);
        }
        return new ReminderDecision(
                Kind.SHOW, unanswered, countedLastShown, pickVariant(today, memory, day, random));
    }

    /** The last shown day counts once it has passed and was not counted yet. */
    private static boolean countsLastShown(LocalDate today, ReminderMemory memory) {
        LocalDate lastShown = memory.lastShownDay();
        // lastShownCounted keeps several checks after the same shown day from adding it twice.
        return lastShown != null && !memory.lastShownCounted() && lastShown.isBefore(today);
    }

    /** The last shown day is answered if it was tapped or has reading on it. */
    private static int unansweredAfterLastShown(ReminderMemory memory, LearnerDay day) {
        if (memory.lastShownTapped() || day.onTrailOn(memory.lastShownDay())) {
            return 0;
        }
        return memory.unansweredInRow() + 1;
    }

    private static ReminderVariant pickVariant(LocalDate today, ReminderMemory memory, LearnerDay day,
                                               Random random) {
        /* Only variants that fit today's reading. */
        List<ReminderVariant> candidates = matching(variant -> variant.fits(day));

        /* Prefer rested variants, then any not shown yesterday. */
        List<ReminderVariant> rested = filtered(candidates, variant -> rested(variant, today, memory));
        if (!rested.isEmpty()) {
            return rested.get(random.nextInt(rested.size()));
        }
        LocalDate yesterday = today.minusDays(1);
        List<ReminderVariant> notYesterday = filtered(candidates, variant -> !yesterday.equals(memory.variantDay(variant)));
        if (!notYesterday.isEmpty()) {
            candidates = notYesterday;
        }
        // When every fitting variant was shown yesterday, one of them repeats.
        return candidates.get(random.nextInt(candidates.size()));
    }

    private static boolean rested(ReminderVariant variant, LocalDate today, ReminderMemory memory) {
        LocalDate lastShown = memory.variantDay(variant);
        // Example: shown on the 1st, between gives 3 on the 4th, so it is rested again then.
        return lastShown == null
                || ChronoUnit.DAYS.between(lastShown, today) >= VARIANT_REST_DAYS;
    }

    private static List<ReminderVariant> matching(Predicate<ReminderVariant> keep) {
        return filtered(Arrays.asList(ReminderVariant.values()), keep);
    }

    private static List<ReminderVariant> filtered(List<ReminderVariant> source,
                                                  Predicate<ReminderVariant> keep) {
        List<ReminderVariant> result = new ArrayList<>();
        for (ReminderVariant variant : source) {
            if (keep.test(variant)) {
                result.add(variant);
            }
        }
        return result;
    }
}

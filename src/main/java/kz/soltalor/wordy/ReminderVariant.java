package kz.soltalor.wordy;

/**
 * Which notification may be shown today, and where it leads.
 */
enum ReminderVariant {

    B1(Group.BOOK),
    B2(Group.BOOK),
    B3(Group.BOOK),
    B4(Group.BOOK),
    B5(Group.BOOK),
    B6(Group.BOOK),
    B7(Group.BOOK),
    B8(Group.BOOK),
    R1(Group.REVIEW),
    R2(Group.REVIEW),
    N1(Group.NEW_BOOK),
    N2(Group.NEW_BOOK);

    /** The least book progress that B8 is shown for. */
    static final int PROGRESS_SHOWN_FROM_PERCENT = 10;

    private static final String CARDS_PATH = "learn/cards";
    private static final String LIBRARY_PATH = "learn/library";
    private static final String READER_PATH = "read/";

    enum Group {
        BOOK,
        REVIEW,
        NEW_BOOK
    }

    final Group group;

    ReminderVariant(Group group) {
        this.group = group;
    }

    /** Exactly one group fits a day: an open book first, then due reviews, else a new book. */
    static Group groupFor(LearnerDay day) {
        if (day.book != null) {
            return Group.BOOK;
        }
        if (day.reviewDue > 0) {
            return Group.REVIEW;
        }
        return Group.NEW_BOOK;
    }

    /** May be shown for this state of the day. */
    boolean fits(LearnerDay day) {
        if (group != groupFor(day)) {
            return false;
        }
        if (this == B6) {
            // Leads to the cards, so there must be some due.
            return day.reviewDue > 0;
        }
        // The book is not null here, because passing the group check means the group is BOOK.
        if (this == B8) {
            return day.book.percent >= PROGRESS_SHOWN_FROM_PERCENT;
        }
        return true;
    }

    /** The page the notification leads to. */
    String path(LearnerDay day) {
        if (group == Group.NEW_BOOK) {
            return LIBRARY_PATH;
        }
        // B6 belongs to the book group but leads to the cards.
        if (group == Group.REVIEW || this == B6) {
            return CARDS_PATH;
        }
        // The book is not null for the book group. For example, book 12, edition 3 gives
        // "read/12/3".
        return READER_PATH + day.book.bookId + '/' + day.book.editionId;
    }
}

/*
 * Builds a reminder's title and body in a chosen language. localized copies the context's
 * configuration, sets its locale from a language tag and returns a context bound to it; message
 * must then be given that context so its string lookups come out in that language. message picks
 * the title and text resources by variant and fills both with the same three values taken from the
 * learner's day.
 */
package kz.soltalor.wordy;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * The wording of a reminder in the user's own language, taken from a context bound to that
 * language.
 */
final class ReminderTexts {

    private ReminderTexts() {
    }

    static Context localized(Context context, String language) {
        // The configuration is copied so that setting the locale leaves the given context's own
        // configuration unchanged.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(language));
        return context.createConfigurationContext(configuration);
    }

    static Message message(Context localized, ReminderVariant variant, LearnerDay day) {
        // With no open book, the name is empty and the percent is 0, so for 5 words due the
        // arguments are "", 0 and the plural form for 5.
        String bookName = day.book == null ? "" : day.book.title;
        int percent = day.book == null ? 0 : day.book.percent;
        // reviewDue is passed twice: once to choose the plural form and once as the number
        // formatted into it.
        String words = localized.getResources().getQuantityString(
                R.plurals.reminder_words, day.reviewDue, day.reviewDue);
        // Every string gets the same arguments: book name, percent, words due.
        Object[] with = {bookName, percent, words};
        return new Message(
                localized.getString(titleOf(variant), with),
                localized.getString(textOf(variant), with));
    }

    private static int titleOf(ReminderVariant variant) {
        // N2, and any variant not listed here, gets the N2 title.
        switch (variant) {
            case B1: return R.string.reminder_b1_title;
            case B2: return R.string.reminder_b2_title;
            case B3: return R.string.reminder_b3_title;
            case B4: return R.string.reminder_b4_title;
            case B5: return R.string.reminder_b5_title;
            case B6: return R.string.reminder_b6_title;
            case B7: return R.string.reminder_b7_title;
            case B8: return R.string.reminder_b8_title;
            case R1: return R.string.reminder_r1_title;
            case R2: return R.string.reminder_r2_title;
            case N1: return R.string.reminder_n1_title;
            default: return R.string.reminder_n2_title;
        }
    }

    private static int textOf(ReminderVariant variant) {
        // As in titleOf, the default case gives N2 and any unlisted variant the N2 text.
        switch (variant) {
            case B1: return R.string.reminder_b1_text;
            case B2: return R.string.reminder_b2_text;
            case B3: return R.string.reminder_b3_text;
            case B4: return R.string.reminder_b4_text;
            case B5: return R.string.reminder_b5_text;
            case B6: return R.string.reminder_b6_text;
            case B7: return R.string.reminder_b7_text;
            case B8: return R.string.reminder_b8_text;
            case R1: return R.string.reminder_r1_text;
            case R2: return R.string.reminder_r2_text;
            case N1: return R.string.reminder_n1_text;
            default: return R.string.reminder_n2_text;
        }
    }

    static final class Message {

        final String title;
        final String text;

        Message(String title, String text) {
            this.title = title;
            this.text = text;
        }
    }
}

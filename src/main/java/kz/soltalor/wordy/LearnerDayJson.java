/*
 * Turns the server's JSON object into a LearnerDay. parse reads the daily block for today's
 * seconds and the week array, the review block for cards due, and the reading array for the open
 * book. The week array is walked twice, once for seconds per date and once for reviewed dates, so
 * one entry can feed both. Nothing is kept between calls.
 */
package kz.soltalor.wordy;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the server's JSON into a LearnerDay, by hand.
 *
 * Whatever the server did not send falls back to zero, an empty collection, no book, or the
 * book's own title in place of the edition's.
 */
final class LearnerDayJson {

    private LearnerDayJson() {}

    static LearnerDay parse(JSONObject object) {
        JSONObject daily = object.optJSONObject("daily");
        JSONObject review = object.optJSONObject("review");
        // Without a daily block there is no week either, so both week helpers get null and return
        // empty collections.
        JSONArray week = daily == null ? null : daily.optJSONArray("week");
        return new LearnerDay(
                daily == null ? 0 : daily.optInt("todaySeconds"),
                secondsByDay(week),
                reviewedDays(week),
                review != null ? review.optInt("due") : 0,
                openBook(object.optJSONArray("reading")));
    }

    private static Map<LocalDate, Integer> secondsByDay(JSONArray week) {
        Map<LocalDate, Integer> byDay = new HashMap<>();
        if (week == null) return byDay;
        for (int pos = 0; pos < week.length(); pos++) {
            JSONObject day = week.optJSONObject(pos);
            if (day != null) {
                // A later entry with the same date replaces the earlier seconds; the date must be
                // ISO-8601 text or LocalDate.parse throws.
                byDay.put(LocalDate.parse(day.optString("date")), day.optInt("seconds"));
            }
        }
        return byDay;
    }

    private static Set<LocalDate> reviewedDays(JSONArray week) {
        Set<LocalDate> reviewed = new HashSet<>();
        if (week == null) return reviewed;
        for (int pos = 0; pos < week.length(); pos++) {
            JSONObject day = week.optJSONObject(pos);
            // Only entries with reviewed set to true count; a missing flag reads as false.
            if (day != null && day.optBoolean("reviewed")) {
                reviewed.add(LocalDate.parse(day.optString("date")));
            }
        }
        return reviewed;
    }

    /**
     * The first book on the reading list that is not finished, named by its edition where the
     * edition has a title.
     */
    private static LearnerDay.OpenBook openBook(JSONArray reading) {
        if (reading == null) return null;
        for (int pos = 0; pos < reading.length(); pos++) {
            JSONObject item = reading.optJSONObject(pos);
            // A missing finished flag reads as false, so such an item counts as open.
            if (item != null && !item.optBoolean("finished")) {
                return bookOf(item);
            }
        }
        return null;
    }

    private static LearnerDay.OpenBook bookOf(JSONObject item) {
        JSONObject book = item.optJSONObject("book");
        // A missing editionId reads as 0 and then matches only an edition whose id is also 0 or
        // missing.
        long editionId = item.optLong("editionId");
        String title = book == null ? "" : book.optString("title");
        String editionTitle = editionTitle(book, editionId);
        return new LearnerDay.OpenBook(
                book == null ? 0 : book.optLong("id"),
                editionId,
                editionTitle != null ? editionTitle : title,
                item.optInt("percent"));
    }

    private static String editionTitle(JSONObject book, long editionId) {
        JSONArray editions = book == null ? null : book.optJSONArray("editions");
        if (editions == null) return null;
        for (int pos = 0; pos < editions.length(); pos++) {
            JSONObject edition = editions.optJSONObject(pos);
            // isNull comes first because optString would turn a JSON null into the text "null";
            // such an edition is skipped.
            if (edition != null && edition.optLong("id") == editionId && !edition.isNull("title")) {
                return edition.optString("title");
            }
        }
        return null;
    }
}

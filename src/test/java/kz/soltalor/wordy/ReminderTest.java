/*
 * Exercises the daily reminder from the armed alarm to the posted notification. Before each test,
 * the default time zone is set so the local time is near noon, POST_NOTIFICATIONS is granted and
 * the session cookie is set for START_URL. Tests that need the site start SiteStandIn with the
 * learners it should know, and the server is stopped afterwards. fireAlarm sends the alarm's
 * PendingIntent, whose check runs on a background thread; the helper joins that thread before the
 * asserts on ReminderStore, the alarm manager and notification 1. Other tests call
 * ReminderDecision.decide, ReminderNotifier and the receivers directly with built LearnerDay
 * values.
 */
package kz.soltalor.wordy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import kz.soltalor.wordy.stubs.SiteStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The daily reminder, from the alarm to the notification, against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /**
     * Set in the CookieManager and given to each learner. A learner whose cookie differs is not
     * the signed-in account, as the third case of anybodyElseOrNobodySignedInTurnsRemindersOff
     * shows.
     */
    private static final String COOKIE = "wordy_session=s3cret";

    private Application app;
    private ReminderStore store;
    private LocalDate today;
    private HttpsServer site;

    @Before
    public void noonOnTheDevice() {
        // The device's zone puts now near noon, inside every role's hours, at any hour of the run.
        int utcMinutes = LocalTime.now(ZoneOffset.UTC).toSecondOfDay() / 60;
        // Picks the whole-minute offset that turns the current UTC time into local noon, kept
        // within -12:00 to +11:59. At 03:00 UTC (180): floorMod(1260, 1440) - 720 = 540, giving
        // +09:00 and local 12:00. At 15:00 UTC (900): floorMod(540, 1440) - 720 = -180, giving
        // -03:00 and local 12:00.
        int offset = Math.floorMod(12 * 60 - utcMinutes + 12 * 60, 24 * 60) - 12 * 60;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(offset * 60)));
        // Read after the zone change, so it is the device's date at local noon.
        today = LocalDate.now();
        app = RuntimeEnvironment.getApplication();
        store = new ReminderStore(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The check sends this cookie to the site, which matches it against each learner's cookie.
        CookieManager.getInstance().setCookie(MainActivity.START_URL, COOKIE);
    }

    @After
    public void stopSite() {
        // Stops the server that serve or SiteStandIn.serve started, so it does not outlive the
        // test.
        if (site != null) site.stop(0);
    }

    private void serve(JSONObject... learners) throws Exception {
        site = SiteStandIn.start(new JSONArray(learners));
    }

    private JSONObject learner(long id, String role, String language) throws Exception {
        // An entry the site answers with: its cookie and the account's id, role and interface
        // language. Tests add "seconds" and "reading" where needed.
        return new JSONObject().put("cookie", COOKIE)
                .put("account", new JSONObject().put("id", id).put("role", role).put("interfaceLanguage", language));
    }

    private static JSONObject book(int percent) throws Exception {
        // An unfinished open book at the given percent, reading edition 3 of book 12. The stored
        // title is the edition's, not the book's, as ownersDayIsFetchedRememberedAndDecided
        // checks.
        return new JSONObject().put("finished", false).put("percent", percent).put("editionId", 3)
                .put("book", new JSONObject().put("id", 12).put("title", "Anna Karenina")
                        .put("editions", new JSONArray().put(new JSONObject().put("id", 3).put("title", "Анна Каренина"))));
    }

    private AlarmManager alarms() {
        return app.getSystemService(AlarmManager.class);
    }

    private Notification shown() {
        // Notification id 1 holds both the reminder and the turn-off confirmation that replaces
        // it.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    /** Fires the armed alarm as the system does and waits for the check's background thread. */
    private void fireAlarm() throws Exception {
        PendingIntent alarm = shadowOf(alarms()).getNextScheduledAlarm().operation;
        // Snapshot taken before sending, so only threads the alarm started are joined.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        alarm.send();
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // "Thread-" is the default name of an unnamed new Thread. Each is waited on for at
            // most 10 seconds.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) thread.join(10_000);
        }
        // A second idle runs whatever the background check posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void turnOn(long owner, String role) {
        // store.turnOn only records the reminder; arming is a separate call, so this helper does
        // both.
        store.turnOn(owner, role, LocalTime.of(10, 0));
        ReminderSchedule.arm(app, store.time());
    }

    @Test
    public void ownersDayIsFetchedRememberedAndDecided() throws Exception {
        // The site knows owner 7 with 30 seconds read yesterday and a book at 4%. At local noon,
        // nothing of today stops the reminder.
        serve(learner(7, "student", "en")
                .put("seconds", new JSONObject().put(today.minusDays(1).toString(), 30))
                .put("reading", new JSONArray().put(book(4))));
        turnOn(7, "student");

        fireAlarm();

        assertNotNull(shown());
        assertEquals("en", store.language());
        assertEquals("Анна Каренина", store.lastBook().title);
        assertEquals(today, store.lastShownDay());
        // Tomorrow's alarm was armed first.
        assertEquals(ReminderSchedule.nextAt(ZonedDateTime.now(), LocalTime.of(10, 0)).toInstant().toEpochMilli(),
                shadowOf(alarms()).getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void anybodyElseOrNobodySignedInTurnsRemindersOff() throws Exception {
        // Three ways the signed-in learner is not the owner: account 8, account 7 as teacher, and
        // account 7 with a cookie that does not match. Each must turn reminders off, cancel the
        // alarm and show nothing.
        for (JSONObject signedIn : new JSONObject[] {
                learner(8, "student", "en"), learner(7, "teacher", "en"), learner(7, "reader", "en").put("cookie", "other=1")}) {
            serve(signedIn);
            // Re-armed on each pass, since the previous pass turned reminders off.
            turnOn(7, "reader");
            fireAlarm();
            site.stop(0);
            assertFalse(store.isOn());
            assertNull(shadowOf(alarms()).getNextScheduledAlarm());
            assertNull(shown());
        }
    }

    @Test
    public void alarmIsArmedTodayWhileAheadElseTomorrowAndTurnOffCancelsIt() {
        ZonedDateTime nine = today.atTime(9, 0).atZone(ZoneId.systemDefault());
        // From 09:00, a 10:00 reminder is today. 09:00 itself is not ahead, so it and 08:00 both
        // move to tomorrow.
        assertEquals(nine.withHour(10), ReminderSchedule.nextAt(nine, LocalTime.of(10, 0)));
        assertEquals(nine.plusDays(1), ReminderSchedule.nextAt(nine, LocalTime.of(9, 0)));
        assertEquals(nine.plusDays(1).withHour(8), ReminderSchedule.nextAt(nine, LocalTime.of(8, 0)));

        turnOn(7, "reader");
        ReminderCheck.turnOff(app, store);
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
    }

    @Test
    public void alarmDoesNothingWhileOffOrPaused() {
        // store.turnOn alone never arms, so a missing alarm after each broadcast shows the
        // receiver armed nothing, whether off or paused.
        broadcast(new Intent(app, ReminderReceiver.class));
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
        store.turnOn(7, "reader", LocalTime.of(10, 0));
        store.pause();
        broadcast(new Intent(app, ReminderReceiver.class));
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
        assertNull(shown());
    }

    @Test
    public void withoutTheServerTheDeviceDecides() throws Exception {
        // Stored learner data and a book let the device decide when the site cannot be used. No
        // server is running for the first alarm.
        store.rememberLearner("reader", "en", new LearnerDay.OpenBook(12, 3, "Anna Karenina", 0));
        turnOn(7, "reader");
        store.recordLearned(today);
        fireAlarm();
        // The lesson noted today puts today on the trail.
        assertNull(shown());
        assertTrue(store.isOn());

        HttpHandler[] badAnswers = {
            exchange -> { exchange.sendResponseHeaders(503, -1); exchange.close(); },
            exchange -> { byte[] page = "<html>Wi-Fi sign-in</html>".getBytes();
                          exchange.sendResponseHeaders(200, page.length); exchange.getResponseBody().write(page); exchange.close(); }};
        // Moving the learned day to yesterday takes today off the trail, so a reminder is due
        // again.
        store.recordLearned(today.minusDays(1));
        for (HttpHandler answer : badAnswers) {
            site = SiteStandIn.serve(answer);
            // Each pass starts with yesterday's reminder shown and tapped. The second pass is then
            // not stopped by the first pass's reminder already shown today.
            store.recordShown(today.minusDays(1), ReminderVariant.B1);
            store.markTapped(today.minusDays(1));
            // A 503, and a 200 answer that is an HTML page rather than the site's data, both leave
            // the device to decide from its stored book.
            fireAlarm();
            site.stop(0);
            assertTrue(shown().extras.getString(Notification.EXTRA_TEXT).contains("Anna Karenina"));
            assertEquals(today, store.lastShownDay());
        }
    }

    private static LearnerDay day(int todaySeconds, int due, LearnerDay.OpenBook book) {
        // Only today's seconds, the due word count and the open book vary; the map of earlier
        // days' seconds and the set of trail days stay empty.
        return new LearnerDay(todaySeconds, Map.of(), Set.of(), due, book);
    }

    private ReminderDecision decide(LocalTime now, LearnerDay day) {
        // A fixed seed makes the chosen variant repeatable.
        return ReminderDecision.decide(today, now, "student", store, day, new Random(1));
    }

    @Test
    public void sixthUnansweredReminderPausesAndStopsTheAlarm() throws Exception {
        serve(learner(7, "student", "ru"));
        turnOn(7, "student");
        // Five unanswered already, and the one shown two days ago also went unanswered. The next
        // check counts the sixth.
        store.saveUnanswered(5, true);
        store.recordShown(today.minusDays(2), ReminderVariant.N1);

        fireAlarm();

        // The sixth unanswered reminder pauses instead of showing, sets the after-pause question
        // and cancels the alarm.
        assertTrue(store.isPaused());
        assertTrue(store.asksAfterPause());
        assertEquals(6, store.unansweredInRow());
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
        assertNull(shown());
    }

    @Test
    public void oneADayNoneOnTheTrailOnlyInHoursAndEveryOtherDayFromThree() {
        LearnerDay idle = day(0, 0, null);
        LocalTime noon = LocalTime.NOON;
        assertEquals(ReminderDecision.Kind.SHOW, decide(noon, idle).kind);
        // 59 seconds read today still gets a reminder; 60 counts as having read today.
        assertEquals(ReminderDecision.Kind.SHOW, decide(noon, day(59, 0, null)).kind);
        assertEquals(ReminderDecision.Kind.SKIP, decide(noon, day(60, 0, null)).kind);
        assertEquals(ReminderDecision.Kind.SKIP, decide(noon,
                new LearnerDay(0, Map.of(), Set.of(today), 0, null)).kind);
        // 06:59 is before the student's hours, 20:00 is their last minute and 20:01 is past it.
        assertEquals(ReminderDecision.Kind.SKIP, decide(LocalTime.of(6, 59), idle).kind);
        assertEquals(ReminderDecision.Kind.SHOW, decide(LocalTime.of(20, 0), idle).kind);
        assertEquals(ReminderDecision.Kind.SKIP, decide(LocalTime.of(20, 1), idle).kind);

        // One shown today blocks any other the same day.
        store.recordShown(today, ReminderVariant.N1);
        assertEquals(ReminderDecision.Kind.SKIP, decide(noon, idle).kind);

        // Yesterday's went unanswered: with two before it that makes three, and none comes today.
        store.saveUnanswered(2, true);
        store.recordShown(today.minusDays(1), ReminderVariant.N1);
        ReminderDecision third = decide(noon, idle);
        assertEquals(ReminderDecision.Kind.SKIP, third.kind);
        assertEquals(3, third.unanswered);
        // Read on yesterday, it counts as answered.
        assertEquals(0, decide(noon, new LearnerDay(0, Map.of(today.minusDays(1), 60), Set.of(), 0, null)).unanswered);
    }

    @Test
    public void variantFitsTheDayRestedFirstAndNotYesterdays() {
        LearnerDay.OpenBook early = new LearnerDay.OpenBook(12, 3, "Anna Karenina", 9);
        Set<ReminderVariant> seen = EnumSet.noneOf(ReminderVariant.class);
        for (int seed = 0; seed < 200; seed++) {
            // 200 seeds at noon with a book at 9% and no due words. Each variant that can be drawn
            // is expected to appear among them; B6 and B8 must not.
            seen.add(ReminderDecision.decide(today, LocalTime.NOON, "reader", store, day(0, 0, early), new Random(seed)).variant);
        }
        assertEquals(EnumSet.of(ReminderVariant.B1, ReminderVariant.B2, ReminderVariant.B3, ReminderVariant.B4,
                ReminderVariant.B5, ReminderVariant.B7), seen);
        // Four due words and no book give a review variant.
        assertEquals(ReminderVariant.Group.REVIEW, decide(LocalTime.NOON, day(0, 4, null)).variant.group);
        // B6 becomes possible with one due word, and B8 with the book at 10% rather than 9%.
        assertTrue(ReminderVariant.B6.fits(day(0, 1, early)));
        assertTrue(ReminderVariant.B8.fits(day(0, 0, new LearnerDay.OpenBook(12, 3, "Anna Karenina", 10))));

        // R1 shown two days ago is not rested: R2 comes; with both tired, yesterday's does not repeat.
        store.recordShown(today.minusDays(2), ReminderVariant.R1);
        store.markTapped(today.minusDays(2));
        assertEquals(ReminderVariant.R2, decide(LocalTime.NOON, day(0, 4, null)).variant);
        store.recordShown(today.minusDays(1), ReminderVariant.R2);
        store.markTapped(today.minusDays(1));
        assertEquals(ReminderVariant.R1, decide(LocalTime.NOON, day(0, 4, null)).variant);
    }

    @Test
    public void notificationIsWordedInTheAccountsLanguageAndItsTapOpensTheVariantsPage() throws Exception {
        LearnerDay reading = day(0, 3, new LearnerDay.OpenBook(12, 3, "Анна Каренина", 34));
        // Worded in Russian for 34% of the stored edition title, with a turn-off action first.
        ReminderNotifier.show(app, "ru", ReminderVariant.B8, reading, today);
        assertEquals("Прочитано 34%", shown().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Вы прочитали 34% книги «Анна Каренина». Продолжайте!", shown().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Выключить", shown().actions[0].title.toString());

        // The tap starts an activity. Launcher.start follows it to the screen, which loads the
        // variant's path on the site.
        shown().contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals("https://reader.example/read/12/3", Launcher.loadedUrl(Launcher.start(tap).get()));
        // The tapped reminder's day travels as an ISO date string.
        assertEquals(today.toString(), tap.getStringExtra(ReminderNotifier.EXTRA_DAY));

        ReminderNotifier.show(app, "ru", ReminderVariant.R1, reading, today);
        // R1 counts the due words; R2 in English uses the singular for one word and opens the
        // cards page.
        assertEquals("Вас ждут 3 слова.", shown().extras.getString(Notification.EXTRA_TEXT));
        ReminderNotifier.show(app, "en", ReminderVariant.R2, day(0, 1, null), today);
        assertEquals("Review 1 word in a couple of minutes.", shown().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("https://reader.example/learn/cards", Launcher.loadedUrl(Launcher.start(
                shadowOf(shown().contentIntent).getSavedIntent()).get()));
        ReminderNotifier.show(app, "en", ReminderVariant.N2, day(0, 0, null), today);
        assertEquals("learn/library", shadowOf(shown().contentIntent).getSavedIntent().getStringExtra(ReminderNotifier.EXTRA_PATH));

        // Cancelled first, so the null below proves that show posted nothing once the permission
        // is denied.
        ReminderNotifier.cancel(app);
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ReminderNotifier.show(app, "en", ReminderVariant.N2, day(0, 0, null), today);
        assertNull(shown());
    }

    @Test
    public void turnOffFromTheNotificationConfirmsSilentlyInTheRemindersLanguage() throws Exception {
        turnOn(7, "reader");
        ReminderNotifier.show(app, "en", ReminderVariant.N1, day(0, 0, null), today);

        // Sends the turn-off action as if tapped; the idle lets the receiver's work finish.
        shown().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(store.isOn());
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
        // The confirmation replaces the reminder at the same id, in the reminder's language.
        Notification confirmation = shown();
        assertEquals("Reading reminders are off. You can turn them on again in the app.",
                confirmation.extras.getString(Notification.EXTRA_TEXT));
        // It closes itself after 6000 ms. GROUP_ALERT_SUMMARY lets only a group's summary alert.
        assertEquals(6_000, confirmation.getTimeoutAfter());
        assertEquals(Notification.GROUP_ALERT_SUMMARY, confirmation.getGroupAlertBehavior());

        turnOn(7, "reader");
        ReminderNotifier.cancel(app);
        // Sent directly with the notification already cancelled: reminders still turn off, and no
        // confirmation is posted here.
        broadcast(new Intent(app, ReminderOffReceiver.class));
        assertFalse(store.isOn());
        assertNull(shown());
    }

    @Test
    public void rebootTimeZoneAndUpdateReArmWhenOnAndNotPaused() {
        String[] restoring = {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_MY_PACKAGE_REPLACED};
        // Only recorded, not armed, so every alarm below comes from the restore receiver.
        store.turnOn(7, "reader", LocalTime.of(10, 0));
        for (String action : restoring) {
            // Limited to this package, as the system's broadcasts for these actions reach the
            // app's receivers.
            broadcast(new Intent(action).setPackage(app.getPackageName()));
            assertNotNull(action, shadowOf(alarms()).getNextScheduledAlarm());
        }
        // DATE_CHANGED sent straight to the receiver leaves no alarm armed.
        broadcast(new Intent(Intent.ACTION_DATE_CHANGED).setClass(app, ReminderRestoreReceiver.class));
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
        store.pause();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
        store.turnOff();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
    }
}

/*
 * Drives the page's message bridges (ReminderBridge, SpeechBridge, PrintBridge) and the WebView's
 * file chooser on a screen started as the launcher starts it. Each test posts a JSON or text
 * message through WebViewProviderStandIn.post, which returns the replies the bridge sent back. The
 * helper then idles the main looper, so work the bridge queued there has run before anything is
 * asserted. Effects are read from a ReminderStore built on the same activity, the shadow alarm
 * manager, the activity's started intents and permission requests, the newest TextToSpeech
 * instance and the last script evaluated in the WebView. A fresh screen and store are made before
 * each test.
 */
package kz.soltalor.wordy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintJobInfo;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kz.soltalor.wordy.stubs.StandInPrintManager;
import kz.soltalor.wordy.stubs.StandInWebView;
import kz.soltalor.wordy.stubs.WebViewProviderStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The page's bridges and the file picker, through the listeners MainActivity registers. */
@RunWith(RobolectricTestRunner.class)
public class BridgesTest {

    /**
     * Origin that posts come from unless a test names another.
     * onlyTheMainFrameOfTheSitesOriginIsHeard shows that the main frame of this exact origin is
     * the only sender heard; another host, or the same host over http, is ignored.
     */
    private static final String ORIGIN = "https://reader.example";

    /**
     * Recreated before each test; the bridges' listeners are registered on this activity's
     * WebView.
     */
    private Activity screen;
    /**
     * Built on the same activity, so it sees every change the bridges make, which the asserts on
     * owner, time and learned day depend on.
     */
    private ReminderStore store;

    @Before
    public void launch() {
        // Launcher.launch resolves the manifest's MAIN/LAUNCHER intent and runs the full start-up,
        // so MainActivity has registered its listeners before any post.
        screen = Launcher.launch().get();
        store = new ReminderStore(screen);
    }

    /**
     * Shorthand for the usual case: the main frame of ORIGIN.
     */
    private List<String> post(String jsName, String message) {
        return post(jsName, ORIGIN, true, message);
    }

    private List<String> post(String jsName, String origin, boolean mainFrame, String message) {
        // Replies sent synchronously while handling the message are collected here. Work the
        // bridge posted to the main looper, such as the 'wordy-reminders' script or a permission
        // request, only runs on the idle below.
        List<String> replies = WebViewProviderStandIn.post(Launcher.webView(screen), jsName, origin, mainFrame, message);
        shadowOf(Looper.getMainLooper()).idle();
        return replies;
    }

    /**
     * Asks for the state with request id 1 and unwraps the "state" object of the first reply. It
     * throws when no reply comes, for example when the request has no account.
     */
    private JSONObject state(long account, String role) throws Exception {
        List<String> replies = post("ReminderBridge",
                "{\"type\":\"state\",\"id\":1,\"account\":" + account + ",\"role\":\"" + role + "\"}");
        return new JSONObject(replies.get(0)).getJSONObject("state");
    }

    /**
     * Used to check that the page was told to refresh through the 'wordy-reminders' event.
     */
    private String lastScript() {
        return shadowOf(Launcher.webView(screen)).getLastEvaluatedJavascript();
    }

    /**
     * The newest TextToSpeech instance is the one the speech bridge created for this screen.
     */
    private static ShadowTextToSpeech engine() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void filePickerHandsThePickedFileBackAndASecondTapCancelsTheFirst() {
        WebView view = Launcher.webView(screen);
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };

        assertTrue(chrome.onShowFileChooser(view, first::add, params));
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());

        // A second call before the first picker answers hands null to the first callback, so the
        // page's first chooser is released rather than left waiting. The second picker then gets
        // its own request.
        assertTrue(chrome.onShowFileChooser(view, second::add, params));
        assertEquals(1, first.size());
        assertNull(first.get(0));

        Uri photo = Uri.parse("content://media/external/images/7");
        ShadowActivity.IntentForResult secondPicker = shadowOf(screen).getNextStartedActivityForResult();
        // The result is delivered for the second picker's intent, and the picked uri reaches the
        // second callback as a one-element array.
        shadowOf(screen).receiveResult(secondPicker.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] {photo}, second.get(0));

        List<Uri[]> cancelled = new ArrayList<>();
        chrome.onShowFileChooser(view, cancelled::add, params);
        // A cancelled pick with no data reaches the callback as null, exactly once.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.size());
        assertNull(cancelled.get(0));
    }

    @Test
    public void stateAnswersOnceWithTheRequestIdAndNotWithoutAnAccount() throws Exception {
        // Owner 7 at 18:30, so the state below must report 18 * 60 + 30 = 1110 minutes.
        store.turnOn(7, "student", LocalTime.of(18, 30));
        List<String> replies = post("ReminderBridge", "{\"type\":\"state\",\"id\":42,\"account\":7,\"role\":\"student\"}");
        assertEquals(1, replies.size());
        JSONObject answer = new JSONObject(replies.get(0));
        assertEquals(42, answer.getLong("id"));
        JSONObject state = answer.getJSONObject("state");
        assertTrue(state.getBoolean("on"));
        assertEquals(1110, state.getInt("minutes"));
        // For a student, 420 is 07:00 and 1200 is 20:00. 1140 (19:00) is the latest time enable
        // keeps, as the next test shows by clamping 1290 to it.
        assertEquals(420, state.getInt("earliest"));
        assertEquals(1200, state.getInt("latest"));
        assertEquals(1140, state.getInt("latestChoice"));
        // The permission can still be asked for, so notifications are not blocked.
        assertTrue(state.getBoolean("asking"));
        assertFalse(state.getBoolean("blocked"));

        // Only the owner sees the reminder on.
        assertFalse(state(8, "reader").getBoolean("on"));
        // With no account, the bridge sends no reply at all rather than a default state.
        assertTrue(post("ReminderBridge", "{\"type\":\"state\",\"id\":43,\"role\":\"student\"}").isEmpty());
    }

    @Test
    public void enableTurnsOnAtTheClampedTimeArmsTheAlarmAndAsksForThePermission() {
        // 1290 minutes is 21:30. That is inside the day but past the student's latestChoice of
        // 1140, so the time is clamped to 19:00 instead of being refused.
        post("ReminderBridge", "{\"type\":\"enable\",\"account\":7,\"role\":\"student\",\"minutes\":1290}");

        assertEquals(7, store.owner());
        assertEquals(LocalTime.of(19, 0), store.time());
        AlarmManager alarms = screen.getSystemService(AlarmManager.class);
        long armed = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime;
        // The trigger time, read in the device's zone, must fall on the clamped 19:00, not on the
        // asked-for 21:30.
        assertEquals(LocalTime.of(19, 0), java.time.Instant.ofEpochMilli(armed).atZone(java.time.ZoneId.systemDefault()).toLocalTime());
        // POST_NOTIFICATIONS is not yet held, so enabling asks for it.
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);

        // With the permission held, there is nothing to ask: the page hears the new state.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // For a reader, 480 minutes (08:00) is kept as sent.
        post("ReminderBridge", "{\"type\":\"enable\",\"account\":7,\"role\":\"reader\",\"minutes\":480}");
        assertEquals(LocalTime.of(8, 0), store.time());
        assertEquals("window.dispatchEvent(new Event('wordy-reminders'))", lastScript());
    }

    @Test
    public void enableChangesNothingWithoutAnAccountForOtherRolesOrOutsideTheDay() {
        // Each of these must be ignored: no account, a role other than student or reader, 1440 and
        // -1 (one past each end of the day's 0 to 1439 minutes), and no minutes at all.
        post("ReminderBridge", "{\"type\":\"enable\",\"role\":\"student\",\"minutes\":600}");
        post("ReminderBridge", "{\"type\":\"enable\",\"account\":7,\"role\":\"teacher\",\"minutes\":600}");
        post("ReminderBridge", "{\"type\":\"enable\",\"account\":7,\"role\":\"student\",\"minutes\":1440}");
        post("ReminderBridge", "{\"type\":\"enable\",\"account\":7,\"role\":\"student\",\"minutes\":-1}");
        post("ReminderBridge", "{\"type\":\"enable\",\"account\":7,\"role\":\"student\"}");

        assertFalse(store.isOn());
        // Neither the store nor the alarm manager may have been touched.
        assertNull(shadowOf(screen.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }

    @Test
    public void disableDeclineCloseQuestionSettingsAndNoteLearning() throws Exception {
        // Owner 7, then paused, which leaves the reminder on and the after-pause question pending.
        store.turnOn(7, "reader", LocalTime.of(20, 0));
        store.pause();

        // Messages carrying another account than the owner's leave both the on state and the
        // pending question as they were.
        post("ReminderBridge", "{\"type\":\"disable\",\"account\":8}");
        post("ReminderBridge", "{\"type\":\"closePauseQuestion\",\"account\":8}");
        assertTrue(store.isOn());
        assertTrue(store.asksAfterPause());
        assertEquals("window.dispatchEvent(new Event('wordy-reminders'))", lastScript());

        post("ReminderBridge", "{\"type\":\"closePauseQuestion\",\"account\":7}");
        assertFalse(store.asksAfterPause());
        post("ReminderBridge", "{\"type\":\"disable\",\"account\":7}");
        assertFalse(store.isOn());

        // Declines are counted per account: two from account 9 give 2 and mark today, while
        // account 10 still has 0.
        post("ReminderBridge", "{\"type\":\"declineOffer\",\"account\":9}");
        post("ReminderBridge", "{\"type\":\"declineOffer\",\"account\":9}");
        JSONObject declined = state(9, "reader");
        assertEquals(2, declined.getInt("declines"));
        assertTrue(declined.getBoolean("declinedToday"));
        assertEquals(0, state(10, "reader").getInt("declines"));

        // openSettings takes no account; it opens this package's notification settings.
        post("ReminderBridge", "{\"type\":\"openSettings\"}");
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("kz.soltalor.wordy", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // noteLearning stores today as the learned day. ReminderDecision later reads it: in
        // withoutTheServerTheDeviceDecides, a lesson noted today stops the reminder.
        post("ReminderBridge", "{\"type\":\"noteLearning\"}");
        assertEquals(LocalDate.now(), store.learnedDay());
    }

    @Test
    public void permissionAnswerIsStoredAndThePageHearsIt() throws Exception {
        post("ReminderBridge", "{\"type\":\"enable\",\"account\":7,\"role\":\"reader\",\"minutes\":1200}");
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();

        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // Lets the result handler's queued work run, including the script that tells the page.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(store.permissionRefused());
        assertEquals("window.dispatchEvent(new Event('wordy-reminders'))", lastScript());
        // After a refusal, the state flips from asking true / blocked false (as in the first state
        // test) to asking false / blocked true.
        JSONObject state = state(7, "reader");
        assertFalse(state.getBoolean("asking"));
        assertTrue(state.getBoolean("blocked"));
    }

    @Test
    public void canSpeakWaitsForTheEngineAndSpeakSaysValidTextCuttingOffTheLast() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("en-GB"));
        // Before the engine reports init, canSpeak stays unanswered: the returned list is still
        // empty.
        List<String> answer = post("SpeechBridge", "{\"type\":\"canSpeak\",\"id\":3,\"language\":\"en-GB\"}");
        assertTrue(answer.isEmpty());

        // Completing init delivers the held answer into the same list, carrying the original
        // request id 3.
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answer.size());
        assertTrue(new JSONObject(answer.get(0)).getBoolean("available"));
        assertEquals(3, new JSONObject(answer.get(0)).getLong("id"));
        // Once the engine is ready, canSpeak answers at once; a language the engine lacks is
        // reported unavailable.
        String unknown = post("SpeechBridge", "{\"type\":\"canSpeak\",\"id\":4,\"language\":\"xx\"}").get(0);
        assertFalse(new JSONObject(unknown).getBoolean("available"));

        // Rates 0.5 and 2 are both accepted. QUEUE_FLUSH means each new utterance cuts off the one
        // still playing.
        post("SpeechBridge", "{\"type\":\"speak\",\"text\":\"apple\",\"language\":\"en-GB\",\"rate\":0.5}");
        post("SpeechBridge", "{\"type\":\"speak\",\"text\":\"pear\",\"language\":\"en-GB\",\"rate\":2}");
        assertEquals(List.of("apple", "pear"), engine().getSpokenTextList());
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine().getQueueMode());
        assertEquals(Locale.forLanguageTag("en-GB"), engine().getCurrentLanguage());

        // Refused, leaving the spoken list unchanged: empty text, rate 0.49 (below the accepted
        // 0.5), no language, and a language the engine lacks.
        post("SpeechBridge", "{\"type\":\"speak\",\"text\":\"\",\"language\":\"en-GB\",\"rate\":1}");
        post("SpeechBridge", "{\"type\":\"speak\",\"text\":\"plum\",\"language\":\"en-GB\",\"rate\":0.49}");
        post("SpeechBridge", "{\"type\":\"speak\",\"text\":\"plum\",\"rate\":1}");
        post("SpeechBridge", "{\"type\":\"speak\",\"text\":\"plum\",\"language\":\"xx\",\"rate\":1}");
        assertEquals(List.of("apple", "pear"), engine().getSpokenTextList());
    }

    @Test
    public void printOpensOneJobAtATime() {
        // The job and its print document are both named "Wordy", and the document prints the
        // screen's own WebView.
        post("PrintBridge", "print");
        assertEquals(1, StandInPrintManager.requests().size());
        StandInPrintManager.Request job = StandInPrintManager.requests().get(0);
        assertEquals("Wordy", job.jobName);
        StandInWebView.Document document = (StandInWebView.Document) job.document;
        assertEquals(Launcher.webView(screen), document.view);
        assertEquals("Wordy", document.name);

        // A second print while the first job is still open is ignored.
        post("PrintBridge", "print");
        assertEquals(1, StandInPrintManager.requests().size());

        // Once the job ends, here as completed, a new print opens a second job.
        job.finish(PrintJobInfo.STATE_COMPLETED);
        post("PrintBridge", "print");
        assertEquals(2, StandInPrintManager.requests().size());

        // The second job is finished as cancelled first. The two refusals that follow therefore
        // come from the message (only the exact text "print" counts) and from the non-main frame,
        // not from an open job.
        StandInPrintManager.requests().get(1).finish(PrintJobInfo.STATE_CANCELED);
        post("PrintBridge", "print please");
        post("PrintBridge", ORIGIN, false, "print");
        assertEquals(2, StandInPrintManager.requests().size());
    }

    @Test
    public void onlyTheMainFrameOfTheSitesOriginIsHeard() {
        String enable = "{\"type\":\"enable\",\"account\":7,\"role\":\"reader\",\"minutes\":1200}";
        // Refused in turn: another host, the right host over http, a subframe of the right origin,
        // and a JSON array instead of an object.
        post("ReminderBridge", "https://evil.example", true, enable);
        post("ReminderBridge", "http://reader.example", true, enable);
        post("ReminderBridge", ORIGIN, false, enable);
        post("ReminderBridge", ORIGIN, true, "[" + enable + "]");
        assertFalse(store.isOn());
        // A state request from a subframe gets no reply either.
        assertTrue(post("ReminderBridge", ORIGIN, false, "{\"type\":\"state\",\"id\":1,\"account\":7}").isEmpty());

        post("ReminderBridge", enable);
        assertTrue(store.isOn());
    }
}

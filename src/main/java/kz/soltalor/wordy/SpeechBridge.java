package kz.soltalor.wordy;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads words aloud for the page. Each request names its language, and the engine is asked
 * for that language.
 */
class SpeechBridge implements TextToSpeech.OnInitListener, WebViewCompat.WebMessageListener {

    static final String JS_NAME = "SpeechBridge";

    private static final String TAG = "WordySpeech";
    private static final String UTTERANCE_ID = "word";

    /** Accepted speech rates, from half to double. */
    private static final float HALF_SPEED_RATE = 0.5f;
    private static final float DOUBLE_SPEED_RATE = 2f;

    private static final String TYPE = "type";
    private static final String TEXT = "text";
    private static final String LANGUAGE = "language";
    private static final String RATE = "rate";
    private static final String CAN_SPEAK = "canSpeak";
    private static final String SPEAK = "speak";
    private static final String AVAILABLE = "available";

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    /**
     * Only touched on the main thread, so it needs no lock.
     */
    private final List<Runnable> waitingForEngine = new ArrayList<>();
    private final TextToSpeech engine;
    /**
     * started turns true once the engine has answered, whatever the status. ready turns true only
     * if it started well.
     */
    private boolean ready;
    private boolean started;

    SpeechBridge(Context context) {
        engine = new TextToSpeech(context, this);
    }

    @Override
    public void onInit(int status) {
        // Everything else here runs on the main thread.
        mainThread.post(() -> engineStarted(status));
    }

    @Override
    public void onPostMessage(WebView view, WebMessageCompat message, Uri origin, boolean isMainFrame,
                              JavaScriptReplyProxy replyProxy) {
        // Messages that PageMessages does not accept are ignored.
        JSONObject request = PageMessages.request(message, isMainFrame);
        if (request == null) {
            return;
        }
        switch (request.optString(TYPE)) {
            case CAN_SPEAK:
                // Questions wait for the engine, but speak requests do not. A speak that arrives
                // before the engine is ready is dropped.
                whenEngineStarted(() -> answerCanSpeak(replyProxy, request));
                break;
            case SPEAK:
                speak(PageMessages.string(request, TEXT),
                        PageMessages.string(request, LANGUAGE),
                        (float) request.optDouble(RATE, Double.NaN));
                break;
            default:
                Log.w(TAG, "Unknown speech request");
        }
    }

    /** Releases the speech engine. */
    void shutdown() {
        engine.shutdown();
    }

    // Runs the requests that waited for the engine to start, whether it started well or not.
    private void engineStarted(int status) {
        // Set before the queued answers run, so that from now on answers run at once.
        started = true;
        ready = status == TextToSpeech.SUCCESS;
        if (!ready) {
            Log.w(TAG, "Text to speech did not start, status " + status);
        }
        for (Runnable answer : waitingForEngine) {
            answer.run();
        }
        // Each queued answer runs only once.
        waitingForEngine.clear();
    }

    private void whenEngineStarted(Runnable answer) {
        if (started) {
            answer.run();
        } else {
            waitingForEngine.add(answer);
        }
    }

    private void answerCanSpeak(JavaScriptReplyProxy replyProxy, JSONObject request) {
        String language = PageMessages.string(request, LANGUAGE);
        // Any non-negative answer means the language can be spoken.
        boolean speakable = ready && language != null
                && engine.isLanguageAvailable(Locale.forLanguageTag(language)) >= TextToSpeech.LANG_AVAILABLE;
        try {
            PageMessages.reply(replyProxy, request, new JSONObject().put(AVAILABLE, speakable));
        } catch (JSONException impossible) {
            // A single key and a boolean cannot fail to serialise.
            throw new IllegalStateException(impossible);
        }
    }

    private void speak(String text, String language, float rate) {
        if (!ready) {
            return;
        }
        if (!speakable(text, language, rate)) {
            // The page gets no answer; the refusal is only logged.
            Log.w(TAG, "Speech request refused: text length "
                    + (text == null ? "null" : text.length()) + ", language " + language + ", rate " + rate);
            return;
        }
        // The language stays set on the engine for later requests as well.
        int result = engine.setLanguage(Locale.forLanguageTag(language));
        if (result < TextToSpeech.LANG_AVAILABLE) {
            // No voice for the language: speak nothing rather than in the wrong voice.
            Log.w(TAG, "No voice for " + language + ", support " + result);
            return;
        }
        engine.setSpeechRate(rate);
        // QUEUE_FLUSH cuts off whatever is still being spoken. Every request uses the same
        // utterance id.
        engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID);
    }

    /** Text, language and rate that the engine may be given. */
    private static boolean speakable(String text, String language, float rate) {
        // Both rate bounds are included: 0.5 and 2 are accepted, while 0.49 and NaN are not. The
        // length limit comes from the engine itself.
        return text != null && !text.isEmpty()
                && text.length() <= TextToSpeech.getMaxSpeechInputLength()
                && language != null
                && rate >= HALF_SPEED_RATE && rate <= DOUBLE_SPEED_RATE;
    }
}

/*
 * Speaks text passed in a start intent aloud through the platform text-to-speech engine. Each
 * start that carries an intent creates a fresh engine and stores the intent's "speak" extra. When
 * the engine reports successful setup, onInit sets the default locale, raises the static flag and
 * speaks the stored text, dropping anything already queued. Destroying the service stops and shuts
 * down the current engine.
 */
package in.garvevel.speakingclockservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Locale;

public class TextToSpeechService extends Service implements TextToSpeech.OnInitListener , TextToSpeech.OnUtteranceCompletedListener {

    private TextToSpeech mTts;
    private String spokenText = "Developed by Sample Studio.";
    /**
     * Set to true only after a successful engine setup, and the shown code never sets it back to
     * false.
     */
    public static boolean isInitialized = false;

    @Override
    public void onCreate() {
        Log.d("my application","Service Created");
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            mTts.setLanguage(Locale.getDefault());
            isInitialized = true;
            mTts.speak(spokenText, TextToSpeech.QUEUE_FLUSH, null);
            Log.d("my application","Success");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("my application","Start Command");
        if (intent != null) {
            // onInit runs later, so it speaks the text assigned below. The engine of an
            // earlier start is shut down first.
            if (mTts != null) {
                mTts.shutdown();
            }
            mTts = new TextToSpeech(this, this);
            spokenText = intent.getExtras().getString("speak");
            Log.d("my application", spokenText);
        }
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent, which the check above skips.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mTts != null) {
            mTts.stop();
            mTts.shutdown();
        }
        super.onDestroy();
        Log.d("my application","Serrvice Destroy");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onUtteranceCompleted(String utteranceId) {
        mTts.stop();
        Log.d("my application","Utterance complete");
    }
}

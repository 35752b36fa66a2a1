package in.garvevel.speakingclockservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the screen as the launcher does, from the manifest's MAIN/LAUNCHER entry. */
    private MainActivity start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @Test
    public void startRestoresControlsFromPreferencesAndLoadsAd() {
        app.getSharedPreferences(MainActivity.myprefs, Context.MODE_PRIVATE).edit()
                .putBoolean("ServiceStarted", true).putInt("alarm_duration", 30).putBoolean("speakAMPM", true).commit();
        MainActivity activity = start();
        assertTrue(activity.toggleOnOff.isChecked());
        assertTrue(activity.radio30.isChecked());
        assertTrue(activity.toggleAMPM.isChecked());
        assertTrue(activity.radio15.isEnabled());
        assertTrue(activity.volumeBar.isEnabled());
        assertEquals("Ad", ((TextView) activity.findViewById(R.id.adView)).getText().toString());
    }

    @Test
    public void startWithNothingStoredIsOffWithControlsDisabled() {
        MainActivity activity = start();
        assertFalse(activity.toggleOnOff.isChecked());
        assertTrue(activity.radio15.isChecked());
        assertFalse(activity.radio60.isEnabled());
        assertFalse(activity.toggleAMPM.isEnabled());
    }

    @Test
    public void volumeBarSetsMusicVolume() {
        MainActivity activity = start();
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        activity.volumeBar.setProgress(3);
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aboutOpensDialog() {
        MainActivity activity = start();
        activity.btn_about.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}

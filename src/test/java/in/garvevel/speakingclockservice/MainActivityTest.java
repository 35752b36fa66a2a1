/*
 * Robolectric tests of the main screen. They cover restoring its controls from the shared
 * preferences, the volume bar and the about dialog. They also cover the Pro purchase path through
 * the billing stub, and the sleep-window controls that Pro enables. The stub keeps owned products
 * in a static set, so each test first clears it. The stub answers by posting to the main looper,
 * so tests idle that looper before checking a purchase. Preferences are written before start()
 * because the screen reads them when it is created.
 */
package in.garvevel.speakingclockservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import com.inappbilling.util.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(MainActivity.myprefs, Context.MODE_PRIVATE);

    @Before
    public void nothingPurchased() {
        // With no arguments this empties the static set, which would otherwise carry purchases
        // from one test into the next.
        IabHelper.setPurchasedForTest();
    }

    /** Starts the screen as the launcher does, from the manifest's MAIN/LAUNCHER entry. */
    private MainActivity start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest's launcher entry names MainActivity before setup() drives the
        // screen through creation to resume.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @Test
    public void startRestoresControlsFromPreferencesAndLoadsAd() {
        prefs.edit().putBoolean("ServiceStarted", true).putInt("alarm_duration", 30).putBoolean("speakAMPM", true).commit();
        MainActivity activity = start();
        assertTrue(activity.toggleOnOff.isChecked());
        assertTrue(activity.radio30.isChecked());
        assertTrue(activity.toggleAMPM.isChecked());
        assertTrue(activity.radio15.isEnabled());
        assertTrue(activity.volumeBar.isEnabled());
        // The stub AdView shows the text "Ad" only after loadAd, so this proves the ad was
        // requested.
        assertEquals("Ad", ((TextView) activity.findViewById(R.id.adView)).getText().toString());
    }

    @Test
    public void startWithNothingStoredIsOffWithControlsDisabled() {
        MainActivity activity = start();
        assertFalse(activity.toggleOnOff.isChecked());
        // With nothing stored, 15 minutes is the checked interval.
        assertTrue(activity.radio15.isChecked());
        assertFalse(activity.radio60.isEnabled());
        assertFalse(activity.toggleAMPM.isEnabled());
    }

    @Test
    public void volumeBarSetsMusicVolume() {
        MainActivity activity = start();
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Progress is taken as a STREAM_MUSIC volume index, so 3 gives volume 3.
        activity.volumeBar.setProgress(3);
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aboutOpensDialog() {
        MainActivity activity = start();
        activity.btn_about.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private void assertPro(MainActivity activity, boolean pro) {
        assertEquals(pro, activity.isPro());
        // Pro hides the ad area and the buy button, and shows apply.
        assertEquals(pro ? View.GONE : View.VISIBLE, activity.findViewById(R.id.forAd).getVisibility());
        assertEquals(pro ? View.VISIBLE : View.GONE, activity.findViewById(R.id.apply).getVisibility());
        assertEquals(pro ? View.GONE : View.VISIBLE, activity.buypro.getVisibility());
    }

    private String latestAlertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void buyProUnpaidShowsFailureAndStaysFree() {
        MainActivity activity = start();
        activity.buypro.performClick();
        // The stub posts the purchase reply, so nothing happens until the looper runs.
        ShadowLooper.idleMainLooper();
        // The failure dialog shows the result's text, which in the stub begins with "IabResult: ".
        assertTrue(latestAlertMessage().startsWith("IabResult: "));
        assertPro(activity, false);
    }

    @Test
    public void buyProRecordedPurchaseTurnsScreenPro() {
        MainActivity activity = start();
        // The stub's purchase flow succeeds only for a product recorded here, so this click
        // reaches the success path.
        IabHelper.setPurchasedForTest(MainActivity.product);
        activity.buypro.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Product Purchased", ShadowToast.getTextOfLatestToast());
        assertEquals("Thank you for purchasing our product", latestAlertMessage());
        assertPro(activity, true);
        assertTrue(activity.setSleepStart.isEnabled());
        // Going Pro also attaches the picker listeners.
        assertTrue(activity.setSleepEnd.hasOnClickListeners());
    }

    @Test
    public void proAtStartFromStoredFlagOrInventory() {
        // The stored isPro flag alone makes the screen Pro, and a second start then hides the ad
        // view too.
        prefs.edit().putBoolean("isPro", true).commit();
        assertPro(start(), true);
        assertEquals(View.GONE, start().findViewById(R.id.adView).getVisibility());

        prefs.edit().clear().commit();
        // With preferences cleared, Pro comes only from the inventory, which also shows a welcome
        // toast.
        IabHelper.setPurchasedForTest(MainActivity.product);
        MainActivity activity = start();
        assertEquals("Welcome to Speaking Clock Pro", ShadowToast.getTextOfLatestToast());
        assertPro(activity, true);
    }

    private void pick(View button, int hh, int mm) {
        button.performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the picker, then presses OK as a user would; the field then shows two-digit times
        // such as 07:05.
        dialog.updateTime(hh, mm);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void sleepWindowPickedAndApplied() {
        prefs.edit().putBoolean("isPro", true).commit();
        MainActivity activity = start();
        pick(activity.setSleepStart, 7, 5);
        pick(activity.setSleepEnd, 22, 30);
        assertEquals("07:05", activity.sleepStartTime.getText().toString());
        assertEquals("22:30", activity.sleepEndTime.getText().toString());
        activity.apply.performClick();
        assertEquals("Sleep time set successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("07:05", prefs.getString("sleepStart", null));
        assertEquals("22:30", prefs.getString("sleepEnd", null));
    }

    @Test
    public void applyRefusesEmptyOrMalformedField() {
        prefs.edit().putBoolean("isPro", true).commit();
        MainActivity activity = start();
        // Apply checks in this order: start empty, end empty, then the HH:mm shape. Each refusal
        // shows its own toast and stores nothing.
        activity.apply.performClick();
        assertEquals("Please select sleep start time", ShadowToast.getTextOfLatestToast());
        activity.sleepStartTime.setText("21:00");
        activity.apply.performClick();
        assertEquals("Please select sleep end time", ShadowToast.getTextOfLatestToast());
        activity.sleepEndTime.setText("6.30");
        activity.apply.performClick();
        assertEquals("Please enter sleep times as HH:mm", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("sleepStart"));
    }

    @Test
    public void resetRemovesWindow() {
        prefs.edit().putBoolean("isPro", true).putString("sleepStart", "21:00").putString("sleepEnd", "06:00").commit();
        MainActivity activity = start();
        assertEquals("21:00", activity.sleepStartTime.getText().toString());
        // Reset removes both keys and empties the shown fields.
        activity.reset.performClick();
        assertFalse(prefs.contains("sleepStart") || prefs.contains("sleepEnd"));
        assertEquals("", activity.sleepEndTime.getText().toString());
    }

    @Test
    public void destroyDisposesHelper() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        IabHelper helper = controller.get().mHelper;
        // Destroy disposes the helper and clears mHelper; the old helper then throws
        // IllegalStateException from the stub's disposal check.
        controller.destroy();
        assertNull(controller.get().mHelper);
        try {
            helper.queryInventoryAsync((result, inv) -> { });
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}

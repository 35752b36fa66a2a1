/*
 * Robolectric tests of the clock's alarm chain: switching on from the main screen, AlarmReceiver
 * deciding whether to speak and booking the next alarm, and TextToSpeechService driving the speech
 * engine. Tests set the local time by swapping the default time zone, and restoreZone puts it back
 * after each test. fireAt runs the receiver directly and returns the "speak" extra of the service
 * it started. Alarms are read from the shadow AlarmManager. The tests share the app's preferences
 * file with the code under test, so a test writes preferences before it fires.
 */
package in.garvevel.speakingclockservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ClockTest {

    /**
     * Static, so it captures the zone in force before any test swaps it.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(MainActivity.myprefs, Context.MODE_PRIVATE);
    /**
     * The shadow only records alarms; tests take them with getNext… or inspect them with peek…,
     * and fireAlarm delivers one by hand.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @After
    public void restoreZone() {
        TimeZone.setDefault(ZONE);
    }

    /** The receiver reads Calendar.getInstance(): a default zone with the right offset sets its local time. */
    private static void clockAt(int hh, int mm) {
        long day = 24 * 3600_000L;
        // Yields the offset within half a day either way that puts local now exactly at hh:mm:00;
        // adding day keeps the dividend positive, since Java's % keeps the dividend's sign.
        // Example: now 03:00 UTC, target 10:14: 26,040,000 + 86,400,000 + 43,200,000 =
        // 155,640,000; % day = 69,240,000; minus 43,200,000 = 26,040,000, i.e. +7h14m. The cast is
        // safe because the result is at most 12 hours.
        long offset = ((hh * 60 + mm) * 60_000L - System.currentTimeMillis() % day + day + day / 2) % day - day / 2;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "clock"));
    }

    /** Text the service was last started with, or null when it was not started. */
    private String spoken() {
        // Removes the start it returns, so earlier fires don't leak into the next call's answer.
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : started.getStringExtra("speak");
    }

    private String fireAt(int hh, int mm) {
        clockAt(hh, mm);
        // Called directly with an empty intent, so no alarm is needed; the outcome is seen only
        // through the started service and the booked alarm.
        new AlarmReceiver().onReceive(app, new Intent());
        return spoken();
    }

    /** Local time of the given instant as hhmmss, e.g. 101500. */
    private static int hhmmss(long millis) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(millis);
        // Example: 10:15:00 gives (10*100+15)*100+0 = 101500.
        return (at.get(Calendar.HOUR_OF_DAY) * 100 + at.get(Calendar.MINUTE)) * 100 + at.get(Calendar.SECOND);
    }

    private String runService(ServiceController<TextToSpeechService> controller, int status) {
        // Creates the service and delivers the intent with startId 1; the test then plays the
        // engine's part, so the spoken text depends on the status it passes.
        controller.create().startCommand(0, 1);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(status);
        return tts.getLastSpokenText();
    }

    private MainActivity switchOn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.toggleOnOff.performClick();
        return activity;
    }

    @Test
    public void switchOnSpeaksHelloAndAlarmSpeaksTimeAndBooksNext() {
        // At 10:14 the first alarm is due at once; firing it speaks the time and books the next
        // one for 10:15.
        clockAt(10, 14);
        MainActivity activity = switchOn();
        Intent hello = shadowOf(app).getNextStartedService();
        assertEquals("Hello", runService(Robolectric.buildService(TextToSpeechService.class, hello), TextToSpeech.SUCCESS));
        assertTrue(prefs.getBoolean("ServiceStarted", false));
        assertTrue(activity.radio60.isEnabled());
        assertTrue(activity.toggleAMPM.isEnabled());

        ScheduledAlarm now = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, now.type);
        assertTrue(now.triggerAtTime <= System.currentTimeMillis());
        alarms.fireAlarm(now);
        // fireAlarm only sends the broadcast, and idling the main looper runs the receiver.
        shadowOf(app.getMainLooper()).idle();
        assertEquals("Its 10  14  ", spoken());
        ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        // Only the first alarm wakes the device; the ones booked afterwards use plain RTC.
        assertEquals(AlarmManager.RTC, next.type);
        assertEquals(101500, hhmmss(next.triggerAtTime));
    }

    @Test
    public void switchOffCancelsAlarmAndStopsService() {
        MainActivity activity = switchOn();
        activity.toggleOnOff.performClick();
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(TextToSpeechService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs.getBoolean("ServiceStarted", true));
        assertFalse(activity.radio15.isEnabled());
        assertFalse(activity.volumeBar.isEnabled());
    }

    @Test
    public void serviceSpeaksOnlyOnceEngineReadyAndShutsItDown() {
        Intent intent = new Intent(app, TextToSpeechService.class).putExtra("speak", "Its 3  O'Clock");
        ServiceController<TextToSpeechService> controller = Robolectric.buildService(TextToSpeechService.class, intent);
        // An engine that fails to initialise speaks nothing, but a later successful init on the
        // same engine still speaks the text.
        assertNull(runService(controller, TextToSpeech.ERROR));
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Its 3  O'Clock", tts.getLastSpokenText());
        // A second start shuts down the first engine; destroy then shuts down whichever engine is
        // latest.
        controller.startCommand(0, 2);
        assertTrue(tts.isShutdown());
        tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        controller.destroy();
        assertTrue(tts.isShutdown());
    }

    @Test
    public void intervalAndAmPmAreStoredAndIntervalRebooksAlarm() {
        MainActivity activity = switchOn();
        // Takes the switch-on alarm, so the peek below can only see the one the radio click
        // booked.
        alarms.getNextScheduledAlarm();
        activity.radio30.performClick();
        assertEquals(30, prefs.getInt("alarm_duration", 0));
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.peekNextScheduledAlarm().type);
        activity.toggleAMPM.performClick();
        assertTrue(prefs.getBoolean("speakAMPM", false));
    }

    @Test
    public void defaultSleepWindowIsEightPmToEightAm() {
        // With nothing stored the window is 20:00 to 08:00; 19:59 is spoken in 12-hour form as 7.
        assertNull(fireAt(21, 0));
        assertNull(fireAt(7, 59));
        assertEquals("Its 8  30  ", fireAt(8, 30));
        assertEquals("Its 7  59  ", fireAt(19, 59));
    }

    @Test
    public void clearedSleepTimeMeansNoWindowAndChainGoesOn() {
        // An empty start disables the window, and ServiceStarted lets the receiver book the next
        // alarm, which at the default 15 minutes falls at 21:15.
        prefs.edit().putBoolean("ServiceStarted", true).putString("sleepStart", "").commit();
        assertEquals("Its 9  O'Clock", fireAt(21, 0));
        assertEquals(211500, hhmmss(alarms.getNextScheduledAlarm().triggerAtTime));
    }

    @Test
    public void windowOverMidnightHoldsBeforeNoon() {
        // A window from 22:00 to 06:00 silences 02:00 and 23:00 but not 07:00 or 21:45.
        prefs.edit().putString("sleepStart", "22:00").putString("sleepEnd", "06:00").commit();
        assertNull(fireAt(2, 0));
        assertNull(fireAt(23, 0));
        assertEquals("Its 7  O'Clock", fireAt(7, 0));
        assertEquals("Its 9  45  ", fireAt(21, 45));
    }

    @Test
    public void textHasMinutesOrOClockOrAmPm() {
        // Noon stays 12, minute 0 becomes O'Clock, and with AM/PM on a full hour reads "10  A.M."
        // with no O'Clock; the double spaces are part of the expected text.
        assertEquals("Its 12  O'Clock", fireAt(12, 0));
        assertEquals("Its 1  5  ", fireAt(13, 5));
        prefs.edit().putBoolean("speakAMPM", true).commit();
        assertEquals("Its 1  5  P.M.", fireAt(13, 5));
        assertEquals("Its 10  A.M.", fireAt(10, 0));
    }

    private int nextAlarmAfter(int duration, int hh, int mm) {
        // ServiceStarted must be true or no next alarm is booked, as the last test shows.
        prefs.edit().putBoolean("ServiceStarted", true).putInt("alarm_duration", duration).commit();
        fireAt(hh, mm);
        ScheduledAlarm next = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, next.type);
        return hhmmss(next.triggerAtTime);
    }

    @Test
    public void nextAlarmIsTheNextBoundaryOfTheInterval() {
        // The next alarm is always strictly later: at 10:30 on a 30-minute interval it goes to
        // 11:00, not 10:30, and at 10:47 on a 15-minute one it goes to 11:00.
        assertEquals(101500, nextAlarmAfter(15, 10, 14));
        assertEquals(110000, nextAlarmAfter(15, 10, 47));
        assertEquals(103000, nextAlarmAfter(30, 10, 14));
        assertEquals(110000, nextAlarmAfter(30, 10, 30));
        assertEquals(110000, nextAlarmAfter(60, 10, 0));
    }

    @Test
    public void noNextAlarmOnceServiceStartedIsFalse() {
        fireAt(10, 14);
        assertNull(alarms.peekNextScheduledAlarm());
    }
}

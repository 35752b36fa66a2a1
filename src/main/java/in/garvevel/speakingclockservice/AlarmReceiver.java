/*
 * Runs each time the scheduled alarm fires. It reads the sleep window, the AM/PM flag and the
 * interval from the preferences file that MainActivity writes, builds a phrase for the current
 * time, and sends it to TextToSpeechService unless the time falls inside the sleep window. While
 * the ServiceStarted flag is set, it then schedules the next alarm at the next 15-, 30- or
 * 60-minute boundary. That alarm uses the same PendingIntent identity MainActivity uses, so each
 * delivery arms the following one, and cancelling that intent ends the chain.
 */
package in.garvevel.speakingclockservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;

/**
 * Receives the alarm broadcast, sends the current time to the speech service
 * unless it falls in the sleep window, then sets the next alarm.
 */
public class AlarmReceiver extends BroadcastReceiver {

    public AlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("my application","alarm received");
        SharedPreferences preferences = context.getSharedPreferences(MainActivity.myprefs,Context.MODE_PRIVATE);
        // With no stored keys, the defaults give a 20:00 to 08:00 window, so hasSleepWindow is
        // false only when an empty string is stored for either key.
        String sts = preferences.getString("sleepStart","20:00");
        String ets = preferences.getString("sleepEnd","08:00");

        Log.d("my application","Sl "+sts+" Se "+ets);
        boolean speakAMPM = preferences.getBoolean("speakAMPM",false);
        boolean speak = true;
        boolean hasSleepWindow = false;
        Calendar sleepCalStart = Calendar.getInstance();
        Calendar sleepCalEnd = Calendar.getInstance();
        // Each stored value must hold a colon with digits on both sides, which MainActivity's
        // apply button checks before saving; otherwise substring or parseInt throws here. Both
        // calendars keep today's date at this point.
        if(sts.length() > 0 && ets.length() > 0){
            hasSleepWindow = true;
            int hh1 = Integer.parseInt(sts.substring(0,sts.indexOf(":")));
            int mm1 = Integer.parseInt(sts.substring(sts.indexOf(":")+1));
            sleepCalStart.set(Calendar.HOUR_OF_DAY,hh1);
            sleepCalStart.set(Calendar.MINUTE,mm1);
            sleepCalStart.set(Calendar.SECOND,0);
            int hh2 = Integer.parseInt(ets.substring(0,ets.indexOf(":")));
            int mm2 = Integer.parseInt(ets.substring(ets.indexOf(":")+1));
            sleepCalEnd.set(Calendar.HOUR_OF_DAY,hh2);
            sleepCalEnd.set(Calendar.MINUTE,mm2);
            sleepCalEnd.set(Calendar.SECOND,0);
        }

        // For 22:00 to 06:00, start is today 22:00 and end becomes tomorrow 06:00, so a time of
        // 23:00 is caught by the first check below.
        if(sleepCalStart.getTimeInMillis() > sleepCalEnd.getTimeInMillis()){
            //If start time is greater than end time increase the end time by 1 day.
            sleepCalEnd.add(Calendar.DATE,1);
            Log.d("my application","greater");
        }

        Calendar cal = Calendar.getInstance();
        // HOUR runs from 0 to 11, so midnight and noon read 0 and are spoken as 12; at 00:05 the
        // phrase becomes "Its 12  5  ".
        int hh = cal.get(Calendar.HOUR);
        if(hh == 0)
            hh=12;
        int mm = cal.get(Calendar.MINUTE);
        int ampm = cal.get(Calendar.AM_PM);

        String toSpeak = "Its ";
        toSpeak += hh+"  ";
        // Minute zero is not spoken as a number; the suffix covers it. At 13:00 the phrase is "Its
        // 1  O'Clock", or "Its 1  P.M." when speakAMPM is set, because AM_PM is 0 for the morning.
        if(mm>0)
            toSpeak += mm+"  ";

        if(speakAMPM) {
            if (ampm == 0) {
                toSpeak += "A.M.";
            } else {
                toSpeak += "P.M.";
            }
        } else if (mm==0){
            toSpeak += "O'Clock";
        }

        long when = cal.getTimeInMillis();

        // The current instant is tested inclusively against both bounds in milliseconds. The else
        // branch retries with shifted dates for windows that cross midnight.
        if(hasSleepWindow && when >= sleepCalStart.getTimeInMillis() && when <= sleepCalEnd.getTimeInMillis()){
            speak = false;
            Log.d("my application","No SPeak");
        } else {

            // Before noon, a window that starts at or after 12 and ends before 12 began yesterday.
            // For 22:00 to 06:00 at 02:00, the start moves back to yesterday 22:00 and the checked
            // time forward to tomorrow 02:00, which then falls inside. With no window there is
            // nothing to shift.
            int hh1 = hasSleepWindow ? Integer.parseInt(sts.substring(0,sts.indexOf(":"))) : 0;
            int hh2 = hasSleepWindow ? Integer.parseInt(ets.substring(0,ets.indexOf(":"))) : 0;
            // The 24-hour hour is used so the before-noon test is right in both halves of the day.
            int hh3 = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            if(hh3 < 12){
                if(hh1>=12 && hh2<12) {
                    sleepCalStart.add(Calendar.DATE, -1);
                    cal.add(Calendar.DATE, 1);
                    when = cal.getTimeInMillis();
                }
            }

            // This re-tests with the shifted dates; when no shift was applied, it repeats the
            // first test with the same values.
            if(hasSleepWindow && when >= sleepCalStart.getTimeInMillis() && when <= sleepCalEnd.getTimeInMillis()){
                speak = false;
                Log.d("my application","No SPeak");
            }
        }

        Log.d("my application","start : "+sleepCalStart.get(Calendar.DAY_OF_MONTH)+"-"+sleepCalStart.get(Calendar.HOUR_OF_DAY)+":"+sleepCalStart.get(Calendar.MINUTE)+
                "----end : "+sleepCalEnd.get(Calendar.DAY_OF_MONTH)+"-"+sleepCalEnd.get(Calendar.HOUR_OF_DAY)+":"+sleepCalEnd.get(Calendar.MINUTE)+
                "----whn : "+cal.get(Calendar.DAY_OF_MONTH)+"-"+cal.get(Calendar.HOUR_OF_DAY)+":"+cal.get(Calendar.MINUTE));

        Log.d("my application","Sleep Times : "+hasSleepWindow+"----"+when+" : "+sleepCalStart.getTimeInMillis()+" : "+sleepCalEnd.getTimeInMillis()+"--"+(when >= sleepCalStart.getTimeInMillis())+"-"+(when <= sleepCalEnd.getTimeInMillis()));
        if(speak) {
            Log.d("my application", "SPeak");
            // The phrase travels to TextToSpeechService as the "speak" extra, the same key
            // MainActivity uses for its Hello greeting.
            Intent serviceIntent = new Intent(context.getApplicationContext(), TextToSpeechService.class);
            serviceIntent.putExtra("speak", toSpeak);
            context.getApplicationContext().startService(serviceIntent);
        }

        // Any stored interval other than 15 or 30 falls through to the hourly schedule, the same
        // fallback MainActivity uses when checking its radio buttons.
        int duration = preferences.getInt("alarm_duration",15);

        boolean isServiceStarted = preferences.getBoolean("ServiceStarted", false);
        // Rescheduling depends on ServiceStarted. Once the switch in MainActivity clears it, an
        // alarm that still arrives speaks once and arms nothing more.
        if (isServiceStarted) {

            if(duration == 15)
                cal = getNextAlarmTimeFor15Min();
            else if(duration==30)
                cal = getNextAlarmTimeFor30Min();
            else
                cal = getNextAlarmTimeFor60Min();

            when = cal.getTimeInMillis();
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(context.getApplicationContext(), AlarmReceiver.class);
            // Request code 0 and an intent aimed at this receiver match the PendingIntent built in
            // MainActivity's setAlarm and clearAlarm, so a single cancel there removes whichever
            // alarm is pending.
            PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), 0, i, 0);
            // RTC does not wake the device; the alarm is delivered when the device next wakes. The
            // first alarm, from MainActivity, uses RTC_WAKEUP instead.
            alarmManager.set(AlarmManager.RTC, when, pi);
        }
    }

    /**
     * Rounds up to the next quarter hour, always strictly later: 10:14 gives 10:15, 10:15 gives
     * 10:30, and 10:47 adds an hour and gives 11:00. Adding the hour rather than setting it lets
     * Calendar roll over the date at 23:50.
     */
    private Calendar getNextAlarmTimeFor15Min() {

        Calendar cal = Calendar.getInstance();
        int mm = cal.get(Calendar.MINUTE);
        if(mm>=45) {
            cal.add(Calendar.HOUR, 1); // hour plus 1
            mm = 0;  // minute 0
        } else if(mm>=30)
            mm=45;
        else if(mm>=15)
            mm=30;
        else if(mm>=0)
            mm=15;

        cal.set(Calendar.MINUTE,mm);
        cal.set(Calendar.SECOND,0);
        return cal;
    }

    /**
     * Rounds up to the next half hour: 10:05 gives 10:30, while 10:30 or later adds an hour and
     * gives 11:00.
     */
    private Calendar getNextAlarmTimeFor30Min() {

        Calendar cal = Calendar.getInstance();
        int mm = cal.get(Calendar.MINUTE);
        if(mm>=30) {
            cal.add(Calendar.HOUR, 1); // hour plus 1
            mm = 0;  // minute 0
        } else if(mm>=0)
            mm=30;

        cal.set(Calendar.MINUTE,mm);
        cal.set(Calendar.SECOND,0);
        return cal;
    }

    /**
     * Top of the next hour: 10:00 gives 11:00, and 23:20 rolls into 00:00 of the next day.
     */
    private Calendar getNextAlarmTimeFor60Min() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR, 1); // hour plus 1

        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);
        return cal;
    }

    /**
     * One minute from now, with the seconds kept and no alignment to a boundary.
     */
    private Calendar getNextAlarmTimeFor1Min() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE,1);
        return cal;
    }

}

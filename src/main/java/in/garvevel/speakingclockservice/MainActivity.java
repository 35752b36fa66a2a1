/*
 * Drives the settings screen of a speaking clock and stores every setting in the MyPrefs
 * preferences file that AlarmReceiver reads on each alarm. The on switch greets through
 * TextToSpeechService, fires an immediate alarm and sets ServiceStarted, after which AlarmReceiver
 * keeps rescheduling itself; the off switch cancels that alarm and clears the flag. Changing the
 * interval stores it and restarts the chain at once. In-app billing through IabHelper grants pro
 * status from an owned item or a completed purchase, and the stored isPro flag then reveals the
 * sleep-window controls and hides the ads. onCreate finds views and starts billing, and onResume
 * reloads every stored setting into the controls.
 */
package in.garvevel.speakingclockservice;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.inappbilling.util.IabHelper;
import com.inappbilling.util.IabResult;
import com.inappbilling.util.Inventory;
import com.inappbilling.util.Purchase;

import java.util.Calendar;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Both are reassigned in onResume and onClick before use.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    Switch toggleOnOff;
    RadioGroup radioGroup;
    RadioButton radio15,radio30,radio60;
    SeekBar volumeBar;
    Button btn_about;
    Button setSleepStart,setSleepEnd;
    /**
     * These are looked up only in setupAsPro, so they stay null until pro mode is set up.
     * enableAll and disableAll touch them only when isPro is true.
     */
    Button apply,reset;
    Switch toggleAMPM;
    EditText sleepStartTime,sleepEndTime;
    Button buypro;

    /**
     * Name of the preferences file shared with AlarmReceiver. setPro and isPro spell out the same
     * name literally.
     */
    public static final String myprefs = "MyPrefs";
    /**
     * SKU used to launch the purchase and to recognise a finished one. The inventory check in
     * onCreate uses the same string literally.
     */
    public static final String product = "getpro";
    public static final String TAG = "Speaking Clock";

    /**
     * Created in onCreate and set to null in onDestroy. The purchase listener and onActivityResult
     * check for null before using it.
     */
    IabHelper mHelper;

    // Listener for the inventory query; only reads the product price
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener
            = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            if (!result.isFailure()) {
                inventory.getSkuDetails(product).getPrice();
            }
        }
    };


    /**
     * Formats the picked time as zero-padded 24-hour HH:mm, since the picker passes the hour as 0
     * to 23; for example, 7 and 5 give 07:05. AlarmReceiver later splits this text at the colon.
     */
    TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hh, int mm) {
            String time="";
            if(hh<10)
                time += "0"+hh;
            else
                time += hh;
            time += ":";
            if(mm<10)
                time += "0"+mm;
            else
                time += mm;

            sleepStartTime.setText(time);
        }
    };

    /**
     * Same formatting as timeSetListener, but it writes into the end-time field.
     */
    TimePickerDialog.OnTimeSetListener timeSetListenerEnd = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hh, int mm) {
            String time="";
            if(hh<10)
                time += "0"+hh;
            else
                time += hh;
            time += ":";
            if(mm<10)
                time += "0"+mm;
            else
                time += mm;

            sleepEndTime.setText(time);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toggleOnOff = (Switch) findViewById(R.id.toggle_startSpeaking);
        toggleAMPM = (Switch) findViewById(R.id.toggle_ampm);
        radioGroup = (RadioGroup) findViewById(R.id.radio_group);
        radio15 = (RadioButton) findViewById(R.id.radio15);
        radio30 = (RadioButton) findViewById(R.id.radio30);
        radio60 = (RadioButton) findViewById(R.id.radio60);
        volumeBar = (SeekBar) findViewById(R.id.volume_bar);

        // Only the switches and radio buttons get the click listener here; the sleep-time buttons
        // are wired in setupAsPro.
        toggleOnOff.setOnClickListener(this);
        toggleAMPM.setOnClickListener(this);
        radio15.setOnClickListener(this);
        radio30.setOnClickListener(this);
        radio60.setOnClickListener(this);

        final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // The maximum is set before the progress so the current volume lies within range. The
        // listener is attached afterwards, so this initial setProgress does not write the volume
        // back.
        volumeBar.setMax(max);
        volumeBar.setProgress(volume);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Each drag step sets the media stream volume directly; flag 0 shows no system
                // volume panel.
                am.setStreamVolume(AudioManager.STREAM_MUSIC, i,0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sleepStartTime = (EditText) findViewById(R.id.sleep_start_time);
        sleepEndTime = (EditText) findViewById(R.id.sleep_end_time);
        setSleepStart = (Button)findViewById(R.id.btn_start_time);
        setSleepEnd = (Button)findViewById(R.id.btn_end_time);

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        mHelper = new IabHelper(this,base64EncodedPublicKey);
        try {
            // Setup completes asynchronously. Its callback logs a failed result and then, for
            // users not yet marked pro, queries the owned items.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        Log.d(TAG, "Problem setting up In-app Billing: " + result);
                    }
                    Log.d(TAG,"Setup In-app Billing: "+result);

                    if(!isPro()) {
                        mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                            @Override
                            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                if (!result.isFailure()) {
                                    // An owned getpro item stores isPro and unlocks the pro
                                    // controls without a new purchase flow.
                                    boolean isPremium = inv.hasPurchase("getpro");
                                    if (isPremium) {
                                        Toast.makeText(MainActivity.this, "Welcome to Speaking Clock Pro", Toast.LENGTH_SHORT).show();
                                        setPro();
                                        setupAsPro();
                                    }
                                }
                            }
                        });
                    }
                }
            });
        } catch (Exception e){
            // Any exception from setup is shown and logged. The screen still loads, and the stored
            // isPro flag alone then decides pro mode.
            Toast.makeText(MainActivity.this, "Exception "+e.getMessage(), Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Problem setting up In-app Billing: " + e.getMessage(),e);
        }

        buypro = (Button)findViewById(R.id.buypro);

        buypro.setOnClickListener(this);


        // A stored pro flag unlocks the controls right away instead of waiting for the billing
        // query.
        if(isPro()){
            setupAsPro();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Every control is refreshed from storage on each resume, so values written while the
        // screen was away show up.
        preferences = getSharedPreferences(MainActivity.myprefs, MODE_PRIVATE);
        boolean isServiceStarted = preferences.getBoolean("ServiceStarted",false);
        toggleOnOff.setChecked(isServiceStarted);
        if(isServiceStarted){
            enableAll();
        } else {
            disableAll();
        }
        int duration = preferences.getInt("alarm_duration",15);
        // Any stored value other than 15 or 30 checks the hourly button, the same fallback
        // AlarmReceiver applies.
        if(duration==15)
            radio15.setChecked(true);
        else if(duration==30)
            radio30.setChecked(true);
        else
            radio60.setChecked(true);

        boolean speakAMPM = preferences.getBoolean("speakAMPM",false);
        if(speakAMPM)
            toggleAMPM.setChecked(true);
        else
            toggleAMPM.setChecked(false);

        // The about button is looked up and wired here rather than in onCreate, and its spin
        // animation restarts on every resume.
        btn_about = (Button) findViewById(R.id.btn_about);
        AnimatorSet animSet = (AnimatorSet) AnimatorInflater.loadAnimator(MainActivity.this,R.animator.spin);
        animSet.setTarget(btn_about);
        animSet.start();

        btn_about.setOnClickListener(this);

        // Empty defaults leave the fields blank when nothing is stored, whereas AlarmReceiver
        // falls back to 20:00 and 08:00 for the same missing keys.
        String sleepStart = preferences.getString("sleepStart","");
        String sleepEnd = preferences.getString("sleepEnd","");

        sleepStartTime.setText(sleepStart);
        sleepEndTime.setText(sleepEnd);

        AdView adView = (AdView)this.findViewById(R.id.adView);
        LinearLayout forAd = (LinearLayout) findViewById(R.id.forAd);
        // Free users get a new ad request on every resume; pro users have both the ad view and its
        // container hidden.
        if(!isPro()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
            forAd.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // dispose of the in-app billing helper
        try {
            // Setting the helper to null after dispose makes a purchase callback that arrives
            // later return early.
            if (mHelper != null) {
                mHelper.dispose();
            }
            mHelper = null;
        } catch (Exception e){
            Log.e(TAG,e.getMessage(),e);
        }
    }

    @Override
    public void onClick(View view) {

        if(view == toggleOnOff){
            // isChecked already holds the new state when the click arrives.
            if(toggleOnOff.isChecked()){
                //start speaking clock
                Intent serviceIntent = new Intent(this,TextToSpeechService.class);
                // Turning on greets with Hello and fires the first alarm immediately through
                // setAlarm. It then stores ServiceStarted, the flag AlarmReceiver checks before
                // arming the next alarm.
                serviceIntent.putExtra("speak","Hello");
                startService(serviceIntent);
                setAlarm();
                preferences = getSharedPreferences(MainActivity.myprefs, MODE_PRIVATE);
                editor = preferences.edit();
                editor.putBoolean("ServiceStarted",true);
                editor.commit();
                enableAll();

            } else {
                //stop speaking clock
                clearAlarm();
                // clearAlarm above removes the pending alarm, and clearing ServiceStarted below
                // stops AlarmReceiver from arming another. The service is stopped as well.
                Intent serviceIntent = new Intent(this,TextToSpeechService.class);
                stopService(serviceIntent);
                preferences = getSharedPreferences(MainActivity.myprefs, MODE_PRIVATE);
                editor = preferences.edit();
                editor.putBoolean("ServiceStarted",false);
                editor.commit();
                disableAll();
            }
        }
        else if(view == radio15){
            // The interval is stored before the alarm is restarted, so the immediate alarm from
            // setAlarm already uses it when AlarmReceiver computes the next time. Changing the
            // interval therefore also speaks the current time at once.
            preferences = getSharedPreferences(MainActivity.myprefs, MODE_PRIVATE);
            editor = preferences.edit();
            editor.putInt("alarm_duration",15);
            editor.commit();
            clearAlarm();
            setAlarm();
        }else if(view == radio30){
            // Same sequence as the 15-minute button, storing 30.
            preferences = getSharedPreferences(MainActivity.myprefs, MODE_PRIVATE);
            editor = preferences.edit();
            editor.putInt("alarm_duration",30);
            editor.commit();
            clearAlarm();
            setAlarm();
        }else if(view == radio60){
            // Same sequence as the 15-minute button, storing 60.
            preferences = getSharedPreferences(MainActivity.myprefs, MODE_PRIVATE);
            editor = preferences.edit();
            editor.putInt("alarm_duration",60);
            editor.commit();
            clearAlarm();
            setAlarm();
        }else if(view == btn_about){

            //open about dialog box
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent; the dialog supplies the container.
            View v = inflater.inflate(R.layout.about,null,false);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(v).show();
        } else if(view == setSleepStart){
            Calendar cal = Calendar.getInstance();
            // The picker opens at the current time in 12-hour display mode, and the chosen value
            // reaches timeSetListener with a 24-hour hour.
            TimePickerDialog dialog = new TimePickerDialog(this,timeSetListener,cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),false);
            dialog.show();
        } else if(view == setSleepEnd){
            Calendar cal = Calendar.getInstance();
            // Same as the start picker, but the result goes to timeSetListenerEnd.
            TimePickerDialog dialog = new TimePickerDialog(this,timeSetListenerEnd,cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),false);
            dialog.show();
        } else if(view == apply){
            String time1 = sleepStartTime.getText().toString();
            String time2 = sleepEndTime.getText().toString();
            // Empty fields are rejected first, so the format check below only sees non-empty text.
            if(time1.length() < 1){
                Toast.makeText(MainActivity.this,"Please select sleep start time",Toast.LENGTH_SHORT).show();
            } else if(time2.length() < 1){
                Toast.makeText(MainActivity.this,"Please select sleep end time",Toast.LENGTH_SHORT).show();
            } else {

                // parsed only to check the HH:mm format
                try {
                    // A missing colon makes indexOf return -1 and substring throw, so 0705 is
                    // rejected while 7:5 passes.
                    Integer.parseInt(time1.substring(0,time1.indexOf(":")));
                    Integer.parseInt(time1.substring(time1.indexOf(":")+1));
                    Integer.parseInt(time2.substring(0,time2.indexOf(":")));
                    Integer.parseInt(time2.substring(time2.indexOf(":")+1));
                } catch (Exception e){
                    Toast.makeText(MainActivity.this,"Please enter sleep times as HH:mm",Toast.LENGTH_SHORT).show();
                    return;
                }

                // Reached only if all four parses succeed. A malformed value shows the error above
                // and returns before this commit, so nothing is stored.
                SharedPreferences.Editor editor = getSharedPreferences(MainActivity.myprefs,MODE_PRIVATE).edit();
                editor.putString("sleepStart",time1);
                editor.putString("sleepEnd",time2);
                editor.commit();

                Toast.makeText(MainActivity.this,"Sleep time set successfully",Toast.LENGTH_LONG).show();
            }

        } else if(view == reset){
            // The keys are removed rather than set to empty strings, so AlarmReceiver sees them as
            // missing and uses its own defaults.
            SharedPreferences.Editor editor = getSharedPreferences(MainActivity.myprefs,MODE_PRIVATE).edit();
            editor.remove("sleepStart");
            editor.remove("sleepEnd");
            editor.commit();
            sleepStartTime.setText("");
            sleepEndTime.setText("");

        } else if(view == toggleAMPM){
            // The new state is saved with apply, and AlarmReceiver reads it on its next alarm;
            // nothing is rescheduled.
            boolean speakAMPM = toggleAMPM.isChecked();
            SharedPreferences.Editor editor = getSharedPreferences(MainActivity.myprefs,MODE_PRIVATE).edit();
            editor.putBoolean("speakAMPM",speakAMPM);
            editor.apply();
        } else if(view==buypro){

            try {
                // Starts the purchase flow for the product SKU with request code 10001 and an
                // empty payload; mPurchaseFinishedListener receives the outcome.
                mHelper.launchPurchaseFlow(MainActivity.this, product, 10001, mPurchaseFinishedListener, "");
            } catch (Exception e){
                Toast.makeText(MainActivity.this,"An error occurred please try again.",Toast.LENGTH_SHORT).show();
                Log.e(TAG,e.getMessage(),e);
            }

        }
    }
    /**
     * Handles the end of a purchase flow. A failure shows the result text in a dialog. A success
     * for the product SKU unlocks the pro controls and stores isPro, and any other SKU is ignored.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Returns early once onDestroy has disposed of the helper and set it to null.
            if (mHelper == null) return;
            if (result.isFailure()) {
               alert(""+result);
            } else if (purchase.getSku().equals(product)) {
                Toast.makeText(MainActivity.this,"Product Purchased",Toast.LENGTH_SHORT).show();
                alert("Thank you for purchasing our product");
                setupAsPro();
                setPro();
            }

        }
    };


    /**
     * Shows the message in a dialog whose single OK button only dismisses it.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }

    /**
     * The helper gets the first look at each result; only the results it does not handle reach the
     * default implementation.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Pass on the activity result to the helper for handling
        if (mHelper != null) {
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
            else {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            }
        }
    }

    /**
     * Greys out the settings while the clock is off. The sleep-time controls are included only in
     * pro mode, where setupAsPro has already looked up apply and reset.
     */
    private void disableAll() {
        radio15.setEnabled(false);
        radio30.setEnabled(false);
        radio60.setEnabled(false);
        volumeBar.setEnabled(false);
        toggleAMPM.setEnabled(false);
        if(isPro()) {
            setSleepStart.setEnabled(false);
            setSleepEnd.setEnabled(false);
            apply.setEnabled(false);
            reset.setEnabled(false);
        }
    }

    /**
     * Mirror of disableAll, used while the clock is on.
     */
    private void enableAll(){
        radio15.setEnabled(true);
        radio30.setEnabled(true);
        radio60.setEnabled(true);
        volumeBar.setEnabled(true);
        toggleAMPM.setEnabled(true);
        if(isPro()) {
            setSleepStart.setEnabled(true);
            setSleepEnd.setEnabled(true);
            apply.setEnabled(true);
            reset.setEnabled(true);
        }
    }

    /**
     * Schedules a wake-up alarm for the current instant, so AlarmReceiver runs almost at once,
     * speaks the time and arms the next alarm. Request code 0 and the same intent target make this
     * PendingIntent match those in clearAlarm and AlarmReceiver, so setting it again replaces any
     * pending alarm.
     */
    private void setAlarm(){
        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        Intent i = new Intent(this,AlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(this,0,i,0);
        Calendar cal = Calendar.getInstance();
        long when = cal.getTimeInMillis();
        alarmManager.set(AlarmManager.RTC_WAKEUP,when,pi);
    }

    /**
     * Builds an identical PendingIntent, so cancel matches the alarm set either here by setAlarm
     * or by AlarmReceiver.
     */
    private void clearAlarm(){
        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        Intent i = new Intent(this,AlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(this,0,i,0);
        alarmManager.cancel(pi);
    }

    /**
     * Stores pro status in the shared preferences file, so later launches unlock the pro controls
     * even before billing answers.
     */
    public void setPro(){
        SharedPreferences prefs = getSharedPreferences("MyPrefs",MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isPro",true);
        editor.commit();
    }

    /**
     * Reads the flag on each call rather than caching it, so it reflects setPro immediately.
     */
    public boolean isPro(){
        return getSharedPreferences("MyPrefs",MODE_PRIVATE).getBoolean("isPro",false);
    }

    /**
     * Unlocks the pro features on screen: it hides the buy button and the ad container, enables
     * and wires the sleep-time buttons, and looks up, shows and wires apply and reset. It is
     * called from onCreate for a stored pro flag, after a successful inventory check and after a
     * purchase; repeated calls set the same state.
     */
    public void setupAsPro(){
        buypro.setVisibility(View.GONE);
        setSleepStart.setEnabled(true);
        setSleepEnd.setEnabled(true);
        setSleepStart.setOnClickListener(MainActivity.this);
        setSleepEnd.setOnClickListener(MainActivity.this);
        apply = (Button)findViewById(R.id.apply);
        reset = (Button)findViewById(R.id.reset);
        apply.setVisibility(View.VISIBLE);
        reset.setVisibility(View.VISIBLE);
        apply.setOnClickListener(MainActivity.this);
        reset.setOnClickListener(MainActivity.this);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.forAd);
        linearLayout.setVisibility(View.GONE);

    }
}

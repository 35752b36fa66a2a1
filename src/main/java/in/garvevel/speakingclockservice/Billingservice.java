/*
 * Service whose onBind returns null, so binding yields no interface; it has no other behavior.
 */
package in.garvevel.speakingclockservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class Billingservice extends Service {
    public Billingservice() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}

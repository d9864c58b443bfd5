package ma.achamel.adan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ma.achamel.adkar.DhikrReminder;

/**
 * Réarme les alarmes d'adhan ET les rappels de dhikr au démarrage de
 * l'appareil : AlarmManager perd tout au reboot.
 */
public class BootReceiver extends BroadcastReceiver {
    /**
     * Every broadcast this receiver gets reschedules both the adhan alarms and the dhikr
     * reminders. The intent action is not checked.
     */
    @Override public void onReceive(Context context, Intent intent) {
        AdhanScheduler.schedule(context);
        DhikrReminder.schedule(context);
    }
}

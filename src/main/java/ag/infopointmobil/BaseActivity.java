/*
 * Supplies every screen with the session preferences, the stored settings and a connection
 * checker, all created in onCreate, and on every resume sends a user whose session lacks the
 * logged_in flag to the login screen. Screens shown before login override onResume and call
 * callSuperOnResume to skip that check. scheduleNotificationAlarm turns the stored interval
 * setting into a repeating wake-up alarm that broadcasts to NotificationReceiver.
 */
package ag.infopointmobil;

import ag.infopointmobil.authentication.LoginActivity;
import ag.infopointmobil.network.ConnectionChecker;
import ag.infopointmobil.storage.MapStorage;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateUtils;

/**
 * Basis aller Fenster: stellt Sitzung, Einstellungen und Verbindungspruefung bereit und schickt
 * nicht angemeldete Benutzer zur Loginseite.
 */
public class BaseActivity extends Activity {
    /**
     * Holds the login flag and the logged-in class; StartActivity clears it on each start, so its
     * values last for one session.
     */
    protected SharedPreferences sessionPreferences = null;
    protected MapStorage preferences = null;
    protected ConnectionChecker networkStatus = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionPreferences = getSharedPreferences("Session", Context.MODE_PRIVATE);
        preferences = new MapStorage(getApplicationContext());
        networkStatus = new ConnectionChecker(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag defaults to false, so a fresh or cleared session always leads to login; finish
        // removes this screen so back does not return to it.
        if (!sessionPreferences.getBoolean("logged_in", false)) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    /**
     * Ruft nur onResume von Activity auf, ohne Login-Pruefung (fuer Fenster vor dem Login).
     */
    protected void callSuperOnResume() {
        super.onResume();
    }

    /**
     * Stellt den Wecker fuer die Hintergrundpruefung auf das gespeicherte Intervall
     * ("5 Minuten" ... "12 Stunden") oder loescht ihn bei "Nie".
     */
    protected void scheduleNotificationAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
                new Intent(getApplicationContext(), NotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancelling first makes a changed interval replace the old alarm instead of adding a
        // second; the same target and request code 0 yield a matching PendingIntent each time.
        alarmManager.cancel(pendingIntent);

        String interval = preferences.getValue("notificationInterval");
        if (interval == null || interval.equals("Nie")) {
            return;
        }
        String[] parts = interval.split(" ");
        // The number before the space is multiplied by an hour for "Stunden" and by a minute
        // otherwise: "3 Stunden" gives 3 × 3 600 000 = 10 800 000 ms, "5 Minuten" gives 300 000
        // ms.
        long millis = Long.parseLong(parts[0]) * (parts[1].equals("Stunden") ? AlarmManager.INTERVAL_HOUR : DateUtils.MINUTE_IN_MILLIS);
        // The first run comes one interval from now on the elapsed clock, which keeps counting
        // during sleep, and the alarm wakes the device.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + millis, millis, pendingIntent);
    }
}

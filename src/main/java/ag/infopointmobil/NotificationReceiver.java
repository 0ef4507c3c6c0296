/*
 * Runs the background check each time the alarm broadcast arrives. It prunes expired entries from
 * the notification store, then, if the network is up, asks the plan service for class changes (any
 * session class other than teacher) or shortname appearances (teacher), each only when its setting
 * is "true". The store remembers what was already shown, so each finding is posted once, and
 * tapping it opens the plan view for its date and class. A missing network, or any
 * NoConnectionException from the try block, posts one no-connection notice, held back by a store
 * lock that a later successful check removes.
 */
package ag.infopointmobil;

import ag.infopointmobil.errors.NoConnectionException;
import ag.infopointmobil.network.ConnectionChecker;
import ag.infopointmobil.plans.PlanService;
import ag.infopointmobil.plans.PlanViewActivity;
import ag.infopointmobil.storage.MapStorage;
import ag.infopointmobil.storage.NotificationStore;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hintergrundpruefung, vom Wecker aus BaseActivity.scheduleNotificationAlarm() gestartet:
 * meldet neue Vertretungsplanaenderungen (Schueler), Kuerzelfunde (Lehrer) und eine fehlende
 * Verbindung.
 */
public class NotificationReceiver extends BroadcastReceiver {
    /**
     * Fixed id, so a new no-connection notice replaces an earlier one instead of stacking.
     */
    private static final int NO_CONNECTION_ID = 1;

    /**
     * Set at the start of onReceive and used by planIntent and post, so those helpers only work
     * during a receive.
     */
    private Context context = null;
    private NotificationStore store = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        store = new NotificationStore(context);
        MapStorage settings = new MapStorage(context);
        SharedPreferences session = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
        // Empty when nothing is stored; that is not "teacher", so such a session takes the
        // class-change branch.
        String loggedInClass = session.getString("loggedInClass", "");
        PlanService planService = new PlanService(context);

        // Pruning comes before the network test, so old entries go even when the check fails.
        store.removeExpired();

        try {
            if (!new ConnectionChecker(context).isNetworkAvailable()) {
                throw new NoConnectionException();
            }
            if (!loggedInClass.equals("teacher")) {
                if ("true".equals(settings.getValue("notificationOnClasschange"))) {
                    notifyClasschanged(planService.getClasschanged(), loggedInClass, planService);
                    // Reached only when the request returned without throwing, so the next lost
                    // connection is reported again.
                    store.removeNoConnectionLock();
                }
            } else if ("true".equals(settings.getValue("notificationOnShortname"))) {
                notifyShortnameAppearance(planService.getShortnameAppearance());
                store.removeNoConnectionLock();
            }
        } catch (NoConnectionException e) {
            // With the lock set by the first failure, later failures stay silent until a success
            // removes it.
            if ("true".equals(settings.getValue("notificationOnNoConnection")) && !store.hasNoConnectionLock()) {
                store.addNoConnectionLock();
                post(NO_CONNECTION_ID, "Keine Verbindung", "Das Infoportal ist nicht erreichbar!", null);
            }
        }
    }

    private void notifyClasschanged(List<Map<String, Object>> changes, String className, PlanService planService) {
        if (changes == null) {
            return;
        }
        String dates = "";
        for (Map<String, Object> change : changes) {
            // Rows carrying a session_expired key hold no change and are skipped.
            if (change.containsKey("session_expired")) {
                continue;
            }
            // Date, hour and hour text identify a change; the map's hashCode also serves as
            // notification id and request code, giving each change its own tap target.
            HashMap<String, String> entry = new HashMap<String, String>();
            entry.put("date", (String) change.get("date"));
            entry.put("hour", ((Long) change.get("hour")).toString());
            entry.put("hour_text", (String) change.get("hour_text"));
            if (store.containsNotification(entry)) {
                continue;
            }
            store.addNotification(entry);
            post(entry.hashCode(), "Vertretungsplanänderung " + entry.get("date"), entry.get("hour_text"),
                    planIntent(entry.get("date"), className));
            // Collects each distinct date once into a comma list: two changes on day A and one on
            // day B give "A,B".
            if (!dates.contains(entry.get("date"))) {
                dates += (dates.length() > 0 ? "," : "") + entry.get("date");
            }
        }
        if (dates.length() > 0) {
            // The service is told the notified dates only when at least one new notice was posted.
            planService.markClasschangedNotificationDisplayed(dates);
        }
    }

    private void notifyShortnameAppearance(String[][] rows) {
        if (rows == null) {
            return;
        }
        for (String[] row : rows) {
            HashMap<String, String> entry = new HashMap<String, String>();
            // Column 0 is the appearance text, 1 the date, 2 the class; all three form the store
            // key.
            entry.put("appearance", row[0]);
            entry.put("date", row[1]);
            entry.put("class", row[2]);
            if (!store.containsNotification(entry)) {
                store.addNotification(entry);
                post(entry.hashCode(), "Kürzelfund " + row[1], row[0], planIntent(row[1], row[2]));
            }
        }
    }

    private Intent planIntent(String date, String className) {
        Intent intent = new Intent(context, PlanViewActivity.class);
        intent.putExtra("date", date);
        intent.putExtra("class", className);
        return intent;
    }

    private void post(int id, String title, String text, Intent target) {
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        if (target != null) {
            // A receiver has no activity to start from, so the plan view needs a new task.
            target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The notification id as request code keeps each PendingIntent distinct; with one
            // shared code FLAG_UPDATE_CURRENT would rewrite the extras of earlier notifications.
            builder.setContentIntent(PendingIntent.getActivity(context, id, target, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, builder.build());
    }
}

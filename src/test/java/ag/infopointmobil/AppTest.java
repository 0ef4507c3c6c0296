/*
 * Robolectric tests that drive the app's screens with no portal involved: start routing, the login
 * guard, connection, shortname and notification settings, expiry in the notification store, and
 * which overview buttons appear. Each test builds activities through their lifecycle with setup,
 * acts on views, then checks the next started intent through next or reads back what MapStorage
 * and the session preferences hold. The session helper stands in for a login by writing the keys
 * BaseActivity and the receiver read.
 */
package ag.infopointmobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.infopointmobil.authentication.LoginActivity;
import ag.infopointmobil.messages.MessageChooseActivity;
import ag.infopointmobil.network.ConnectionChecker;
import ag.infopointmobil.plans.PlanChooseActivity;
import ag.infopointmobil.settings.ConnectionSettingsActivity;
import ag.infopointmobil.settings.NotificationActivity;
import ag.infopointmobil.settings.ShortnameActivity;
import ag.infopointmobil.settings.XMLConfigActivity;
import ag.infopointmobil.storage.MapStorage;
import ag.infopointmobil.storage.NotificationStore;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's jobs that need no portal: start, login guard, settings and the overview.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Both fields reach the same application-wide storage the activities use, so values put here
     * are what the screens read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final MapStorage storage = new MapStorage(app);

    /**
     * Writes logged_in true, which BaseActivity.onResume requires, plus the class that selects
     * pupil or teacher behaviour; commit makes it visible before the next activity is built.
     */
    private void session(String loggedInClass) {
        app.getSharedPreferences("Session", Context.MODE_PRIVATE).edit()
                .putBoolean("logged_in", true).putString("loggedInClass", loggedInClass).commit();
    }

    /**
     * Takes the next intent the activity started, or null if none, so a second call sees the
     * following one.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startWithoutConfigOpensConfigScreenWithNotConfiguredText() {
        // With empty storage requestURL is null, so start must route to the configuration screen.
        Intent intent = next(Robolectric.buildActivity(StartActivity.class).setup().get());
        assertEquals(XMLConfigActivity.class.getName(), intent.getComponent().getClassName());

        Activity config = Robolectric.buildActivity(XMLConfigActivity.class, intent).setup().get();
        TextView description = config.findViewById(R.id.configDescription);
        assertTrue(description.getText().toString().startsWith("Die App wurde noch nicht konfiguriert!"));
        // Opening the configuration screen must not start anything by itself.
        assertNull(next(config));
    }

    @Test
    public void startWithStoredUrlBeginsNewSessionAndOpensLogin() {
        storage.putValue("requestURL", "http://127.0.0.1:9/portal");
        // A prior session is written first so the test can show that StartActivity clears it.
        session("5a");

        Intent intent = next(Robolectric.buildActivity(StartActivity.class).setup().get());
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // The logged_in key must be gone, not merely false, which proves the whole session was
        // cleared.
        assertFalse(app.getSharedPreferences("Session", Context.MODE_PRIVATE).contains("logged_in"));

        Activity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // The pupil login button must be visible on the login screen reached from start.
        assertTrue(login.findViewById(R.id.btnPupilmode).isShown());
        assertNull(next(login));
    }

    @Test
    public void loginMenuOpensConfigAndConnectionSettingsThatLeadBackToLogin() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Each menu item queues one intent; they are read back in the order clicked.
        shadowOf(login).clickMenuItem(R.id.action_connectionSetting);
        assertEquals(ConnectionSettingsActivity.class.getName(), next(login).getComponent().getClassName());
        shadowOf(login).clickMenuItem(R.id.action_config);
        Intent intent = next(login);
        assertEquals(XMLConfigActivity.class.getName(), intent.getComponent().getClassName());

        Activity config = Robolectric.buildActivity(XMLConfigActivity.class, intent).setup().get();
        // Back on the configuration screen must explicitly start the login screen.
        config.onBackPressed();
        assertEquals(LoginActivity.class.getName(), next(config).getComponent().getClassName());
    }

    @Test
    public void loggedInScreenWithoutLoginGoesToLogin() {
        // Without a session the guard in onResume starts login and finishes the overview.
        Activity overview = Robolectric.buildActivity(OverviewActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), next(overview).getComponent().getClassName());
        assertTrue(overview.isFinishing());

        session("5a");
        // Once logged in, the same screen starts nothing.
        assertNull(next(Robolectric.buildActivity(OverviewActivity.class).setup().get()));
    }

    @Test
    public void noConnectionScreenStaysBeforeLoginAndRetriesThroughStart() {
        // NoConnectionActivity bypasses the guard, so it stays even without a session.
        Activity noConnection = Robolectric.buildActivity(NoConnectionActivity.class).setup().get();
        assertNull(next(noConnection));

        noConnection.findViewById(R.id.btnRetry).performClick();
        assertEquals(StartActivity.class.getName(), next(noConnection).getComponent().getClassName());
    }

    @Test
    public void wifiOnlySettingIsStoredAndHonoured() {
        Activity settings = Robolectric.buildActivity(ConnectionSettingsActivity.class).setup().get();
        settings.findViewById(R.id.radioWifi).performClick();
        // Choosing Wi-Fi only stores "wifi"; choosing Wi-Fi or mobile removes the key, as the last
        // assertion shows.
        assertEquals("wifi", storage.getValue("connectionSetting"));

        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With Wi-Fi reported disconnected, the checker must deny a connection under the
        // Wi-Fi-only setting.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(new ConnectionChecker(app).isNetworkAvailable());

        // the config screen then refuses to fetch and says why
        Activity config = Robolectric.buildActivity(XMLConfigActivity.class).setup().get();
        config.findViewById(R.id.btnSaveConfig).performClick();
        // The configuration screen then refuses the fetch, so no URL is stored.
        assertNull(storage.getValue("requestURL"));

        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Reporting Wi-Fi connected again makes the checker agree.
        assertTrue(new ConnectionChecker(app).isNetworkAvailable());

        settings.findViewById(R.id.radioWifiMobile).performClick();
        assertNull(storage.getValue("connectionSetting"));
    }

    @Test
    public void shortnameIsSavedAndShownAgain() {
        session("teacher");
        Activity activity = Robolectric.buildActivity(ShortnameActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.shortnameET)).setText("MÜL");
        // The shortname is stored and confirmed by a toast; a freshly built screen must show it
        // again, umlaut included.
        activity.findViewById(R.id.saveShortname).performClick();
        assertEquals("Kürzel gespeichert!", ShadowToast.getTextOfLatestToast());

        Activity again = Robolectric.buildActivity(ShortnameActivity.class).setup().get();
        assertEquals("MÜL", ((EditText) again.findViewById(R.id.shortnameET)).getText().toString());
    }

    @Test
    public void notificationSettingsAreSavedAndAlarmSetOrCancelled() {
        session("teacher");
        storage.putValue("messagesAvailable", "true");
        Activity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        Spinner interval = activity.findViewById(R.id.spinnerNotificationInterval);
        CheckBox main = activity.findViewById(R.id.checkBoxNotificationMain);
        // For a teacher the main checkbox is labelled for shortname finds, not class changes.
        assertEquals("Kürzelfund", main.getText().toString());
        // Position 5 must be "3 Stunden", which the stored value and the three-hour alarm interval
        // confirm.
        interval.setSelection(5);
        main.setChecked(true);
        ((CheckBox) activity.findViewById(R.id.checkBoxNotificationNoConnection)).setChecked(true);
        activity.findViewById(R.id.submitNotificationSettings).performClick();

        assertEquals("3 Stunden", storage.getValue("notificationInterval"));
        assertEquals("true", storage.getValue("notificationOnShortname"));
        assertEquals("true", storage.getValue("notificationOnNoConnection"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm repeats every 3 × 3 600 000 ms and its operation targets NotificationReceiver,
        // matching scheduleNotificationAlarm.
        assertEquals(3 * AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        assertEquals(NotificationReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        Activity again = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        Spinner shown = again.findViewById(R.id.spinnerNotificationInterval);
        assertEquals("3 Stunden", shown.getSelectedItem());
        // The saved screen reopens at "3 Stunden"; saving position 0 cancels the old alarm and
        // schedules none, so the list ends empty.
        shown.setSelection(0);
        again.findViewById(R.id.submitNotificationSettings).performClick();
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void notificationStoreForgetsEntriesOfTwoWeeksAgo() {
        NotificationStore store = new NotificationStore(app);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        HashMap<String, String> old = new HashMap<String, String>();
        // Dates use the yyyy-MM-dd form; entries fourteen and twenty days back must expire while
        // one fourteen days ahead stays.
        old.put("date", format.format(new Date(System.currentTimeMillis() - 14 * AlarmManager.INTERVAL_DAY)));
        HashMap<String, String> ahead = new HashMap<String, String>();
        ahead.put("date", format.format(new Date(System.currentTimeMillis() + 14 * AlarmManager.INTERVAL_DAY)));
        store.addNotification(old);
        store.addNotification(ahead);
        HashMap<String, String> older = new HashMap<String, String>();
        older.put("date", format.format(new Date(System.currentTimeMillis() - 20 * AlarmManager.INTERVAL_DAY)));
        store.addNotification(older);

        store.removeExpired();
        assertFalse(store.containsNotification(old));
        assertFalse(store.containsNotification(older));
        assertTrue(store.containsNotification(ahead));
    }

    @Test
    public void overviewShowsMessagesAndShortnameOnlyWhereTheyApply() {
        session("5a");
        Activity pupil = Robolectric.buildActivity(OverviewActivity.class).setup().get();
        // A pupil session without messagesAvailable hides both optional buttons.
        assertEquals(View.GONE, pupil.findViewById(R.id.btnMessages).getVisibility());
        assertEquals(View.GONE, pupil.findViewById(R.id.btnShortname).getVisibility());

        session("teacher");
        storage.putValue("messagesAvailable", "true");
        Activity teacher = Robolectric.buildActivity(OverviewActivity.class).setup().get();
        // Buttons and screens are parallel arrays; each visible button's click must start exactly
        // its paired screen.
        int[] buttons = {R.id.btnPlans, R.id.btnMessages, R.id.btnNotifications, R.id.btnShortname};
        Class<?>[] screens = {PlanChooseActivity.class, MessageChooseActivity.class, NotificationActivity.class, ShortnameActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(View.VISIBLE, teacher.findViewById(buttons[i]).getVisibility());
            teacher.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), next(teacher).getComponent().getClassName());
        }
    }
}

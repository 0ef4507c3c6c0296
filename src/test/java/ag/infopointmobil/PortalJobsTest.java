/*
 * Robolectric tests that run the portal-facing jobs through the real screens: configuration
 * download, pupil and teacher login with autologin, plan and shortname views, messages,
 * strict-mode logout, error screens and the background notification check. One portal server is
 * started for the whole class and its url gives each test a configuration file, while serve builds
 * one-off servers with a fixed body and deadUrl names a port nothing listens on. Requests run in
 * AsyncTasks or on a thread pool, so finishBackgroundTasks and awaitMainThread wait for that work
 * and then run the main looper so results reach the views.
 */
package ag.infopointmobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.infopointmobil.authentication.LoginActivity;
import ag.infopointmobil.authentication.LoginPupilActivity;
import ag.infopointmobil.authentication.LoginTeacherActivity;
import ag.infopointmobil.crypto.AesCipher;
import ag.infopointmobil.messages.MessageChooseActivity;
import ag.infopointmobil.messages.MessageViewActivity;
import ag.infopointmobil.network.RequestTask;
import ag.infopointmobil.plans.PlanChooseActivity;
import ag.infopointmobil.plans.PlanViewActivity;
import ag.infopointmobil.plans.ShortnameResultActivity;
import ag.infopointmobil.settings.NotificationActivity;
import ag.infopointmobil.settings.XMLConfigActivity;
import ag.infopointmobil.storage.MapStorage;
import ag.infopointmobil.storage.NotificationStore;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs that talk to the portal, run through the app's screens against stubs/PortalServer.java.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalJobsTest {
    /**
     * Static so one server serves every test; started in startPortal and stopped in stopPortal.
     */
    private static PortalStandIn portal;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared with the screens, so a test can redirect requests by rewriting requestURL here.
     */
    private final MapStorage storage = new MapStorage(app);

    @BeforeClass
    public static void startPortal() throws Exception {
        portal = new PortalStandIn();
    }

    @AfterClass
    public static void stopPortal() {
        portal.stop();
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The command URL of a server on this machine at the given port. */
    private static String portalAt(int port) {
        return "http://127.0.0.1:" + port + "/portal";
    }

    /**
     * Binds a free port, reads its number and closes the socket when the try ends, so the URL
     * points at a port that refuses connections.
     */
    private static String deadUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return portalAt(socket.getLocalPort());
        }
    }

    /** A local server that answers every request with the given body. */
    private static HttpServer serve(String body) throws Exception {
        // Port 0 lets the system choose a free port, which callers read from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The declared length must equal the byte count, so the body is encoded before the
            // headers go out.
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Waits for the AsyncTasks queued so far on the serial executor, then delivers their results. */
    private static void finishBackgroundTasks() {
        // SERIAL_EXECUTOR runs tasks one after another, so a marker queued now completes only
        // after every task queued before it; waiting up to ten seconds on it waits for them all.
        FutureTask<Void> marker = new FutureTask<Void>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        try {
            marker.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Running the main looper then delivers onPostExecute and any posted view updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work on the thread pool), ten seconds at most. */
    private static void awaitMainThread(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms make the ten-second limit; on timeout it just returns and the
        // caller's assertion decides.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns right after the click, before the download answer arrives, so callers can check the
     * state in between.
     */
    private Activity clickSaveConfig(String url) {
        Activity config = Robolectric.buildActivity(XMLConfigActivity.class).setup().get();
        ((EditText) config.findViewById(R.id.xmlfile)).setText(url);
        config.findViewById(R.id.btnSaveConfig).performClick();
        return config;
    }

    private Activity configure(String url) {
        Activity config = clickSaveConfig(url);
        finishBackgroundTasks();
        return config;
    }

    /**
     * The autologin flag decides whether a later start can log in without input, as
     * assertNextStartLogsInByItself checks.
     */
    private Activity loginPupil(String password, boolean autologin) {
        Activity login = Robolectric.buildActivity(LoginPupilActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUsername)).setText("anna");
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        ((CheckBox) login.findViewById(R.id.cbAutologin)).setChecked(autologin);
        login.findViewById(R.id.submitLoginPupil).performClick();
        return login;
    }

    private Activity loginTeacher() {
        Activity login = Robolectric.buildActivity(LoginTeacherActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etKey)).setText("KEY-MUE");
        login.findViewById(R.id.submitLoginTeacher).performClick();
        return login;
    }

    /**
     * Builds a start, follows its intent into LoginActivity and expects that screen to go straight
     * to the overview.
     */
    private void assertNextStartLogsInByItself() {
        Intent start = next(Robolectric.buildActivity(StartActivity.class).setup().get());
        Activity autologin = Robolectric.buildActivity(LoginActivity.class, start).setup().get();
        assertEquals(OverviewActivity.class.getName(), next(autologin).getComponent().getClassName());
    }

    /**
     * Joins the text of every cell in the row with no separator, so expected strings include
     * whatever separators the cells carry.
     */
    private static String rowText(ViewGroup table, int row) {
        ViewGroup cells = (ViewGroup) table.getChildAt(row);
        String text = "";
        for (int i = 0; i < cells.getChildCount(); i++) {
            text += ((TextView) cells.getChildAt(i)).getText();
        }
        return text;
    }

    /** Saves the notification settings as the user does, then lets the alarm fire the receiver. */
    private List<Notification> saveNotificationSettingsAndRunCheck(boolean main, boolean noConnection) {
        // Position 1 is a scheduling interval, which runCheck needs to find an alarm; the main box
        // means class changes for pupils and shortname finds for teachers.
        Activity settings = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        ((Spinner) settings.findViewById(R.id.spinnerNotificationInterval)).setSelection(1);
        ((CheckBox) settings.findViewById(R.id.checkBoxNotificationMain)).setChecked(main);
        ((CheckBox) settings.findViewById(R.id.checkBoxNotificationNoConnection)).setChecked(noConnection);
        settings.findViewById(R.id.submitNotificationSettings).performClick();
        return runCheck();
    }

    /** One run of the background check; returns what that run posted. */
    private List<Notification> runCheck() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first makes the returned list hold only what this run posted.
        manager.cancelAll();
        try {
            // Sending the scheduled alarm's PendingIntent delivers the broadcast to
            // NotificationReceiver as the alarm would.
            shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Idling the main looper lets the broadcast be handled before the notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void configurationStoresPortalSettingsAndOffersRestart() {
        Activity config = clickSaveConfig(portal.url("/config-strict.xml"));
        // the click returns before the answer, which is shown when it arrives
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        finishBackgroundTasks();
        // The stored command URL and flags come from the downloaded file.
        assertEquals(portal.url("/portal"), storage.getValue("requestURL"));
        assertEquals("true", storage.getValue("strict_mode"));
        assertEquals("true", storage.getValue("messagesAvailable"));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button restarts the app at StartActivity.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StartActivity.class.getName(), next(config).getComponent().getClassName());

        // Configuring again with the non-strict file overwrites strict_mode.
        configure(portal.url("/config.xml"));
        assertEquals("false", storage.getValue("strict_mode"));
    }

    @Test
    public void configurationErrorsAreShown() throws Exception {
        // Each failure leaves its own toast: a malformed URL, a port that refuses connections, and
        // a reply that is XML but lacks the expected settings.
        configure("keine Adresse");
        assertEquals("Die URL hat nicht das richtige Format!", ShadowToast.getTextOfLatestToast());

        configure(deadUrl());
        assertEquals("Die URL ist nicht korrekt oder sie antwortet nicht!", ShadowToast.getTextOfLatestToast());

        HttpServer other = serve("<settings><url>x</url></settings>");
        try {
            configure("http://127.0.0.1:" + other.getAddress().getPort() + "/config.xml");
        } finally {
            other.stop(0);
        }
        assertEquals("Die XML-Datei hat nicht das korrekte Format!", ShadowToast.getTextOfLatestToast());
        // None of the failed attempts stores a URL.
        assertNull(storage.getValue("requestURL"));
    }

    @Test
    public void pupilLoginOpensOverviewAndAutologinServesNextStart() {
        configure(portal.url("/config.xml"));
        Activity login = loginPupil("sonne12", true);
        assertEquals(OverviewActivity.class.getName(), next(login).getComponent().getClassName());
        // The session records the class the portal returned for the pupil.
        assertEquals("5a", app.getSharedPreferences("Session", Context.MODE_PRIVATE).getString("loggedInClass", ""));
        // the portal's answers stay out of the device log
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Communication")) {
            assertFalse(item.msg, item.msg.contains("authenticated"));
        }

        assertNextStartLogsInByItself();
    }

    @Test
    public void wrongPasswordFailsAndIsNotKept() {
        configure(portal.url("/config.xml"));
        Activity login = loginPupil("falsch", true);
        // A rejected login shows a toast, starts nothing and keeps no autologin credentials even
        // though the box was ticked.
        assertEquals("Login fehlgeschlagen", ShadowToast.getTextOfLatestToast());
        assertNull(next(login));
        assertNull(storage.getValue("autologinUsername"));
    }

    @Test
    public void teacherKeyOpensOverviewAndServesNextStart() {
        configure(portal.url("/config.xml"));
        assertEquals(OverviewActivity.class.getName(), next(loginTeacher()).getComponent().getClassName());
        // A key login marks the session class as teacher, which switches screens and the
        // background check to teacher behaviour.
        assertEquals("teacher", app.getSharedPreferences("Session", Context.MODE_PRIVATE).getString("loggedInClass", ""));

        assertNextStartLogsInByItself();
    }

    @Test
    public void pupilChoosesDateAndReadsThatDaysPlan() throws Exception {
        configure(portal.url("/config.xml"));
        loginPupil("sonne12", false);
        Activity choose = Robolectric.buildActivity(PlanChooseActivity.class).setup().get();
        Spinner dates = choose.findViewById(R.id.dateChooseSpinner);
        // The pupil sees the two offered dates; the class spinner and shortname search stay hidden
        // because the pupil's own class is used.
        assertEquals(2, dates.getCount());
        assertEquals(View.INVISIBLE, choose.findViewById(R.id.classChooseSpinner).getVisibility());
        assertEquals(View.INVISIBLE, choose.findViewById(R.id.startShortnameSearch).getVisibility());
        dates.setSelection(0);
        choose.findViewById(R.id.submitPlanChoose).performClick();
        Intent intent = next(choose);
        // The plan opens for the session's class, passed as the class extra.
        assertEquals("5a", intent.getStringExtra("class"));

        Activity view = Robolectric.buildActivity(PlanViewActivity.class, intent).setup().get();
        assertEquals("2027-01-11, 5a", ((TextView) view.findViewById(R.id.planHeadline)).getText().toString());
        ViewGroup table = view.findViewById(R.id.planTable);
        // Each row shows hour and text; a row with an hour but no text still appears, and tapping
        // a row shows its text in a dialog.
        assertEquals(2, table.getChildCount());
        assertEquals("1: Mathematik bei MÜL statt SCH", rowText(table, 0));
        assertEquals("3: ", rowText(table, 1));
        table.getChildAt(0).performClick();
        assertEquals("Mathematik bei MÜL statt SCH", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // an answer with a key besides the hours shows the hours alone
        JSONObject answer = new JSONObject().put("0", new JSONObject().put("hour", "2").put("value", "Sport")).put("count", 1);
        HttpServer other = serve(new AesCipher().encrypt(answer.toString()));
        // Pointing requestURL at that server redirects the next request; the server stops once the
        // view has loaded.
        storage.putValue("requestURL", portalAt(other.getAddress().getPort()));
        try {
            view = Robolectric.buildActivity(PlanViewActivity.class, intent).setup().get();
        } finally {
            other.stop(0);
        }
        table = view.findViewById(R.id.planTable);
        assertEquals(1, table.getChildCount());
        assertEquals("2: Sport", rowText(table, 0));
    }

    @Test
    public void teacherChoosesClassAndSearchesShortname() {
        configure(portal.url("/config.xml"));
        next(loginTeacher());
        // The shortname to search for is put straight into storage.
        storage.putValue("shortname", "MÜL");
        Activity choose = Robolectric.buildActivity(PlanChooseActivity.class).setup().get();
        Spinner classes = choose.findViewById(R.id.classChooseSpinner);
        assertEquals(View.VISIBLE, classes.getVisibility());
        // For a teacher the class spinner is shown; position 1 picks the second class.
        classes.setSelection(1);
        choose.findViewById(R.id.submitPlanChoose).performClick();
        Intent plan = next(choose);
        assertEquals("6b", plan.getStringExtra("class"));
        Activity view = Robolectric.buildActivity(PlanViewActivity.class, plan).setup().get();
        assertEquals("2: Englisch entfällt", rowText((ViewGroup) view.findViewById(R.id.planTable), 0));

        choose.findViewById(R.id.startShortnameSearch).performClick();
        Activity results = Robolectric.buildActivity(ShortnameResultActivity.class, next(choose)).setup().get();
        ViewGroup table = results.findViewById(R.id.shortnameResultTable);
        // The result table holds two rows; the one at index 1 is a find listing date, class, hour
        // and text.
        assertEquals(2, table.getChildCount());
        assertEquals("2027-01-12, 5a, 4. Stunde: Sport bei MÜL", rowText(table, 1));
        table.getChildAt(1).performClick();
        Intent detail = next(results);
        // Tapping a find opens the plan of that find's date and class.
        assertEquals("2027-01-12", detail.getStringExtra("date"));
        assertEquals("5a", detail.getStringExtra("class"));

        storage.putValue("shortname", "XYZ");
        choose.findViewById(R.id.startShortnameSearch).performClick();
        // A shortname with no finds shows a toast and opens nothing.
        assertEquals("Kein Kürzelvorkommen gefunden!", ShadowToast.getTextOfLatestToast());
        assertNull(next(choose));
    }

    @Test
    public void messagesListCutHeadlinesAndTapShowsMessage() throws Exception {
        configure(portal.url("/config.xml"));
        next(loginPupil("sonne12", false));
        Activity list = Robolectric.buildActivity(MessageChooseActivity.class).setup().get();
        ViewGroup table = list.findViewById(R.id.messagesResultsTable);
        // The message list loads off the main thread, so the test runs the main looper until rows
        // appear.
        awaitMainThread(() -> table.getChildCount() > 0);
        assertEquals(2, table.getChildCount());
        // Long headlines are cut to a prefix plus three dots in the list, while the message screen
        // shows them whole.
        assertEquals("Elternsprechtag am Donner...", rowText(table, 0));
        assertEquals("Schulfest", rowText(table, 1));

        table.getChildAt(0).performClick();
        Activity message = Robolectric.buildActivity(MessageViewActivity.class, next(list)).setup().get();
        assertEquals("Elternsprechtag am Donnerstag, 14. Januar",
                ((TextView) message.findViewById(R.id.messageViewHeadline)).getText().toString());
        assertEquals("Beginn um 16 Uhr", ((TextView) message.findViewById(R.id.messageViewMessage)).getText().toString());

        // an answer with a key besides the messages lists the messages alone
        JSONObject answer = new JSONObject().put("0", new JSONObject().put("headline", "Schulfest").put("message", "Kuchen").toString()).put("count", 1);
        HttpServer other = serve(new AesCipher().encrypt(answer.toString()));
        storage.putValue("requestURL", portalAt(other.getAddress().getPort()));
        try {
            // The count key beside the messages must not add a row.
            ViewGroup rows = Robolectric.buildActivity(MessageChooseActivity.class).setup().get().findViewById(R.id.messagesResultsTable);
            awaitMainThread(() -> rows.getChildCount() > 0);
            assertEquals(1, rows.getChildCount());
            assertEquals("Schulfest", rowText(rows, 0));
        } finally {
            other.stop(0);
        }

        // a silent portal does not hold the list; its failure then opens the no-connection screen
        Activity slow;
        // A socket that is bound but never answers keeps the request waiting for its timeout;
        // building the screen must still return at once with nothing started.
        try (ServerSocket silent = new ServerSocket(0)) {
            storage.putValue("requestURL", portalAt(silent.getLocalPort()));
            slow = Robolectric.buildActivity(MessageChooseActivity.class).setup().get();
            assertNull(shadowOf(slow).peekNextStartedActivity());
        }
        // After the request gives up, the screen opens NoConnectionActivity.
        awaitMainThread(() -> shadowOf(slow).peekNextStartedActivity() != null);
        assertEquals(NoConnectionActivity.class.getName(), next(slow).getComponent().getClassName());
    }

    @Test
    public void savingNotificationSettingsDoesNotWaitForASilentPortal() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            storage.putValue("requestURL", portalAt(silent.getLocalPort()));
            Activity settings = Robolectric.buildActivity(NotificationActivity.class).setup().get();
            ((CheckBox) settings.findViewById(R.id.checkBoxNotificationMain)).setChecked(true);
            long start = System.nanoTime();
            // The click is timed and must return well under the request's three-second timeout, so
            // saving does not wait for the portal.
            settings.findViewById(R.id.submitNotificationSettings).performClick();
            // the request would wait three seconds for its timeout
            assertTrue(System.nanoTime() - start < TimeUnit.MILLISECONDS.toNanos(1500));
            assertEquals("Änderungen gespeichert!", ShadowToast.getTextOfLatestToast());
        }
        // The queued request is let finish before the test ends.
        finishBackgroundTasks();
    }

    @Test
    public void requestTaskHandsBackThePortalsAnswerAsItCame() throws Exception {
        configure(portal.url("/config.xml"));
        // RequestTask takes the context, the request method's name as a string and the JSON
        // command.
        Object[] params = {app, "getHTTPResponseEntityByPost", new JSONObject().put("command", "getAvailableClasses")};
        HttpEntity entity = (HttpEntity) new RequestTask().execute(params).get();
        // The body arrives encrypted; decrypting it with AesCipher gives the portal's JSON, whose
        // key 1 is the second class.
        JSONObject answer = new JSONObject(new AesCipher().decrypt(EntityUtils.toString(entity).trim()));
        assertEquals("6b", answer.getString("1"));
    }

    @Test
    public void strictModeLogsOutWhenStoredCredentialsNoLongerMatch() {
        configure(portal.url("/config-strict.xml"));
        next(loginPupil("sonne12", false));
        Activity choose = Robolectric.buildActivity(PlanChooseActivity.class).setup().get();
        assertEquals(2, ((Spinner) choose.findViewById(R.id.dateChooseSpinner)).getCount());
        assertNull(shadowOf(app).getNextStartedActivity());

        // A changed stored password makes the next strict-mode request fail its credential check,
        // which starts the login screen from the application context.
        app.getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putString("loggedInPassword", "alt").commit();
        Robolectric.buildActivity(PlanChooseActivity.class).setup();
        Intent logout = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), logout.getComponent().getClassName());
        Robolectric.buildActivity(LoginActivity.class, logout).setup();
        // The login screen then explains the automatic logout in a toast.
        assertEquals("Automatischer Logout!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void portalDownOpensNoConnectionScreen() throws Exception {
        configure(portal.url("/config.xml"));
        loginPupil("sonne12", false);
        // Pointing requestURL at a closed port after login makes the plan screen's first request
        // fail.
        storage.putValue("requestURL", deadUrl());
        Activity choose = Robolectric.buildActivity(PlanChooseActivity.class).setup().get();
        assertEquals(NoConnectionActivity.class.getName(), next(choose).getComponent().getClassName());
    }

    @Test
    public void unreadableAnswerOpensIncorrectFormatScreen() {
        configure(portal.url("/config.xml"));
        next(loginPupil("sonne12", false));
        // The configuration file is XML, not a portal answer, so reading it as one fails.
        storage.putValue("requestURL", portal.url("/config.xml"));
        Intent intent = next(Robolectric.buildActivity(PlanChooseActivity.class).setup().get());
        assertEquals(IncorrectFormatActivity.class.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(IncorrectFormatActivity.class, intent).setup().get();
        assertEquals("Die Antwort des Portals konnte nicht gelesen werden!",
                ((TextView) screen.findViewById(R.id.incorrectFormatDescription)).getText().toString());
    }

    @Test
    public void backgroundCheckNotifiesEachClassChangeOnce() {
        configure(portal.url("/config.xml"));
        loginPupil("sonne12", false);
        List<Notification> posted = saveNotificationSettingsAndRunCheck(true, false);
        // Three class changes are posted on the first run; a second run posts none because the
        // store already holds them.
        assertEquals(3, posted.size());
        assertEquals(0, runCheck().size());
        // The last posted notification is checked, and its tap opens the plan view for that
        // change's date and class.
        Notification first = posted.get(posted.size() - 1);
        assertEquals("Mathematik bei MÜL statt SCH", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opens = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(PlanViewActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("2027-01-11", opens.getStringExtra("date"));
        assertEquals("5a", opens.getStringExtra("class"));
    }

    @Test
    public void backgroundCheckNotifiesTeacherOfShortnameFinds() {
        configure(portal.url("/config.xml"));
        loginTeacher();
        storage.putValue("shortname", "MÜL");
        List<Notification> posted = saveNotificationSettingsAndRunCheck(true, false);
        // Two shortname finds are posted once each, and a tap opens the plan view.
        assertEquals(2, posted.size());
        assertEquals(0, runCheck().size());
        Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(PlanViewActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void backgroundCheckReportsLostConnectionOnceUntilRequestsGoThrough() throws Exception {
        configure(portal.url("/config.xml"));
        loginPupil("sonne12", false);
        String portalUrl = storage.getValue("requestURL");
        storage.putValue("requestURL", deadUrl());
        // With the portal down and both boxes ticked, only the no-connection notice is posted.
        List<Notification> posted = saveNotificationSettingsAndRunCheck(true, true);
        assertEquals(1, posted.size());
        assertEquals("Keine Verbindung", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The lock keeps the second failed run silent.
        assertEquals(0, runCheck().size());

        storage.putValue("requestURL", portalUrl);
        // A run that reaches the portal clears the lock, so the next failure is reported again.
        runCheck();
        assertFalse(new NotificationStore(app).hasNoConnectionLock());
        storage.putValue("requestURL", deadUrl());
        assertEquals(1, runCheck().size());
    }
}

/*
 * Edits notification preferences: a polling interval chosen from fixed labels, one main checkbox
 * whose meaning depends on whether the logged-in class is "teacher", and a no-connection checkbox.
 * onCreate restores all three from preferences. The save button writes them back as strings and
 * then calls scheduleNotificationAlarm. Only for non-teachers is the class-change choice also sent
 * to the server through sendClasschangeNotification.
 */
package ag.infopointmobil.settings;

import ag.infopointmobil.BaseActivity;
import ag.infopointmobil.network.RequestTask;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends BaseActivity {

    /*
     * Sends the setClasschangedNotification command to the server.
     */
    private void sendClasschangeNotification(Boolean enabled) {
        // The request body is {"command": "setClasschangedNotification", "create": "true" or
        // "false"}, with the flag sent as a string rather than a JSON boolean.
        JSONObject commandJSON = new JSONObject();
        try {
            commandJSON.put("command", "setClasschangedNotification");
            commandJSON.put("create", enabled.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // RequestTask receives the context, a request name and the JSON command as one untyped
        // array, the same positional layout XMLConfigActivity passes to XmlConfigTask.
        Object[] params = {getApplicationContext(), "sendRequest()", commandJSON};
        // Sent in the background, the answer is not needed
        new RequestTask().execute(params);
    }

    @Override
    protected void scheduleNotificationAlarm() {
        super.scheduleNotificationAlarm();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ag.infopointmobil.R.layout.activity_notification);

        final Spinner intervalSpinner = findViewById(ag.infopointmobil.R.id.spinnerNotificationInterval);

        // The label text itself is what gets saved as "notificationInterval", so changing a label
        // means a previously stored value no longer matches a position in the adapter.
        String[] intervalArray = {"Nie", "5 Minuten", "15 Minuten", "30 Minuten", "60 Minuten", "3 Stunden", "6 Stunden", "12 Stunden"};

        ArrayAdapter<String> intervalAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, intervalArray);
        intervalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        intervalSpinner.setAdapter(intervalAdapter);

        String savedInterval = preferences.getValue("notificationInterval");

        if (savedInterval != null) {
            intervalSpinner.setSelection(intervalAdapter.getPosition(savedInterval));
        }

        // Differentiate between Students and Teachers
        final CheckBox mainCheckBox = findViewById(ag.infopointmobil.R.id.checkBoxNotificationMain);

        String notifyOnClasschangeOrShortnameFound;
        // A missing "loggedInClass" defaults to "", so anyone not stored as "teacher" is treated
        // as a student and gets the class-change option.
        if (!sessionPreferences.getString("loggedInClass", "").equals("teacher")) {
            mainCheckBox.setText("Vertretungsplanänderung");
            notifyOnClasschangeOrShortnameFound = preferences.getValue("notificationOnClasschange");
        } else {
            mainCheckBox.setText("Kürzelfund");
            notifyOnClasschangeOrShortnameFound = preferences.getValue("notificationOnShortname");
        }

        // Set Classchange / Shortname CheckBox value
        mainCheckBox.setChecked(notifyOnClasschangeOrShortnameFound != null && notifyOnClasschangeOrShortnameFound.equals("true"));

        // Hide the No Connection CheckBox if no messages are available
        final CheckBox noConnectionCheckBox = findViewById(ag.infopointmobil.R.id.checkBoxNotificationNoConnection);

        String notifyOnNoConnection = preferences.getValue("notificationOnNoConnection");

        String messagesAvailable = preferences.getValue("messagesAvailable");
        // "messagesAvailable" is written by XmlConfigTask from the configuration XML. INVISIBLE
        // hides the box but keeps its layout space, and its checked state is still restored and
        // saved below.
        if (messagesAvailable == null || messagesAvailable.equals("false")) {
            noConnectionCheckBox.setVisibility(View.INVISIBLE);
        }

        // Boolean preferences are stored as the strings "true" and "false"; a missing value or any
        // other text leaves the box unchecked.
        noConnectionCheckBox.setChecked(notifyOnNoConnection != null && notifyOnNoConnection.equals("true"));

        Button save = findViewById(ag.infopointmobil.R.id.submitNotificationSettings);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Save Interval
                preferences.setValue("notificationInterval", intervalSpinner.getSelectedItem().toString());

                // Save Classchange / Shortname
                if (!sessionPreferences.getString("loggedInClass", "").equals("teacher")) {

                    preferences.setValue("notificationOnClasschange", Boolean.toString(mainCheckBox.isChecked()));
                    // Sent on every save for non-teachers, even when the checkbox did not change;
                    // teachers' shortname choice is only stored locally.
                    sendClasschangeNotification(mainCheckBox.isChecked());

                } else {
                    preferences.setValue("notificationOnShortname", Boolean.toString(mainCheckBox.isChecked()));
                }

                // Save No Connection
                preferences.setValue("notificationOnNoConnection", Boolean.toString(noConnectionCheckBox.isChecked()));

                // Called last, after every preference above has been written.
                scheduleNotificationAlarm();

                // Output confirmation to User
                Toast.makeText(getApplicationContext(), "Änderungen gespeichert!", Toast.LENGTH_SHORT).show();
            }
        });
    }
}

/*
 * Lets the user enter the URL of a configuration XML file, downloads and stores it through
 * XmlConfigTask in the background, and restarts the app when that succeeds. The "backToLogin"
 * extra makes the back button return to LoginActivity. The "noConfigSaved" extra replaces the
 * description text with an instruction to configure the app. The task's result string drives the
 * reaction: "1" shows a non-cancellable dialog whose OK restarts StartActivity in a fresh task,
 * any other text is shown as a toast, and null does nothing.
 */
package ag.infopointmobil.settings;

import ag.infopointmobil.BaseActivity;
import ag.infopointmobil.StartActivity;
import ag.infopointmobil.authentication.LoginActivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class XMLConfigActivity extends BaseActivity {

    /**
     * Read from the "backToLogin" extra; getBoolean yields false when the key is absent, so back
     * presses then use the default behaviour.
     */
    private boolean cameFromLogin = false;

    @Override
    public void onBackPressed() {
        if (!cameFromLogin) {
            super.onBackPressed();
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ag.infopointmobil.R.layout.activity_config);

        // Came from Login?
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            cameFromLogin = extras.getBoolean("backToLogin");

            // If there was not config saved, explain the user what to do
            if (extras.getBoolean("noConfigSaved")) {
                TextView configDescription = findViewById(ag.infopointmobil.R.id.configDescription);
                configDescription.setText("Die App wurde noch nicht konfiguriert! Bitte URL zur Konfigurations-XML Datei angeben!");
            }
        }

        Button btnSaveConfig = findViewById(ag.infopointmobil.R.id.btnSaveConfig);
        btnSaveConfig.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The network is checked before starting the task, so no request is attempted
                // while networkStatus reports no usable connection.
                if (networkStatus.isNetworkAvailable()) {

                    EditText xmlfile = findViewById(ag.infopointmobil.R.id.xmlfile);
                    // The second element selects the operation inside
                    // XmlConfigTask.loadConfigFromUrl, which only acts on the exact string
                    // "getConfigXMLbyURL()" and otherwise returns null.
                    Object[] params = {getApplicationContext(), "getConfigXMLbyURL()", xmlfile.getText().toString()};

                    // The config is fetched in the background, its result is shown when it arrives
                    new XmlConfigTask() {
                        @Override
                        protected void onPostExecute(Object result) {
                            // The task returns "1" on success and a ready-to-show message text on
                            // failure.
                            String returnValue = (String) result;
                            if (returnValue != null) {
                                if (returnValue.equals("1")) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(XMLConfigActivity.this);
                                    builder.setTitle("Neue Konfiguration gespeichert");
                                    builder.setMessage("Die App wird neu gestartet, damit die neue Konfiguration geladen werden kann!");
                                    // Not cancellable, so the user must press OK, which replaces
                                    // the whole task with StartActivity.
                                    builder.setCancelable(false);
                                    builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            Intent intent = new Intent(XMLConfigActivity.this, StartActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                        }
                                    });
                                    builder.show();

                                } else {
                                    Toast.makeText(XMLConfigActivity.this, returnValue, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }.execute(params);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(XMLConfigActivity.this);
                    builder.setTitle("Keine Verbindung");

                    // Putting the constant first lets a null setting reach these checks; when the
                    // setting is neither "wifi" nor "mobile" the dialog shows only its title.
                    if ("wifi".equals(networkStatus.getConnectionSetting())) {
                        builder.setMessage("Es besteht keine WLAN-Internetverbindung! Stellen Sie eine Verbindung her oder ändern Sie die Verbindungseinstellungen!");
                    } else if ("mobile".equals(networkStatus.getConnectionSetting())) {
                        builder.setMessage("Es besteht keine Mobilfunk-Internetverbindung! Stellen Sie eine Verbindung her oder ändern Sie die Verbindungseinstellungen!");
                    }

                    builder.setNeutralButton("OK", null);
                    builder.show();
                }
            }

        });
    }

    @Override
    protected void onResume() {
        super.callSuperOnResume();
    }

}

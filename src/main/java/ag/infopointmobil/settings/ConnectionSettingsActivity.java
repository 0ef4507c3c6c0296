/*
 * Lets the user choose whether the app fetches Internet data only over WLAN, only over mobile
 * data, or over both. Clicking a radio button writes or removes the "connectionSetting" preference
 * and shows a confirmation dialog. onCreate first reads the current setting through networkStatus
 * to pre-check one button. It then reads the "backToLogin" extra, which decides both how the
 * dialogs behave and where the back button leads. When opened from login, the dialogs cannot be
 * cancelled, their OK button restarts StartActivity and back returns to LoginActivity; otherwise
 * OK only dismisses and back behaves normally.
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
import android.widget.RadioButton;

public class ConnectionSettingsActivity extends BaseActivity {

    /**
     * Set in onCreate from the "backToLogin" extra; stays false when the activity starts without
     * extras, since getBoolean returns false for an absent key.
     */
    private boolean cameFromLogin = false;

    @Override
    public void onBackPressed() {
        if (!cameFromLogin) {
            super.onBackPressed();
        } else {
            // The flags clear the whole task, so LoginActivity becomes the only activity instead
            // of being stacked on top of this one.
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ag.infopointmobil.R.layout.activity_connection_settings);

        String currentSetting = networkStatus.getConnectionSetting();

        // Stays null when not coming from login; a null listener makes the OK button only dismiss
        // the dialog.
        DialogInterface.OnClickListener neutralListener = null;

        // Came from Login?
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            cameFromLogin = extras.getBoolean("backToLogin");

            if (cameFromLogin) {
                neutralListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(ConnectionSettingsActivity.this, StartActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                };
            }
        }

        // Final copies are needed because the anonymous click listeners below can only capture
        // effectively final locals, and neutralListener is reassigned above. Coming from login
        // makes the dialogs non-cancellable, so the user must press OK and go through the restart.
        final boolean cancelable = !cameFromLogin;
        final DialogInterface.OnClickListener neutral = neutralListener;

        RadioButton wifi = findViewById(ag.infopointmobil.R.id.radioWifi);
        // Only an exact "wifi" or "mobile" checks the first two buttons; a null setting checks the
        // combined button, and any other stored value leaves all three unchecked.
        wifi.setChecked(currentSetting != null && currentSetting.equals("wifi"));
        wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.setValue("connectionSetting", "wifi");

                AlertDialog.Builder builder = new AlertDialog.Builder(ConnectionSettingsActivity.this);
                builder.setTitle("Nur WLAN");
                builder.setMessage("Die App fordert ab jetzt nur noch Daten aus dem Internet an, wenn die Internetverbindung über WLAN besteht!");
                builder.setCancelable(cancelable);
                builder.setNeutralButton("OK", neutral);
                builder.show();
            }
        });

        RadioButton mobile = findViewById(ag.infopointmobil.R.id.radioMobile);
        mobile.setChecked(currentSetting != null && currentSetting.equals("mobile"));
        mobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.setValue("connectionSetting", "mobile");

                AlertDialog.Builder builder = new AlertDialog.Builder(ConnectionSettingsActivity.this);
                builder.setTitle("Nur Mobile Daten");
                builder.setMessage("Die App fordert ab jetzt nur noch Daten aus dem Internet an, wenn die Internetverbindung über das Mobilfunknetz besteht!");
                builder.setCancelable(cancelable);
                builder.setNeutralButton("OK", neutral);
                builder.show();
            }
        });

        RadioButton wifiAndMobile = findViewById(ag.infopointmobil.R.id.radioWifiMobile);
        wifiAndMobile.setChecked(currentSetting == null);
        wifiAndMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the key rather than storing a value is how "WLAN + mobile data" is
                // represented, matching the null check that pre-selects this button.
                preferences.removeValue("connectionSetting");

                AlertDialog.Builder builder = new AlertDialog.Builder(ConnectionSettingsActivity.this);
                builder.setTitle("WLAN + Mobile Daten");
                builder.setMessage("Die App fordert ab jetzt unabhängig von der Verbindungsart Daten aus dem Internet an!");
                builder.setCancelable(cancelable);
                builder.setNeutralButton("OK", neutral);
                builder.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.callSuperOnResume();
    }

}

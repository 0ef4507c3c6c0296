/*
 * Entry point that wipes the session, then opens the configuration screen with the noConfigSaved
 * flag when no portal URL is stored and the login screen otherwise, finishing itself either way;
 * its onResume skips the login check.
 */
package ag.infopointmobil;

import ag.infopointmobil.authentication.LoginActivity;
import ag.infopointmobil.settings.XMLConfigActivity;

import android.content.Intent;
import android.os.Bundle;

/**
 * Startfenster: beginnt eine neue Sitzung und oeffnet die Konfiguration, falls noch keine
 * gespeichert ist, sonst die Loginseite.
 */
public class StartActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // commit writes synchronously, so the cleared session is in place before the next screen
        // reads it.
        sessionPreferences.edit().clear().commit();

        Intent intent;
        if (preferences.getValue("requestURL") == null) {
            intent = new Intent(this, XMLConfigActivity.class);
            intent.putExtra("noConfigSaved", true);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.callSuperOnResume();
    }
}

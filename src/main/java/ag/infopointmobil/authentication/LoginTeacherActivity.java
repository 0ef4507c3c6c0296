/*
 * Teacher login screen. The entered key is checked through Authenticator.checkKey. If it is
 * accepted, it is saved for autologin, copied into the session as loggedInKey, and
 * OverviewActivity opens. With no network, the key field and button are hidden and a message for
 * the configured connection type is shown. The options menu works the same as on the other login
 * screens.
 */
package ag.infopointmobil.authentication;

import ag.infopointmobil.BaseActivity;
import ag.infopointmobil.NoConnectionActivity;
import ag.infopointmobil.OverviewActivity;
import ag.infopointmobil.R;
import ag.infopointmobil.errors.NoConnectionException;
import ag.infopointmobil.settings.ConnectionSettingsActivity;
import ag.infopointmobil.settings.XMLConfigActivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class LoginTeacherActivity extends BaseActivity {

	private Authenticator authenticator = null;

	private void onLoginSuccess() {
		SharedPreferences.Editor editor = sessionPreferences.edit();
		editor.putBoolean("logged_in", true);
		editor.commit();
		Intent i = new Intent(this, OverviewActivity.class);
		startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		authenticator = new Authenticator(getApplicationContext(), sessionPreferences);

		setContentView(R.layout.activity_login_teacher);

		// The key will be checked against the server when the login-button is clicked:
		final Button submitLogin = findViewById(R.id.submitLoginTeacher);
		final TextView tvPleaseLogin = findViewById(R.id.tvPleaseLoginTeacher);
		final EditText keyField = findViewById(R.id.etKey);

		// for checking if the internet connection is available!
		if (!networkStatus.isNetworkAvailable()) {
			if (networkStatus.getConnectionSetting().equals("wifi")) {
				tvPleaseLogin
						.setText("Es besteht keine WLAN-Internetverbindung!\n\nStellen Sie eine Verbindung her oder ändern Sie die Verbindungseinstellungen!");
			} else if (networkStatus.getConnectionSetting().equals("mobile")) {
				tvPleaseLogin
						.setText("Es besteht keine Mobilfunk-Internetverbindung!\n\nStellen Sie eine Verbindung her oder ändern Sie die Verbindungseinstellungen!");
			}
			submitLogin.setVisibility(View.INVISIBLE);
			keyField.setVisibility(View.INVISIBLE);
		} else {
			submitLogin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					boolean success = false;
					try {
						// checkKey sends the command authentication, which RequestTask does not
						// extend with session data in strict mode.
						success = authenticator.checkKey(keyField.getText().toString());
					} catch (NoConnectionException e) {
						Intent retry = new Intent(LoginTeacherActivity.this, NoConnectionActivity.class);
						startActivity(retry);
						return;
					}
					if (success) {
						// Unlike the pupil screen, the key is always saved. The next start of
						// LoginActivity therefore logs in by key, and autoLogin ignores any saved
						// username and password.
						authenticator.saveKey(keyField.getText().toString());
						SharedPreferences.Editor editor = sessionPreferences.edit();
						// RequestTask adds loggedInKey to every strict-mode request except
						// authentication. When this entry is empty it falls back to the saved
						// autologinKey.
						editor.putString("loggedInKey", keyField.getText().toString());
						editor.commit();

						onLoginSuccess();
					} else {
						// Also shown when there was no reply at all or the reply lacked class.
						Toast.makeText(LoginTeacherActivity.this, "Login fehlgeschlagen", Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean retValue;
		switch (item.getItemId()) {
		case R.id.action_config:
			Intent globalIntent = new Intent(this, XMLConfigActivity.class);
			globalIntent.putExtra("backToLogin", true);
			startActivity(globalIntent);

			retValue = true;
			break;

		case R.id.action_connectionSetting:
			Intent connectionIntent = new Intent(this, ConnectionSettingsActivity.class);
			connectionIntent.putExtra("backToLogin", true);
			startActivity(connectionIntent);

			retValue = true;
			break;

		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		}

		return retValue;
	}
	
	@Override
	protected void onResume(){
		super.callSuperOnResume();
	}
}

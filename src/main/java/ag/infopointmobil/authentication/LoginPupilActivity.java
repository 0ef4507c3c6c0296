/*
 * Pupil login screen. It checks the entered username and password through Authenticator.login. On
 * success it stores them in the session preferences, saves them for autologin if the checkbox is
 * ticked, and opens OverviewActivity. When networkStatus reports no network, the form is hidden
 * and a message names the configured connection type.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class LoginPupilActivity extends BaseActivity {

	private Authenticator authenticator = null;

	/**
	 * Marks the session as logged in before OverviewActivity starts. finish() is not called, so
	 * this screen stays below it.
	 */
	private void onLoginSuccess() {
		SharedPreferences.Editor editor = sessionPreferences.edit();
		editor.putBoolean("logged_in", true);
		editor.commit();
		Intent myIntent = new Intent(this, OverviewActivity.class);
		startActivity(myIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		authenticator = new Authenticator(getApplicationContext(), this.sessionPreferences);

		setContentView(R.layout.activity_login_pupil);

		final Button submitLogin = findViewById(R.id.submitLoginPupil);
		final TextView tvPleaseLogin = findViewById(R.id.tvPleaseLoginPupil);
		final EditText usernameField = findViewById(R.id.etUsername);
		final EditText passwordField = findViewById(R.id.etPassword);
		final CheckBox autologinCheckBox = findViewById(R.id.cbAutologin);

		// Only wifi and mobile get a message; any other setting keeps the layout's text. The
		// autologin checkbox stays visible.
		if (!this.networkStatus.isNetworkAvailable()) {
			if (this.networkStatus.getConnectionSetting().equals("wifi")) {
				tvPleaseLogin
						.setText("Es besteht keine WLAN-Internetverbindung!\n\nStellen Sie eine Verbindung her oder ändern Sie die Verbindungseinstellungen!");
			} else if (this.networkStatus.getConnectionSetting().equals("mobile")) {
				tvPleaseLogin
						.setText("Es besteht keine Mobilfunk-Internetverbindung!\n\nStellen Sie eine Verbindung her oder ändern Sie die Verbindungseinstellungen!");
			}
			submitLogin.setVisibility(View.INVISIBLE);
			usernameField.setVisibility(View.INVISIBLE);
			passwordField.setVisibility(View.INVISIBLE);
		} else {
			submitLogin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					boolean success = false;
					try {
					// automatic false sends the command authentication, which RequestTask leaves
					// unchanged in strict mode. The server therefore checks exactly the values
					// typed here.
					success = authenticator.login(usernameField.getText().toString(), passwordField.getText().toString(), false);
					} catch (NoConnectionException e) {
						Intent retry = new Intent(LoginPupilActivity.this, NoConnectionActivity.class);
						startActivity(retry);
						return;
					}
					if (success) {
						// Autologin data is saved only when the box is checked. Leaving it
						// unchecked keeps any data saved earlier.
						if (autologinCheckBox.isChecked()) {
							authenticator.saveCredentials(usernameField.getText().toString(), passwordField.getText().toString());
						}
						SharedPreferences.Editor editor = sessionPreferences.edit();
						// The plain values go into the session. RequestTask hashes the password
						// together with the username when it adds them to later strict-mode
						// requests.
						editor.putString("loggedInUsername", usernameField.getText().toString());
						editor.putString("loggedInPassword", passwordField.getText().toString());
						editor.commit();

						onLoginSuccess();
					} else {
						// Shown for a rejected login and also for a missing reply or a reply
						// without class.
						Toast.makeText(LoginPupilActivity.this, "Login fehlgeschlagen", Toast.LENGTH_LONG).show();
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
		// Both settings screens get backToLogin, the same as on LoginActivity; other items go to
		// BaseActivity.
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
	protected void onResume() {
		super.callSuperOnResume();
	}
}

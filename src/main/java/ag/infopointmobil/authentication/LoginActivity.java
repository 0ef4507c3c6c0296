/*
 * Entry login screen. On creation it runs Authenticator.autoLogin. If that succeeds while the
 * network is up, it copies the stored autologin data into the session preferences and opens
 * OverviewActivity. It also shows two buttons leading to the pupil (username and password) and
 * teacher (key) login screens. The options menu opens the configuration and connection settings
 * screens with a backToLogin extra.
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
import android.widget.Toast;

/**
 * Diese Klasse erstellt ein Fenster für die Loginseite
 * 
 */
public class LoginActivity extends BaseActivity {

	private Authenticator authenticator = null;

	/**
	 * Wird aufgerufen, wenn der Login erfolgreich war.
	 */
	private void onLoginSuccess() {
		SharedPreferences.Editor editor = sessionPreferences.edit();
		editor.putBoolean("logged_in", true);
		editor.commit();
		Intent myIntent = new Intent(this, OverviewActivity.class);
		startActivity(myIntent);
	}

	@Override
	public void onBackPressed() {
		// Back never returns to the previous activity: it sends the home screen intent, and
		// super.onBackPressed is not called.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		authenticator = new Authenticator(getApplicationContext(), sessionPreferences);

		Bundle extras = getIntent().getExtras();
		// RequestTask sets this extra when a strict-mode reply carries logout true.
		if (extras != null && extras.getBoolean("autologout")) {
			Toast.makeText(this, "Automatischer Logout!", Toast.LENGTH_LONG).show();
		}

		// Check if autologin is enabled
		AuthMethod result;
		try {
			// autoLogin contacts the server before any layout is set. On NoConnectionException
			// this activity is left without content and NoConnectionActivity opens.
			result = authenticator.autoLogin();
		} catch (NoConnectionException e) {
			startActivity(new Intent(this, NoConnectionActivity.class));
			return;
		}
		// The network check runs after the autologin request. A successful autologin is therefore
		// ignored when networkStatus reports no network.
		if (networkStatus.isNetworkAvailable() && result != AuthMethod.NO_AUTH) {
			// valid login data for json is stored in session
			SharedPreferences.Editor editor = sessionPreferences.edit();
			// RequestTask reads these session copies first in strict mode. USERNAME_PASSWORD falls
			// through into default, which adds nothing.
			switch (result) {
			case KEY:
				editor.putString("loggedInKey", preferences.getValue("autologinKey"));
				break;
			case USERNAME_PASSWORD:
				editor.putString("loggedInUsername", preferences.getValue("autologinUsername"));
				editor.putString("loggedInPassword", preferences.getValue("autologinPassword"));
			default:
				break;
			}
			editor.commit();

			// automatically start LoginSuccess activity if autologin is enabled
			onLoginSuccess();
		}

		// onCreate does not return after onLoginSuccess, so this layout and its buttons are still
		// set up beneath OverviewActivity.
		setContentView(R.layout.activity_login);

		Button btnPupilmode = findViewById(R.id.btnPupilmode);
		Button btnTeachermode = findViewById(R.id.btnTeachermode);
		btnPupilmode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(LoginActivity.this, LoginPupilActivity.class);
				startActivity(i);
			}
		});
		btnTeachermode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(LoginActivity.this, LoginTeacherActivity.class);
				startActivity(i);
			}
		});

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

/*
 * Checks login data against the server and keeps the autologin data in MapStorage under
 * autologinKey, autologinUsername and autologinPassword. checkKey and login each build a JSON
 * command and pass it, with the context and the method name "sendRequest()", to a new RequestTask.
 * They then block until that task returns its reply. A reply with error "noconnection" becomes a
 * NoConnectionException; otherwise the reply's class is written to the session preferences and its
 * authenticated flag is the result. autoLogin reads the stored data and picks which of the two
 * checks to run.
 */
package ag.infopointmobil.authentication;

import ag.infopointmobil.crypto.Sha1Util;
import ag.infopointmobil.errors.NoConnectionException;
import ag.infopointmobil.network.RequestTask;
import ag.infopointmobil.storage.MapStorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Diese Klasse stellt Hilfsmethoden zum Authentifizieren mit unserem InfoPortal zur Verfuegung
 *
 */

public class Authenticator {

	private Context context = null;
	private MapStorage settings = null;
	private SharedPreferences session = null;

	public Authenticator(Context context, SharedPreferences session) {
		this.context = context;
		settings = new MapStorage(context);
		this.session = session;
	}

	/**
	 * Logt den Benutzer mithilfe eines Schlüssels oder mithilfe von Nutzername und Passwort ein.
	 * 
	 * @return - die erfolgreiche Loginmethode, ansonsten NO_AUTH
	 * @throws NoConnectionException 
	 */
	public AuthMethod autoLogin() throws NoConnectionException {		
		// A stored key that is not empty always wins. If the server rejects it, the stored
		// username and password are never tried and NO_AUTH is returned.
		String key = settings.getValue("autologinKey");
		if (key != null && key.length() > 0) {
			if (checkKey(key)) {
				return AuthMethod.KEY;
			}
		} else {
			String username = settings.getValue("autologinUsername");
			String password = settings.getValue("autologinPassword");

			// Both values must be non-null and non-empty. automatic is true here, so login sends
			// the command authenticationAutomatic.
			if (username != null && password != null && username.length() > 0 && password.length() > 0) {
				if (login(username, password, true)) {
					return AuthMethod.USERNAME_PASSWORD;
				}
			}
		}

		return AuthMethod.NO_AUTH;
	}

	/**
	 * Speichert die Autologin-Daten
	 * 
	 * @param username das zu speichernde Nutzername
	 * @param password das zu speichernde Passwort
	 */
	public void saveCredentials(String username, String password) {
		settings.putValue("autologinUsername", username);
		settings.putValue("autologinPassword", password);
	}

	/**
	 * Vergleicht den uebergebenen Schluessel mit dem auf dem Server gespeicherten Schluessel
	 * 
	 * @param key Der zu pruefende Schluessel
	 * @return true falls der uebergebene Schluessel korrekt ist
	 * @throws NoConnectionException 
	 */
	public boolean checkKey(String key) throws NoConnectionException {
		JSONObject json = new JSONObject();
		try {
			json.put("command", "authentication");
			json.put("key", key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("Login", "CheckLogin with key");
		Object[] pdata = new Object[3];
		pdata[0] = this.context;
		pdata[1] = "sendRequest()";
		pdata[2] = json;
		Log.d("Login", "CheckLogin with command: " + json.optString("command"));
		RequestTask worker = new RequestTask();
		Object result = null;
		try {
			// get() blocks until RequestTask.doInBackground returns. An interrupt, an exception in
			// the task, or a missing requestURL (doInBackground then returns null) leaves result
			// null, which counts as not authenticated.
			result = worker.execute(pdata).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		if (result == null) {
			return false;
		}

		JSONObject jsonResult = (JSONObject) result;
		try {
			// getString throws JSONException when the reply has no error entry, and the empty
			// catch treats that as no error. RequestTask builds the noconnection entry when the
			// POST fails with an IOException.
			if (jsonResult.getString("error") != null && jsonResult.getString("error").equals("noconnection"))
				throw new NoConnectionException();
		} catch (JSONException e) {}
		boolean authenticated = false;
		try {
			// class is read before authenticated. If the reply lacks class, getString throws,
			// nothing is committed and false is returned. For example, {"authenticated":true}
			// gives false.
			SharedPreferences.Editor editor = session.edit();
			editor.putString("loggedInClass", jsonResult.getString("class"));
			editor.commit();

			authenticated = jsonResult.getBoolean("authenticated");
		} catch (JSONException e) {}

		return authenticated;
	}

	/**
	 * Vergleicht den uebergebenen Nutzername und das Passwort mit dem auf dem Server gespeicherten Schluessel
	 * 
	 * @param username der zu pruefende Nutzername
	 * @param password das zu pruefende Passwort
	 * @param automatic <code>false</code>, wenn ein manueller Login ausgefuehrt wird, sonst <code>true</code>
	 * @return <code>true</code>, falls der uebergebene Nutzername und das Passwort korrekt sind
	 * @throws NoConnectionException 
	 */
	public boolean login(String username, String password, boolean automatic) throws NoConnectionException {
		JSONObject json = new JSONObject();
		try {
			if (automatic)
				json.put("command", "authenticationAutomatic");
			else
				json.put("command", "authentication");
			json.put("username", username);
			// The password is sent as Sha1Util.sha1 of password followed by username; for example,
			// user "max" with password "abc" hashes "abcmax". RequestTask builds the strict-mode
			// password the same way.
			json.put("password", Sha1Util.sha1(password + username));
			json.put("imei", ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Object[] pdata = new Object[3];
		pdata[0] = this.context;
		pdata[1] = "sendRequest()";
		pdata[2] = json;
		Log.d("Login", "CheckLogin with command: " + json.optString("command"));
		RequestTask worker = new RequestTask();
		Object result = null;
		try {
			result = worker.execute(pdata).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		if (result == null) {
			return false;
		}
		

		JSONObject jsonResult = (JSONObject) result;
		try {
			if (jsonResult.getString("error") != null && jsonResult.getString("error").equals("noconnection"))
				throw new NoConnectionException();
		} catch (JSONException e) {}
		boolean authenticated = false;
		try {
			SharedPreferences.Editor editor = session.edit();
			editor.putString("loggedInClass", jsonResult.getString("class"));
			editor.commit();

			authenticated = jsonResult.getBoolean("authenticated");
		} catch (JSONException e) {}

		return authenticated;
	}

	/**
	 * Speichert den übergebenen Schlüssel. 
	 * @param key zu speichernder Schlüssel
	 */
	public void saveKey(String key) {
		// Once a key is saved, autoLogin uses it in preference to any saved username and password.
		settings.putValue("autologinKey", key);
	}
}

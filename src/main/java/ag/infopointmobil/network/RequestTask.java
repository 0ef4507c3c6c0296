/*
 * Runs server requests off the UI thread as an AsyncTask. Its parameters are the Context, a method
 * name, a JSONObject and an optional Boolean for redirectOnLogout. doInBackground reads requestURL
 * and the session preferences, then chooses one of two paths. sendRequest may add session
 * credentials, posts the JSON encrypted with AesCipher, then decrypts and parses the reply.
 * postJson alone returns the HttpEntity unread. A failed connection becomes the reply
 * {"error":"noconnection"}, which Authenticator turns into a NoConnectionException.
 */
package ag.infopointmobil.network;

import ag.infopointmobil.authentication.LoginActivity;
import ag.infopointmobil.crypto.AesCipher;
import ag.infopointmobil.errors.NoConnectionException;
import ag.infopointmobil.settings.XMLConfigActivity;
import ag.infopointmobil.storage.MapStorage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stellt den Kommunikationskanal zwischen App-Client und infopointmobil-Server dar
 *
 */

public class RequestTask extends AsyncTask<Object, Void, Object> {
	/**
	 * doInBackground sets these fields first; postJson and sendRequest are reached only from
	 * there.
	 */
	private Context context = null;
	private MapStorage settings = null;
	private String serverUrl = null;
	private SharedPreferences preferences = null;

	/**
	 * Schickt eine HTTP-Anfrage in JSON-Form.
	 * 
	 * @param json Das JSONObject, das an den Server geschickt werden soll.
	 * @return Einen Stream von Daten
	 */
	private HttpEntity postJson(JSONObject json) throws NoConnectionException {

		// Create a new HttpClient and Header
		HttpResponse response = null;
		HttpEntity entity = null;
		
		// Zeit für connection und socket nachsehen
		BasicHttpParams httpParameters = new BasicHttpParams();
		// All limits are in milliseconds: 5000 to get a connection from the manager, 3000 to
		// connect, and 3000 while waiting for data.
		ConnManagerParams.setTimeout(httpParameters, 5000L);

		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 3000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 3000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		
		HttpPost httppost = new HttpPost(serverUrl);
		
		

		// Add your data
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		AesCipher aesCipher = new AesCipher();
		// The whole request travels as one form field named json, holding the AesCipher encryption
		// of the JSON text. sendRequest decrypts the reply with the same class.
		nameValuePairs.add(new BasicNameValuePair("json", aesCipher.encrypt(json.toString())));
		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// Execute HTTP Post Request
		try {
			// ClientProtocolException is a subclass of IOException, so it must be caught first. It
			// leaves response null, and null is returned. Every other IOException becomes
			// NoConnectionException.
			response = httpclient.execute(httppost);

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			throw new NoConnectionException();
		}

		if (response != null) {
			entity = response.getEntity();
		}

		return entity;
	}

	private JSONObject sendRequest(JSONObject request, boolean redirectOnLogout) {
		JSONObject jsonResult = null;

		// json um username und pw erweitern!
		if (settings.getValue("strict_mode") != null && settings.getValue("strict_mode").equals("true")) {
			try {
				if (request.getString("command") != null && !request.getString("command").equals("authentication")) {
					String key = preferences.getString("loggedInKey", "");
					if (key.equals(""))
						key = settings.getValue("autologinKey");
	
					String username = preferences.getString("loggedInUsername", "");
					if (username.equals(""))
						username = settings.getValue("autologinUsername");
	
					String password = preferences.getString("loggedInPassword", "");
					if (password.equals(""))
						password = settings.getValue("autologinPassword");
					request.put("key", (key == null ? "" : key));
					request.put("username", (username == null ? "" : username));
					// Hashed as in Authenticator.login, from password plus username. A null
					// password becomes an empty string without hashing.
					request.put("password", (password == null ? "" : ag.infopointmobil.crypto.Sha1Util.sha1(password + username)));
					request.put("imei", ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
			   	}
			} catch (JSONException e) {
				System.err.println("Error while adding username or password in strict-mode!");
				e.printStackTrace();
			}
		}

		// only the command is logged, the request may carry credentials
		Log.d("Communication", "Request: " + request.optString("command"));

		InputStream inputStream = null;

		try {
			HttpEntity entity = postJson(request);
			if (entity != null) {
				inputStream = entity.getContent();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoConnectionException e) {
			// This marker object lets callers tell a failed connection apart from a missing reply.
			try {
				return new JSONObject("{\"error\":\"noconnection\"}");
			} catch (JSONException json_e) {
				return null;
			}
		}

		if (inputStream != null) {
			// convert response to string
			BufferedReader ireader = null;
			try {
				// Each line read gets a newline appended, so the text passed to decrypt ends with
				// one.
				ireader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			StringBuilder sbuilder = new StringBuilder();

			String line = null;
			try {
				while ((line = ireader.readLine()) != null) {
					sbuilder.append(line + "\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			String jsonServerString = sbuilder.toString();
			String jsonString;
			AesCipher aesCipher = new AesCipher();
			jsonString = aesCipher.decrypt(jsonServerString);

			try {
				inputStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			// only the length is logged, the answer may carry personal data
			Log.d("Communication", "Result: " + jsonString.length() + " chars");

			// try parse the string to a JSON object
			try {
				jsonResult = new JSONObject(jsonString);

				// check for autologout from server (if authentication has been failed)
				if (settings.getValue("strict_mode") != null && settings.getValue("strict_mode").equals("true") && !jsonResult.isNull("logout")) {
					Boolean logout = jsonResult.getBoolean("logout");
					jsonResult.remove("logout");

					if (redirectOnLogout && logout != null && logout) {
						Intent intent = new Intent(context, LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intent.putExtra("autologout", true);
						context.startActivity(intent);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		// null when there was no entity, the text was not valid JSON, or a ClientProtocolException
		// occurred.
		return jsonResult;
	}

	
	/**
	 * Der zu ausfuehrende Code im Hintergrund.
	 * 
	 * @return - Object Result: can either be a JSON object (result of infoportal
	 *         communication) or an HttpEntity
	 */
	@Override
	protected Object doInBackground(Object... params) {
		context = (Context) params[0];
		boolean redirectOnLogout = true;
		settings = new MapStorage(context);
		preferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
		serverUrl = this.settings.getValue("requestURL");
		String methodname = (String) params[1];
		// Without a fourth parameter, the logout redirect stays on.
		if (params.length > 3)
			redirectOnLogout = (Boolean) params[3];
		
		// Without requestURL the configuration screen opens and null is returned, which
		// Authenticator treats as a failed login.
		if (serverUrl == null) {
			Intent intent = new Intent(context, XMLConfigActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else {

			if (methodname.equals("sendRequest()")) {

				JSONObject json = (JSONObject) params[2];

				return sendRequest(json, redirectOnLogout);
			} else if (methodname.equals("getHTTPResponseEntityByPost")) {
				HttpEntity entity = null;
				try {
					entity = postJson((JSONObject) params[2]);
				} catch (NoConnectionException e1) {
					try {
						return new JSONObject("{\"error\":\"noconnection\"}");
					} catch (JSONException e) {
						return null;
					}
				}

				return entity;
			}
		}

		// Also reached for an unknown method name.
		return null;
	}

}

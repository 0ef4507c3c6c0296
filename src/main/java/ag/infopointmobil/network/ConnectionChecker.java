/*
 * Decides whether the app may use the network, based on the connectionSetting stored in
 * MapStorage. With wifi it checks the Wi-Fi network, and with mobile it checks mobile data and the
 * mobile network through ConnectivityManager.
 */
package ag.infopointmobil.network;

import ag.infopointmobil.storage.MapStorage;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.reflect.Method;

/**
 * Diese Klasse behandelt das Checken und Erkennen von Netzwerk-Verbindungen
 *
 */
public class ConnectionChecker {
	private Context context = null;
	private MapStorage settings = null;

	/**
	 * Konstruktor des ConnectionCheckers
	 *
	 * @param context - der Anwendungscontext in welchem der Checker aktiv ist
	 */
	public ConnectionChecker(Context context) {
		this.context = context;
		settings = new MapStorage(context);
	}

	/**
	 * Prueft, ob momentan eine Netzwerkverbindung (wahlweise W-LAN oder Mobilfunk) besteht
	 *
	 * @return true wenn eine Netzverbindung besteht, ansonsten false
	 */
	public boolean isNetworkAvailable() {
		// No stored setting gives true without any check. A setting other than wifi or mobile
		// gives false.
		String setting = getConnectionSetting();
		if (setting == null) {
			return true;
		} else if (setting.equals("wifi")) {
			return isWifiConnected();
		} else if (setting.equals("mobile")) {
			return isMobileConnected();
		}
		return false;
	}

	/**
	 * Gibt die momentan eingestellte Verbindungsart zurueck
	 *
	 * @return ein String mit Informationen ueber die eingestellte Verbindungsart
	 */
	public String getConnectionSetting() {
		return settings.getValue("connectionSetting");
	}

	/**
	 * Ueberprueft, ob momentan ein W-LAN Netzwerk verbunden ist
	 *
	 * @return true wenn eine W-LAN Verbindung besteht, ansonsten false
	 */
	public boolean isWifiConnected() {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = null;
		if (connManager != null) {
			mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		}
		// A missing ConnectivityManager or no Wi-Fi NetworkInfo gives false.
		return (mWifi == null) ? false : mWifi.isConnected();
	}

	/**
	 * Ueberprueft, ob momentan eine Mobilfunkverbindung besteht
	 *
	 * @return true falls eine mobile Verbindung besteht, ansonsten false
	 */
	public boolean isMobileConnected() {
		ConnectivityManager connMngr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
            // getMobileDataEnabled is looked up by reflection on the manager's runtime class, and
            // getDeclaredMethod finds it only if that class declares it itself. Any failure lands
            // in the catch and gives false; this includes a null manager, whose getClass call
            // throws.
            Method getMobileDataEnabledMethod = Class.forName(connMngr
                    .getClass().getName())
                    .getDeclaredMethod("getMobileDataEnabled");
            getMobileDataEnabledMethod.setAccessible(true);
            // Disabled mobile data gives false even when a mobile network is connected.
            if (!(Boolean) getMobileDataEnabledMethod.invoke(connMngr)) { // mobile data not enabled
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
		// Only the CONNECTED state counts, so CONNECTING gives false.
		NetworkInfo mMobile = connMngr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return (mMobile == null) ? false : mMobile.getState() == NetworkInfo.State.CONNECTED;
	}
}

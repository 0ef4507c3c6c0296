/*
 * Checked exception with a fixed message saying no internet connection exists.
 */
package ag.infopointmobil.errors;

public class NoConnectionException extends Exception {

	public NoConnectionException() {
		super("No internet connection available!");
	}

}

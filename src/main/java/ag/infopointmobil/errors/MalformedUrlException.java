/*
 * Checked exception with a fixed message saying a given URL is malformed.
 */
package ag.infopointmobil.errors;

public class MalformedUrlException extends Exception {

	public MalformedUrlException() {
		super("The URL given is malformed!");
	}

}

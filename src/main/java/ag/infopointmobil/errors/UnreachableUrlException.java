/*
 * Checked exception with a fixed message saying a URL is wrong or not responding.
 */
package ag.infopointmobil.errors;

public class UnreachableUrlException extends Exception {

	public UnreachableUrlException() {
		super("The given URL is not correct or not responding");
	}

}

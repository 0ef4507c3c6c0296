/*
 * Checked exception with a fixed message reporting XML that failed to parse.
 */
package ag.infopointmobil.errors;

public class XmlParseException extends Exception {

	public XmlParseException() {
		super("The XML parsed is invalid!");
	}

}

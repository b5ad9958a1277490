/*
 * Stand-in for the XDR runtime library, which no package registry serves: the error of a
 * message that can't be encoded or decoded.
 */
package XDR;

public class XDRException extends Exception {

	public XDRException(String message) {
		super(message);
	}
}

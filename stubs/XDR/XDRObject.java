/*
 * Stand-in for the XDR runtime library, which no package registry serves: the base of every XDR
 * message and structure, which writes and reads its fields in order.
 */
package XDR;

import java.io.IOException;

public abstract class XDRObject {

	public abstract void write(XDRWriter out) throws XDRException;

	public abstract void read(XDRReader in) throws XDRException;

	public byte[] Save() throws IOException, XDRException {
		XDRWriter out = new XDRWriter();
		write(out);
		return out.toByteArray();
	}

	public void Load(byte[] data) throws IOException, XDRException {
		if (data == null) {
			throw new XDRException("No data");
		}
		read(new XDRReader(data));
	}
}

/*
 * Stand-in for the XDR runtime library, which no package registry serves: reads what XDRWriter
 * writes, and fails on data that ends too soon.
 */
package XDR;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class XDRReader {

	private final ByteBuffer mIn;

	public XDRReader(byte[] data) {
		mIn = ByteBuffer.wrap(data);
	}

	private void need(int count) throws XDRException {
		if (count < 0 || mIn.remaining() < count) {
			throw new XDRException("Data ends too soon");
		}
	}

	public int readInt() throws XDRException {
		need(4);
		return mIn.getInt();
	}

	public long readHyper() throws XDRException {
		need(8);
		return mIn.getLong();
	}

	public boolean readBoolean() throws XDRException {
		return readInt() != 0;
	}

	public String readString() throws XDRException {
		int length = readInt();
		need(length + (4 - length % 4) % 4);
		byte[] bytes = new byte[length];
		mIn.get(bytes);
		mIn.position(mIn.position() + (4 - length % 4) % 4);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}

/*
 * Stand-in for the XDR runtime library, which no package registry serves: writes big-endian
 * 4-byte ints, 8-byte hypers, and UTF-8 strings counted and padded to 4 bytes.
 */
package XDR;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class XDRWriter {

	private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();

	public void writeInt(int value) {
		mOut.write(value >>> 24);
		mOut.write(value >>> 16);
		mOut.write(value >>> 8);
		mOut.write(value);
	}

	public void writeHyper(long value) {
		writeInt((int) (value >>> 32));
		writeInt((int) value);
	}

	public void writeBoolean(boolean value) {
		writeInt(value ? 1 : 0);
	}

	/** Null is written as the empty string. */
	public void writeString(String value) {
		byte[] bytes = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
		writeInt(bytes.length);
		mOut.write(bytes, 0, bytes.length);
		for (int i = bytes.length; i % 4 != 0; i++) {
			mOut.write(0);
		}
	}

	public byte[] toByteArray() {
		return mOut.toByteArray();
	}
}

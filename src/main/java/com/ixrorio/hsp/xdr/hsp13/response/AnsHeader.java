/*
 * Decodes a 64-bit transaction number, then a 32-bit status, in the same order that write uses. An
 * encoded header therefore decodes to equal fields.
 */
package com.ixrorio.hsp.xdr.hsp13.response;

import XDR.XDRException;
import XDR.XDRObject;
import XDR.XDRReader;
import XDR.XDRWriter;

/**
 * The header of every mashup answer: the request's transaction number and a status, 0 for
 * success.
 */
public class AnsHeader extends XDRObject {

	public long transactionId;
	public int status;

	@Override
	public void write(XDRWriter out) {
		out.writeHyper(transactionId);
		out.writeInt(status);
	}

	@Override
	public void read(XDRReader in) throws XDRException {
		transactionId = in.readHyper();
		status = in.readInt();
	}
}

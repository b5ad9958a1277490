/*
 * Writes the transaction number as one XDR hyper, a 64-bit integer. read must take the fields in
 * the same order that write puts them.
 */
package com.ixrorio.hsp.xdr.hsp13.request;

import XDR.XDRException;
import XDR.XDRObject;
import XDR.XDRReader;
import XDR.XDRWriter;

/**
 * The header of every mashup request: the transaction number that the answer echoes.
 */
public class ReqHeader extends XDRObject {

	public long transactionId;

	@Override
	public void write(XDRWriter out) {
		out.writeHyper(transactionId);
	}

	@Override
	public void read(XDRReader in) throws XDRException {
		transactionId = in.readHyper();
	}
}

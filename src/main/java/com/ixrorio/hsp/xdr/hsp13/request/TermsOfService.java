/*
 * Sends one item as two XDR strings in fixed order, category then answer, with the answer as text
 * rather than a boolean.
 */
package com.ixrorio.hsp.xdr.hsp13.request;

import XDR.XDRException;
import XDR.XDRObject;
import XDR.XDRReader;
import XDR.XDRWriter;

/**
 * One answer sent to the mashup service: a category and "Y" or "N".
 */
public class TermsOfService extends XDRObject {

	public String category;
	public String answer;

	@Override
	public void write(XDRWriter out) {
		out.writeString(category);
		out.writeString(answer);
	}

	@Override
	public void read(XDRReader in) throws XDRException {
		category = in.readString();
		answer = in.readString();
	}
}

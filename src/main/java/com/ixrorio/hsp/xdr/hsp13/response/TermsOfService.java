/*
 * Four XDR strings in fixed order. The request item carries only the first two, so the two classes
 * cannot stand in for each other on the wire.
 */
package com.ixrorio.hsp.xdr.hsp13.response;

import XDR.XDRException;
import XDR.XDRObject;
import XDR.XDRReader;
import XDR.XDRWriter;

/**
 * One stored answer: a category, "Y" or "N", and when it was first given and last changed.
 */
public class TermsOfService extends XDRObject {

	public String category;
	public String answer;
	public String firstDate;
	public String modDate;

	@Override
	public void write(XDRWriter out) {
		out.writeString(category);
		out.writeString(answer);
		out.writeString(firstDate);
		out.writeString(modDate);
	}

	@Override
	public void read(XDRReader in) throws XDRException {
		category = in.readString();
		answer = in.readString();
		firstDate = in.readString();
		modDate = in.readString();
	}
}

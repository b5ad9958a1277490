/*
 * Encodes the request as header, game number, member number and getter flag, then a count and the
 * terms. read mirrors write field for field, so the order here fixes the wire layout.
 */
package com.ixrorio.hsp.xdr.hsp13.request;

import XDR.XDRException;
import XDR.XDRObject;
import XDR.XDRReader;
import XDR.XDRWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads (isGetter) or saves (tosList) a member's terms of service on the mashup service.
 */
public class ReqTermsOfService extends XDRObject {

	public ReqHeader header = new ReqHeader();
	public int gameNo;
	public long memberNo;
	public boolean isGetter;
	public List<TermsOfService> tosList = new ArrayList<TermsOfService>();

	@Override
	public void write(XDRWriter out) {
		header.write(out);
		out.writeInt(gameNo);
		out.writeHyper(memberNo);
		out.writeBoolean(isGetter);
		// The count goes before the items, so an empty list writes only 0.
		out.writeInt(tosList.size());
		for (TermsOfService term : tosList) {
			term.write(out);
		}
	}

	@Override
	public void read(XDRReader in) throws XDRException {
		header.read(in);
		gameNo = in.readInt();
		memberNo = in.readHyper();
		isGetter = in.readBoolean();
		// Cleared first, so decoding into a used object replaces its terms instead of appending to
		// them.
		tosList.clear();
		for (int count = in.readInt(); count > 0; count--) {
			TermsOfService term = new TermsOfService();
			term.read(in);
			tosList.add(term);
		}
	}
}

/*
 * Decodes the header, then a counted list of stored terms. The list is cleared first, so a reused
 * object holds only the latest answer's terms.
 */
package com.ixrorio.hsp.xdr.hsp13.response;

import XDR.XDRException;
import XDR.XDRObject;
import XDR.XDRReader;
import XDR.XDRWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * The mashup service's answer to ReqTermsOfService: the member's stored terms.
 */
public class AnsTermsOfService extends XDRObject {

	public AnsHeader header = new AnsHeader();
	public List<TermsOfService> tosList = new ArrayList<TermsOfService>();

	@Override
	public void write(XDRWriter out) {
		header.write(out);
		out.writeInt(tosList.size());
		for (TermsOfService term : tosList) {
			term.write(out);
		}
	}

	@Override
	public void read(XDRReader in) throws XDRException {
		header.read(in);
		tosList.clear();
		// A count of zero or less reads no items.
		for (int count = in.readInt(); count > 0; count--) {
			TermsOfService term = new TermsOfService();
			term.read(in);
			tosList.add(term);
		}
	}
}

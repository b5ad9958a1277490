package com.ixrorio.hsp.core;

import com.ixrorio.hsp.HSPResult;

/**
 * Receives the answer to a mashup request, on the thread that ran the request.
 */
public interface HSPResHandler {

	/**
	 * @param context the request message that was sent
	 * @param result success, or why no answer came
	 * @param resData the answer's bytes, null unless result is success
	 */
	void onReceive(Object context, HSPResult result, byte[] resData);
}

/*
 * Sends mashup messages on the SDK's one pool thread. makeHeader numbers each request and request
 * encodes and posts it. The caller's handler then gets one call with the answer bytes, which load
 * decodes into an answer object.
 */
package com.ixrorio.hsp.core;

import XDR.XDRObject;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.mashup.HSPMashupService;
import com.ixrorio.hsp.ui.UiThreadUtil;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.xdr.hsp13.request.ReqHeader;

import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Builds, sends and reads the messages of the HSP mashup service.
 */
public class MashupMessageUtil {

	private static final String TAG = MashupMessageUtil.class.getSimpleName();

	/**
	 * Shared by all requests; incrementAndGet makes numbers start at 1 and rise by 1 across
	 * threads.
	 */
	private static final AtomicLong sTransactionId = new AtomicLong();

	/**
	 * Gives the request a new transaction number, which the answer echoes.
	 */
	public static void makeHeader(ReqHeader header) {
		header.transactionId = sTransactionId.incrementAndGet();
	}

	/**
	 * Decodes data into message; on bad data it logs a warning and leaves what was decoded so far.
	 */
	public static void load(XDRObject message, byte[] data) {
		try {
			// Load may have filled some fields before it failed, so the object can hold a mix of
			// decoded and default values.
			message.Load(data);
		} catch (Exception e) {
			Log.w(TAG, "Failed to load " + message.getClass().getSimpleName() + " : " + e.getMessage());
		}
	}

	/**
	 * Sends message on the pool and hands the answer to handler: success with the answer's bytes,
	 * 4098 on a timeout or no answer, 61441 on another error.
	 */
	public static void request(final XDRObject message, final HSPResHandler handler) {
		HSPThreadPoolManager.execute(new Runnable() {
			@Override
			public void run() {
				HSPResult result;
				byte[] resData = null;
				try {
					// Save runs here on the pool thread, so an encoding failure also ends up as
					// 61441 below.
					resData = HSPMashupService.requestSync(message.Save());
					result = resData != null ? HSPResult.getSuccessResult("HSPSERVICE")
							: HSPResult.getResult("HSPSERVICE", 4098, "No answer from mashup service.");
				} catch (SocketTimeoutException e) {
					result = HSPResult.getResult("HSPSERVICE", 4098, "Timeout : " + e.getMessage());
				} catch (Exception e) {
					result = HSPResult.getResult("HSPSERVICE", 61441, "Exception : " + e.getMessage());
				}
				final HSPResult finalResult = result;
				final byte[] finalResData = resData;
				Runnable delivery = new Runnable() {
					@Override
					public void run() {
						handler.onReceive(message, finalResult, finalResData);
					}
				};
				// UI handlers are posted to the main looper. Any other handler runs on the pool
				// thread and holds up the next queued task until it returns.
				if (handler instanceof HSPUiResHandler) {
					UiThreadUtil.runOnUiThread(delivery);
				} else {
					delivery.run();
				}
			}
		});
	}
}

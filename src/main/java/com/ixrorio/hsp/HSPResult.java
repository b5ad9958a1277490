/*
 * Carries one SDK call's outcome to its callback. The factory overloads default detail to 0 and
 * message to null, so getResult(service, 4098, "Timeout") has detail 0. Only code decides
 * isSuccess, so code 0 with a nonzero detail still counts as success.
 */
package com.ixrorio.hsp;

/**
 * The result of an SDK call: the service that answered, a code (0 is success), an optional
 * detail code (an HTTP status or a server's status) and a message.
 */
public class HSPResult {

	private final String mService;
	private final int mCode;
	private final int mDetail;
	private final String mMessage;

	private HSPResult(String service, int code, int detail, String message) {
		mService = service;
		mCode = code;
		mDetail = detail;
		mMessage = message;
	}

	public static HSPResult getResult(String service, int code) {
		return new HSPResult(service, code, 0, null);
	}

	public static HSPResult getResult(String service, int code, String message) {
		return new HSPResult(service, code, 0, message);
	}

	public static HSPResult getResult(String service, int code, int detail) {
		return new HSPResult(service, code, detail, null);
	}

	public static HSPResult getResult(String service, int code, int detail, String message) {
		return new HSPResult(service, code, detail, message);
	}

	public static HSPResult getSuccessResult(String service) {
		return new HSPResult(service, 0, 0, null);
	}

	public boolean isSuccess() {
		return mCode == 0;
	}

	public int getCode() {
		return mCode;
	}

	@Override
	public String toString() {
		// Tests search this text, so the message, such as one naming the queue file, has to stay
		// in it.
		return "HSPResult[service=" + mService + ", code=" + mCode + ", detail=" + mDetail
				+ ", message=" + mMessage + "]";
	}
}

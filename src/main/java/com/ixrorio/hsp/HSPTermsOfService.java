/*
 * Public-field record of one terms answer; the two constants are the category names the SDK's
 * callers pass in.
 */
package com.ixrorio.hsp;

/**
 * A member's answer to one category of the terms of service.
 */
public class HSPTermsOfService {

	public static final String agreedIxrorioPolicy = "agreedIxrorioPolicy";
	public static final String agreedProvidePaycoWithPrivacy = "agreedProvidePaycoWithPrivacy";

	public String category;
	public boolean answer;
	public String firstDate;
	public String modDate;
}

/*
 * Stand-in for the HSP servers, which can't be had here. It serves on 127.0.0.1, at a port of its
 * own choosing:
 * - /mashup, the mashup server's terms-of-service message: it decodes ReqTermsOfService, keeps
 *   each game's members' answers with their first and modification dates, and answers
 *   AnsTermsOfService with the stored list (status 0), or a nonzero status for a member number
 *   below 1;
 * - /privacy, the member server's privacy-providing agreement URL: a GET with client_id,
 *   prmtInfoRcvYn and access_token; it records the answer and replies resultCode 0, or a nonzero
 *   resultCode when a parameter is missing.
 * The example and the tests start it and point the SDK's settings at its addresses.
 */
package com.ixrorio.hsp.server;

import XDR.XDRException;

import com.ixrorio.hsp.util.HttpUtil;
import com.ixrorio.hsp.xdr.hsp13.request.ReqTermsOfService;
import com.ixrorio.hsp.xdr.hsp13.response.AnsTermsOfService;
import com.ixrorio.hsp.xdr.hsp13.response.TermsOfService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class HSPServerStandIn {

	/** The mashup status for a request that names no member. */
	public static final int STATUS_NO_MEMBER = 1;

	private static final String[] PRIVACY_PARAMS = {"client_id", "prmtInfoRcvYn", "access_token"};

	private final HttpServer mServer;
	/** "gameNo/memberNo" to the member's answers by category. */
	private final Map<String, Map<String, TermsOfService>> mTerms =
			new HashMap<String, Map<String, TermsOfService>>();
	/** "client_id/access_token" to the last Y/N answer. */
	private final Map<String, String> mPrivacyAnswers = new HashMap<String, String>();

	public HSPServerStandIn() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/mashup", exchange -> handleMashup(exchange));
		mServer.createContext("/privacy", exchange -> handlePrivacy(exchange));
		mServer.start();
	}

	public String getMashupUrl() {
		return getBaseUrl() + "/mashup";
	}

	public String getPrivacyProvidingAgreementUrl() {
		return getBaseUrl() + "/privacy";
	}

	private String getBaseUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public synchronized String getPrivacyAnswer(String clientId, String accessToken) {
		return mPrivacyAnswers.get(clientId + "/" + accessToken);
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handleMashup(HttpExchange exchange) throws IOException {
		ReqTermsOfService request = new ReqTermsOfService();
		try {
			request.Load(HttpUtil.readAll(exchange.getRequestBody()));
			reply(exchange, 200, answer(request).Save());
		} catch (XDRException e) {
			reply(exchange, 400, e.getMessage().getBytes("UTF-8"));
		}
	}

	private synchronized AnsTermsOfService answer(ReqTermsOfService request) {
		AnsTermsOfService answer = new AnsTermsOfService();
		answer.header.transactionId = request.header.transactionId;
		if (request.memberNo < 1) {
			answer.header.status = STATUS_NO_MEMBER;
			return answer;
		}
		String member = request.gameNo + "/" + request.memberNo;
		Map<String, TermsOfService> stored = mTerms.get(member);
		if (stored == null) {
			stored = new LinkedHashMap<String, TermsOfService>();
			mTerms.put(member, stored);
		}
		if (!request.isGetter) {
			String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			for (com.ixrorio.hsp.xdr.hsp13.request.TermsOfService term : request.tosList) {
				TermsOfService entry = stored.get(term.category);
				if (entry == null) {
					entry = new TermsOfService();
					entry.category = term.category;
					entry.firstDate = now;
					stored.put(term.category, entry);
				}
				entry.answer = term.answer;
				entry.modDate = now;
			}
		}
		answer.tosList.addAll(stored.values());
		return answer;
	}

	private void handlePrivacy(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] nameValue = pair.split("=", 2);
			params.put(URLDecoder.decode(nameValue[0], "UTF-8"),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
		}
		int resultCode = 0;
		String resultMessage = "SUCCESS";
		for (String name : PRIVACY_PARAMS) {
			String value = params.get(name);
			if (value == null || value.isEmpty()) {
				resultCode = -1;
				resultMessage = "Missing parameter : " + name;
			}
		}
		if (resultCode == 0) {
			synchronized (this) {
				mPrivacyAnswers.put(params.get("client_id") + "/" + params.get("access_token"),
						params.get("prmtInfoRcvYn"));
			}
		}
		try {
			JSONObject header = new JSONObject().put("resultCode", resultCode)
					.put("resultMessage", resultMessage);
			reply(exchange, 200, new JSONObject().put("header", header).toString().getBytes("UTF-8"));
		} catch (JSONException e) {
			reply(exchange, 500, new byte[0]);
		}
	}

	private static void reply(HttpExchange exchange, int statusCode, byte[] body) throws IOException {
		exchange.sendResponseHeaders(statusCode, body.length > 0 ? body.length : -1);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}

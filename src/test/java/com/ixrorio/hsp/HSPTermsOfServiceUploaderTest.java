/*
 * Robolectric tests of HSPTermsOfServiceUploader against HSPServerStandIn. They check result
 * codes, the returned terms, and the JSON queue file that keeps unsent answers per member number.
 * Every call is awaited through Answer, and the queue file is read only after the SDK pool drains.
 */
package com.ixrorio.hsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.ixrorio.hsp.core.HSPServiceDomain;
import com.ixrorio.hsp.example.Answer;
import com.ixrorio.hsp.example.ExampleGame;
import com.ixrorio.hsp.server.HSPServerStandIn;
import com.ixrorio.hspls.api.AuthDataManager;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class HSPTermsOfServiceUploaderTest {

	private static final String POLICY = HSPTermsOfService.agreedIxrorioPolicy;
	private static final String PRIVACY = HSPTermsOfService.agreedProvidePaycoWithPrivacy;

	private HSPServerStandIn mServer;
	private File mQueue;

	@Before
	public void setUp() throws Exception {
		// Building the Activity runs Game.onCreate, which calls HSPCore.createInstance, so
		// getInstance works below.
		ExampleGame.Game game = Robolectric.buildActivity(ExampleGame.Game.class).setup().get();
		mQueue = new File(game.getFilesDir(), "hsptermsofservice.json");
		mServer = new HSPServerStandIn();
		// Sets the starting state: a non-Kakao TOAST game, with member 7 logged in, not as guest,
		// and holding a token. Each test changes one part of this to reach one result.
		HSPServiceDomain.setMashupServerUrl(mServer.getMashupUrl());
		HSPServiceDomain.setKakaoGame(false);
		launch("TOAST", "client-1");
		AuthDataManager.setAutoLoginToken("token-7");
		HSPCore.getInstance().setLoginMember(7, false);
	}

	@After
	public void tearDown() throws Exception {
		// Draining first lets pool tasks finish before the server stops.
		Answer.drainPool();
		mServer.stop();
	}

	private void launch(String brandType, String clientId) throws Exception {
		LncInfoManager.setLaunchingInfo(new JSONObject().put("brandType", brandType).put("idpClientId", clientId)
				.put("privacyProvidingAgreementUrl", mServer.getPrivacyProvidingAgreementUrl()));
	}

	private static Answer read(long memberNo) throws Exception {
		Answer answer = new Answer();
		HSPTermsOfServiceUploader.getTermsOfService(memberNo, answer);
		answer.await();
		// Read answers must arrive on the main looper's thread.
		assertEquals(Looper.getMainLooper().getThread(), answer.thread);
		return answer;
	}

	private static String describe(Answer answer) {
		StringBuilder text = new StringBuilder(answer.result.getCode() + ":");
		for (HSPTermsOfService term : answer.terms) {
			// The dates are checked but left out of the text. For example, code 0 with one policy
			// answer gives "0: agreedIxrorioPolicy=true".
			assertNotNull(term.firstDate);
			assertNotNull(term.modDate);
			text.append(" ").append(term.category).append("=").append(term.answer);
		}
		return text.toString();
	}

	private String queue() throws Exception {
		Answer.drainPool();
		return Answer.read(mQueue);
	}

	@Test
	public void savedTermsAreReadBackFromTheMashupServer() throws Exception {
		// The answers come back as stored, the read gives the same text, and the queue ends as an
		// empty JSON object.
		String saved = describe(Answer.save(7, POLICY, true, PRIVACY, false));
		assertEquals("0: agreedIxrorioPolicy=true agreedProvidePaycoWithPrivacy=false", saved);
		assertEquals(saved, describe(read(7)));
		assertEquals("{}", queue());
	}

	@Test
	public void readErrors() throws Exception {
		// Member 0 fails even in the TOAST state, and the read of member 7 that works there fails
		// once the brand is IXRORIO.
		assertEquals(4116, read(0).result.getCode());
		launch("IXRORIO", "client-1");
		assertEquals(4106, read(7).result.getCode());
	}

	@Test
	public void mashupSaveErrorsKeepTheTermsQueued() throws Exception {
		// An empty category still leaves key "7" with an empty list. A save for member 0 while 7
		// is logged in keeps that answer under "0".
		assertEquals(61441, Answer.save(7, "", true).result.getCode());
		assertEquals(4115, Answer.save(0, POLICY, true).result.getCode());
		assertEquals("{\"0\":[{\"category\":\"agreedIxrorioPolicy\",\"answer\":true}],\"7\":[]}", queue());

		// This loopback server answers 200 with no body, so requestSync returns null; port 0 takes
		// any free port.
		HttpServer silent = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		silent.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		silent.start();
		HSPServiceDomain.setMashupServerUrl("http://127.0.0.1:" + silent.getAddress().getPort() + "/mashup");
		assertEquals(4098, Answer.save(7, POLICY, true).result.getCode());
		assertEquals(4098, read(7).result.getCode());
		silent.stop(0);
	}

	@Test
	public void privacyAnswerGoesToTheMemberServerInANonKakaoIxrorioGame() throws Exception {
		// In a non-Kakao IXRORIO game the privacy answer reaches the member server as Y for this
		// client id and token, and nothing stays queued.
		launch("IXRORIO", "client-1");
		assertEquals(0, Answer.save(7, POLICY, false, PRIVACY, true).result.getCode());
		assertEquals("Y", mServer.getPrivacyAnswer("client-1", "token-7"));
		assertEquals("{}", queue());
		// Once the game is Kakao, the member server's record stays Y even though the new answer is
		// false.
		HSPServiceDomain.setKakaoGame(true);
		assertEquals("0: agreedProvidePaycoWithPrivacy=false", describe(Answer.save(7, PRIVACY, false)));
		assertEquals("Y", mServer.getPrivacyAnswer("client-1", "token-7"));
	}

	@Test
	public void memberServerErrors() throws Exception {
		launch("IXRORIO", "client-1");
		// Each step changes one input from the passing case to reach a different member-server
		// error.
		assertEquals(4099, Answer.save(7, POLICY, true).result.getCode());
		assertEquals(61441, Answer.save(8, PRIVACY, true).result.getCode());
		HSPCore.getInstance().setLoginMember(7, true);
		assertEquals(131122, Answer.save(7, PRIVACY, true).result.getCode());
		HSPCore.getInstance().setLoginMember(7, false);
		launch("IXRORIO", null);
		assertEquals(61441, Answer.save(7, PRIVACY, true).result.getCode());
		LncInfoManager.setLaunchingInfo(new JSONObject().put("brandType", "IXRORIO")
				.put("privacyProvidingAgreementUrl", mServer.getMashupUrl() + "/missing"));
		assertEquals(4115, Answer.save(7, PRIVACY, true).result.getCode());
		assertNull(mServer.getPrivacyAnswer("client-1", "token-7"));
		// Every failed answer stays queued, with member 7's newest answer first in its list.
		assertEquals("{\"7\":[{\"category\":\"agreedProvidePaycoWithPrivacy\",\"answer\":true},"
				+ "{\"category\":\"agreedIxrorioPolicy\",\"answer\":true}],"
				+ "\"8\":[{\"category\":\"agreedProvidePaycoWithPrivacy\",\"answer\":true}]}", queue());
	}

	@Test
	public void termsStayQueuedWhileTheyCannotBeSent() throws Exception {
		// The next three saves each lack one thing: launching info, a token, or a login. Every
		// answer stays queued under the member it was saved for.
		LncInfoManager.setLaunchingInfo(null);
		assertEquals(4110, Answer.save(7, POLICY, true).result.getCode());
		launch("TOAST", "client-1");
		AuthDataManager.setAutoLoginToken(null);
		assertEquals(61441, Answer.save(8, POLICY, false).result.getCode());
		AuthDataManager.setAutoLoginToken("token-7");
		HSPCore.getInstance().setLoginMember(0, false);
		assertEquals(4105, Answer.save(9, PRIVACY, true).result.getCode());
		assertEquals("{\"7\":[{\"category\":\"agreedIxrorioPolicy\",\"answer\":true}],"
				+ "\"8\":[{\"category\":\"agreedIxrorioPolicy\",\"answer\":false}],"
				+ "\"9\":[{\"category\":\"agreedProvidePaycoWithPrivacy\",\"answer\":true}]}", queue());
	}

	@Test
	public void newAnswersReplaceStoredOnesOfTheSameCategoryIgnoringCase() throws Exception {
		// With nobody logged in, saves are only queued. "AGREEDIXRORIOPOLICY" false replaces the
		// stored policy answer, keeps its own spelling and goes first.
		HSPCore.getInstance().setLoginMember(0, false);
		Answer.save(9, POLICY, true, PRIVACY, false);
		Answer.save(9, "AGREEDIXRORIOPOLICY", false);
		assertEquals("{\"9\":[{\"category\":\"AGREEDIXRORIOPOLICY\",\"answer\":false},"
				+ "{\"category\":\"agreedProvidePaycoWithPrivacy\",\"answer\":false}]}", queue());
	}

	/** Queues terms for member 0 and member 2002 while nobody is logged in; member 7 logs in; the queue is flushed. */
	private Answer queueThenFlush(boolean serverUp) throws Exception {
		HSPCore.getInstance().setLoginMember(0, false);
		Answer.save(0, POLICY, false);
		Answer.save(2002, PRIVACY, true);
		HSPCore.getInstance().setLoginMember(7, false);
		// Stopping the server after the saves makes only the flush fail.
		if (!serverUp) {
			mServer.stop();
		}
		Answer flush = new Answer();
		HSPTermsOfServiceUploader.executeDelayedRequest(flush);
		return flush.await();
	}

	@Test
	public void flushSendsEveryQueuedMemberAfterLogin() throws Exception {
		// Member 0's queued answer is found under member 7, who was logged in at the flush, while
		// member 2002 keeps its own.
		assertEquals(0, queueThenFlush(true).result.getCode());
		assertEquals("{}", queue());
		assertEquals("0: agreedIxrorioPolicy=false", describe(read(7)));
		assertEquals("0: agreedProvidePaycoWithPrivacy=true", describe(read(2002)));
	}

	@Test
	public void failedFlushKeepsTheQueue() throws Exception {
		Answer flush = queueThenFlush(false);
		// Even when the flush fails, member 0's answer is already filed under 7.
		assertEquals(61441, flush.result.getCode());
		assertTrue(flush.result.toString().contains("hsptermsofservice.json"));
		assertEquals("{\"2002\":[{\"category\":\"agreedProvidePaycoWithPrivacy\",\"answer\":true}],"
				+ "\"7\":[{\"category\":\"agreedIxrorioPolicy\",\"answer\":false}]}", queue());
	}

	@Test
	public void testReadTermsDataFileLogsTheQueue() throws Exception {
		HSPCore.getInstance().setLoginMember(0, false);
		Answer.save(2002, PRIVACY, true);
		String queued = queue();
		// Cleared so that the match below can only come from testReadTermsDataFile.
		ShadowLog.clear();
		HSPTermsOfServiceUploader.testReadTermsDataFile();
		Answer.drainPool();
		// Passes when one line under the uploader's tag equals the whole queue text.
		assertTrue(ShadowLog.getLogsForTag("HSPTermsOfServiceUploader").stream()
				.anyMatch(log -> log.msg.equals(queued)));
	}
}

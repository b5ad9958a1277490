/*
 * Tests TermsOfUseWebviewActivity under Robolectric. Each screen is opened through
 * ExampleGame.openTermsPage after a static callback is set, and the web page's part is played by
 * calling the JavaScriptInterface registered on the WebView as "GetJavaScriptInterface". The
 * checks cover what the callback receives, which push answers end up in the game's package-named
 * SharedPreferences, and how the back and close buttons behave. Views are found by tag on the
 * window's decor view.
 */
package com.ixrorio.hsp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;

import com.ixrorio.hsp.HSPMessage;
import com.ixrorio.hsp.example.ExampleGame;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TermsOfUseWebviewActivityTest {

	private ExampleGame.Game mGame;
	/**
	 * Parallel lists with one entry per callback, the agreement flag and the JSON it came with.
	 */
	private final List<Boolean> mAgreed = new ArrayList<>();
	private final List<JSONObject> mJson = new ArrayList<>();

	@Before
	public void setUp() {
		mGame = Robolectric.buildActivity(ExampleGame.Game.class).setup().get();
	}

	private ActivityController<TermsOfUseWebviewActivity> open() {
		// The callback is static, so it is set again on every open to write into this test
		// instance's lists.
		TermsOfUseWebviewActivity.setCallback((agreed, json) -> {
			mAgreed.add(agreed);
			mJson.add(json);
		});
		return ExampleGame.openTermsPage(mGame);
	}

	private static View find(ActivityController<TermsOfUseWebviewActivity> screen, String tag) {
		// The lookup goes by tag, so these tests depend on the layout's tags and not on view ids.
		return screen.get().getWindow().getDecorView().findViewWithTag(tag);
	}

	/** The page's part: its script hands the result JSON over; then the screen closes. */
	private void pageAnswers(String json) {
		ActivityController<TermsOfUseWebviewActivity> screen = open();
		WebView webView = (WebView) find(screen, "webview");
		// The page must already have loaded the terms address before the script hands over the
		// result JSON.
		assertEquals("https://terms.example/agree", shadowOf(webView).getLastLoadedUrl());
		((TermsOfUseWebviewActivity.JavaScriptInterface) shadowOf(webView)
				.getJavascriptInterface("GetJavaScriptInterface")).getOAuthResult(json);
		// Handing over a result is enough to close the screen.
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
	}

	private SharedPreferences preferences() {
		// This is the private file named after the package, the same file the assertions expect
		// the activity to write.
		return mGame.getSharedPreferences(mGame.getPackageName(), Context.MODE_PRIVATE);
	}

	@Test
	public void resultJsonSavesThePushAnswersAndCloses() throws Exception {
		// The JSON has no errorType, yet it counts as an agreement and the callback's JSON carries
		// errorType SUCCESS.
		pageAnswers("{\"adPushAgree\":true,\"adNightPushAgree\":false}");
		assertEquals(true, mAgreed.get(0));
		assertEquals("SUCCESS", mJson.get(0).getString("errorType"));
		// Each default is the opposite of the expected value, so a missing key fails the
		// assertion.
		assertTrue(preferences().getBoolean(HSPMessage.AD_PUSH_KEY, false));
		assertFalse(preferences().getBoolean(HSPMessage.AD_NIGHT_PUSH_KEY, true));
	}

	@Test
	public void pushAnswersGivenAsStringsAreSaved() {
		// "TRUE" and "true" are both read as true, so string answers are matched without regard to
		// case.
		pageAnswers("{\"adPushAgree\":\"TRUE\",\"adNightPushAgree\":\"true\"}");
		assertEquals(true, mAgreed.get(0));
		assertTrue(preferences().getBoolean(HSPMessage.AD_NIGHT_PUSH_KEY, false));
	}

	@Test
	public void resultWithAnotherErrorTypeIsNotAnAgreement() {
		// Any errorType other than SUCCESS is a refusal, and no push answer is saved even though
		// the JSON gives some.
		pageAnswers("{\"errorType\":\"CANCELED\",\"adPushAgree\":true,\"adNightPushAgree\":true}");
		assertEquals(false, mAgreed.get(0));
		assertFalse(preferences().contains(HSPMessage.AD_PUSH_KEY));
	}

	@Test
	public void backGoesBackInThePageThenClosesAndCloseCloses() {
		ActivityController<TermsOfUseWebviewActivity> screen = open();
		// The title bar is hidden, which leaves only the buttons found by tag.
		assertEquals(View.GONE, find(screen, "title_layout").getVisibility());
		WebView webView = (WebView) find(screen, "webview");
		// While the page has history, back steps back inside it (one goBack) and leaves the screen
		// open.
		shadowOf(webView).setCanGoBack(true);
		find(screen, "back_button").performClick();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(screen.get().isFinishing());
		// With no history left, back closes the screen.
		shadowOf(webView).setCanGoBack(false);
		find(screen, "back_button").performClick();
		assertTrue(screen.get().isFinishing());

		// The close button closes a freshly opened screen at once, with no page answer.
		screen = open();
		find(screen, "close_button").performClick();
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
		// Whichever close reported first, closing without an answer is reported as a refusal.
		assertEquals(false, mAgreed.get(0));
	}
}

/*
 * Plays one session of a sample game through the SDK, printing each answer on a line that starts
 * with "==". play runs the steps in order on one Game: permissions, the settings page, the
 * terms-of-use page, the plugin lookups, then terms-of-service saving, reading, queueing and
 * flushing. Nothing is asserted, so the run passes when every step completes and every awaited
 * callback arrives. The steps share HSPCore's instance and the static SDK settings, so a later
 * step sees what an earlier one set.
 */
package com.ixrorio.hsp.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.cyvevik.logncrashplugins.NeloPlugin;
import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPTermsOfService;
import com.ixrorio.hsp.HSPTermsOfServiceUploader;
import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.ixrorio.hsp.core.HSPServiceDomain;
import com.ixrorio.hsp.server.HSPServerStandIn;
import com.ixrorio.hsp.util.ApplicationSettingsActivity;
import com.ixrorio.hsp.util.GetPermissionsActivity;
import com.ixrorio.hsp.util.PermissionsUtil;
import com.ixrorio.hsp.util.TermsOfUseWebviewActivity;
import com.ixrorio.hspls.api.AuthDataManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A sample game that uses the SDK, run under Robolectric by the README's command. It does only
 * the game's part, and the system's: it answers the permission request, comes back from the
 * settings page, plays the terms page's script and signs in. The HSP servers are the stand-in in
 * stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

	/**
	 * The number that HSPCore keeps and getGameNo returns.
	 */
	public static final int GAME_NO = 10234;

	/** The game's Activity: it starts the SDK with itself and its game number. */
	public static class Game extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Creating this Activity starts the SDK, so it has to be built before any other SDK
			// call; each new Game replaces HSPCore's instance.
			HSPCore.createInstance(this, GAME_NO);
		}
	}

	private Game mGame;

	@Test
	public void play() throws Exception {
		// Sends log output to standard output, so SDK logs appear between the printed steps.
		ShadowLog.stream = System.out;
		// setup takes the Activity through create, start and resume.
		mGame = Robolectric.buildActivity(Game.class).setup().get();
		permissions();
		settingsPage();
		termsOfUse();
		unityPlugin();
		termsOfService();
	}

	private void permissions() {
		List<String> permissions = Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		// In the first round the user denies CAMERA and grants RECORD_AUDIO. The dialog's answers
		// reach only GetPermissionsActivity and leave the app's granted set unchanged.
		PermissionsUtil.requestPermissions(permissions, r -> System.out.println("== requestPermissions: " + r));
		answerPermissionRequest(mGame, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
		System.out.println("== checkPermissions: " + PermissionsUtil.checkPermissions(permissions));

		PermissionsUtil.requestPermissions(permissions, r -> System.out.println("== requestPermissions: " + r));
		// Grants both permissions on the application, so the app's own permission state matches
		// the dialog answers given below.
		shadowOf(mGame.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		answerPermissionRequest(mGame, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
		System.out.println("== checkPermissions: " + PermissionsUtil.checkPermissions(permissions));
	}

	/** The system's part: the dialog that the GetPermissionsActivity started by game asks for is answered. */
	public static GetPermissionsActivity answerPermissionRequest(Activity game, int... grantResults) {
		// getNextStartedActivity takes the intent the game started, so each call must match one
		// permission request. After setup, the shadow holds what the Activity asked for.
		GetPermissionsActivity activity = Robolectric.buildActivity(GetPermissionsActivity.class,
				shadowOf(game).getNextStartedActivity()).setup().get();
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		System.out.println("== system asks the user for " + Arrays.toString(asked));
		// Answers with the Activity's own request code; grantResults needs one entry per asked
		// permission, in the same order.
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				asked, grantResults);
		return activity;
	}

	private void settingsPage() {
		// The callback prints the result and whether all permissions are granted once the user is
		// back from the settings page.
		PermissionsUtil.showApplicationSettings(
				new ArrayList<>(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)),
				(result, isGrantedAll) -> System.out.println("== showApplicationSettings: " + result
						+ ", all granted: " + isGrantedAll));
		ActivityController<ApplicationSettingsActivity> settings = Robolectric.buildActivity(
				ApplicationSettingsActivity.class, shadowOf(mGame).getNextStartedActivityForResult().intent).setup();
		Intent systemPage = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
		System.out.println("== system settings page: " + systemPage.getAction() + " " + systemPage.getData());
		// the user comes back from the system's page
		shadowOf(settings.get()).receiveResult(systemPage, Activity.RESULT_CANCELED, null);
		// Ends the settings Activity's lifecycle after the result, as when the user leaves the
		// screen.
		settings.pause().stop().destroy();
	}

	private void termsOfUse() throws Exception {
		// Registered before the page opens, so the script's result has a callback to print it.
		TermsOfUseWebviewActivity.setCallback((agreed, json) ->
				System.out.println("== terms of use: agreed " + agreed + ", " + json));
		ActivityController<TermsOfUseWebviewActivity> screen = openTermsPage(mGame);
		// Found by the tag "webview", which the terms Activity has to set on its view.
		WebView webView = (WebView) screen.get().getWindow().getDecorView().findViewWithTag("webview");
		System.out.println("== terms page loads " + shadowOf(webView).getLastLoadedUrl());
		// the page's part: its script hands the result JSON to the interface
		((TermsOfUseWebviewActivity.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("GetJavaScriptInterface"))
				.getOAuthResult("{\"adPushAgree\":true,\"adNightPushAgree\":false}");
		// Shows whether handing over the result closed the screen.
		System.out.println("== terms screen finishing: " + screen.get().isFinishing());
		screen.pause().stop().destroy();
		// Prints the whole preferences file named after the package, including any keys that the
		// terms step stored.
		System.out.println("== saved preferences: " + mGame.getSharedPreferences(mGame.getPackageName(),
				Context.MODE_PRIVATE).getAll());
	}

	/** The game opens the terms page at https://terms.example/agree. */
	public static ActivityController<TermsOfUseWebviewActivity> openTermsPage(Activity game) {
		// The URL travels in the INTENT_KEY_URL extra. Robolectric does not start the Activity, so
		// it is built from the intent the game recorded.
		game.startActivity(new Intent(game, TermsOfUseWebviewActivity.class)
				.putExtra(TermsOfUseWebviewActivity.INTENT_KEY_URL, "https://terms.example/agree"));
		return Robolectric.buildActivity(TermsOfUseWebviewActivity.class,
				shadowOf(game).getNextStartedActivity()).setup();
	}

	private void unityPlugin() {
		TelephonyManager telephony = (TelephonyManager) mGame.getSystemService(Context.TELEPHONY_SERVICE);
		// Set on the game's TelephonyManager before the plugin is given that context.
		shadowOf(telephony).setNetworkOperatorName("Example Telecom");
		shadowOf(telephony).setNetworkCountryIso("kr");
		NeloPlugin plugin = new NeloPlugin();
		plugin.setContext(mGame);
		System.out.println("== NeloPlugin: operator " + plugin._getNetworkOperatorName()
				+ ", country " + plugin._getNetworkCountry());
	}

	private void termsOfService() throws Exception {
		HSPServerStandIn server = new HSPServerStandIn();
		// Every mashup request posts to this server's address, so it has to be set before any save
		// or read.
		HSPServiceDomain.setMashupServerUrl(server.getMashupUrl());
		// a Toast-brand game, member 1001 signed in
		LncInfoManager.setLaunchingInfo(new JSONObject().put("brandType", "TOAST"));
		AuthDataManager.setAutoLoginToken("token-1001");
		HSPCore.getInstance().setLoginMember(1001, false);
		// Prints the result and each stored term with its first and modified dates.
		print("setTermsOfService (mashup)", Answer.save(1001, HSPTermsOfService.agreedIxrorioPolicy, true,
				HSPTermsOfService.agreedProvidePaycoWithPrivacy, false));
		Answer read = new Answer();
		HSPTermsOfServiceUploader.getTermsOfService(1001, read);
		print("getTermsOfService", read.await());

		// an Ixrorio-brand game: the answer goes to the member server
		LncInfoManager.setLaunchingInfo(new JSONObject().put("brandType", "IXRORIO")
				.put("idpClientId", "example-client")
				.put("privacyProvidingAgreementUrl", server.getPrivacyProvidingAgreementUrl()));
		print("setTermsOfService (member server)", Answer.save(1001, HSPTermsOfService.agreedProvidePaycoWithPrivacy, true));
		System.out.println("== member server recorded: " + server.getPrivacyAnswer("example-client", "token-1001"));

		// offline: no launching info and nobody signed in; the answers are queued
		LncInfoManager.setLaunchingInfo(null);
		// With no launching info and nobody logged in, both saves fail and their answers go to the
		// queue file, one entry per member number.
		HSPCore.getInstance().setLoginMember(0, false);
		print("setTermsOfService (offline, member 0)", Answer.save(0, HSPTermsOfService.agreedIxrorioPolicy, false));
		print("setTermsOfService (offline, member 2002)", Answer.save(2002, HSPTermsOfService.agreedIxrorioPolicy, true));
		// Drains the pool so the queue file is written before it is read.
		Answer.drainPool();
		File queue = new File(mGame.getFilesDir(), "hsptermsofservice.json");
		System.out.println("== queue file before the flush: " + Answer.read(queue));
		// testReadTermsDataFile logs the queue file's text, and because ShadowLog streams to
		// standard output, that text shows up in the run's output.
		HSPTermsOfServiceUploader.testReadTermsDataFile();
		Answer.drainPool();

		// the launching info comes and member 1001 signs in: the queue is flushed
		LncInfoManager.setLaunchingInfo(new JSONObject().put("brandType", "TOAST"));
		HSPCore.getInstance().setLoginMember(1001, false);
		Answer flush = new Answer();
		HSPTermsOfServiceUploader.executeDelayedRequest(flush);
		print("executeDelayedRequest", flush.await());
		// Holds an empty JSON object when every member's answers were sent.
		System.out.println("== queue file after the flush: " + Answer.read(queue));
		// Reading 1001 and 2002 back shows where the queued answers arrived.
		for (long memberNo : new long[] {1001, 2002}) {
			read = new Answer();
			HSPTermsOfServiceUploader.getTermsOfService(memberNo, read);
			print("getTermsOfService(" + memberNo + ")", read.await());
		}
		// Stopped last, after every request that uses it has answered.
		server.stop();
	}

	private static void print(String call, Answer answer) {
		StringBuilder list = new StringBuilder();
		// terms can be null here; the loop then runs over an empty list and no list is printed.
		for (HSPTermsOfService term : answer.terms == null ? new ArrayList<HSPTermsOfService>() : answer.terms) {
			list.append(" ").append(term.category).append("=").append(term.answer)
					.append(" (first ").append(term.firstDate).append(", modified ").append(term.modDate).append(")");
		}
		System.out.println("== " + call + ": " + answer.result + (answer.terms == null ? "" : ", list:" + list));
	}
}

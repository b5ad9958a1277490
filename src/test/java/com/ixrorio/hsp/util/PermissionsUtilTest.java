/*
 * Tests PermissionsUtil under Robolectric, with a fresh game activity built for each test and
 * JUnit's new test instance giving empty result lists each time. requestPermissions is driven
 * through the GetPermissionsActivity it opens, whose dialog answers come from
 * ExampleGame.answerPermissionRequest. checkPermissions is checked against grants made on the
 * application's shadow. showApplicationSettings is followed intent by intent to the system's app
 * details page and back, and every callback lands in mResults (and mGrantedAll) in call order, so
 * the assertions' indexes follow the order of the calls.
 */
package com.ixrorio.hsp.util;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.example.ExampleGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionsUtilTest {

	/**
	 * The order matters: answer() checks that the dialog asked for exactly this array in this
	 * order, and grant results are matched to it by position.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList(CAMERA, RECORD_AUDIO);

	private ExampleGame.Game mGame;
	/**
	 * One entry per callback, in the order the callbacks arrive.
	 */
	private final List<HSPResult> mResults = new ArrayList<>();
	/**
	 * Filled only by the settings callback, so its entries line up with mResults only in the
	 * settings tests.
	 */
	private final List<Boolean> mGrantedAll = new ArrayList<>();

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume, and later checks read the
		// activities it started off its shadow.
		mGame = Robolectric.buildActivity(ExampleGame.Game.class).setup().get();
	}

	/** The system's part: the user answers the dialog that GetPermissionsActivity asks for. */
	private GetPermissionsActivity answer(int... grantResults) {
		// Each grant result pairs with PERMISSIONS by position, and an empty array plays a dialog
		// that ends with no answers.
		GetPermissionsActivity activity = ExampleGame.answerPermissionRequest(mGame, grantResults);
		assertArrayEquals(PERMISSIONS.toArray(), shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		return activity;
	}

	@Test
	public void requestPermissionsGivesSuccessWhenAllAreGranted() {
		PermissionsUtil.requestPermissions(PERMISSIONS, mResults::add);
		// Code 0 is success, and the permission screen must be closing once the answer is in.
		assertTrue(answer(PERMISSION_GRANTED, PERMISSION_GRANTED).isFinishing());
		assertEquals(0, mResults.get(0).getCode());
	}

	@Test
	public void requestPermissionsGives16401ForADeniedPermissionAnInterruptedDialogOrAnEmptyList() {
		PermissionsUtil.requestPermissions(Collections.<String>emptyList(), mResults::add);
		// An empty list opens no screen at all, yet the callback still fires, which gives mResults
		// its first entry.
		assertNull(shadowOf(mGame).getNextStartedActivity());
		PermissionsUtil.requestPermissions(PERMISSIONS, mResults::add);
		// One denial is enough to fail the whole request.
		answer(PERMISSION_GRANTED, PERMISSION_DENIED);
		PermissionsUtil.requestPermissions(PERMISSIONS, mResults::add);
		// No grant results at all still closes the screen.
		assertTrue(answer().isFinishing());
		// Index 0 is the empty list, 1 the denial and 2 the interrupted dialog.
		assertEquals(16401, mResults.get(0).getCode());
		assertEquals(16401, mResults.get(1).getCode());
		assertEquals(16401, mResults.get(2).getCode());
	}

	@Test
	public void checkPermissionsIsTrueOnlyWhenAllAreGranted() {
		shadowOf(mGame.getApplication()).grantPermissions(CAMERA);
		// With only CAMERA granted the answer is false: every permission in the list must be
		// granted.
		assertFalse(PermissionsUtil.checkPermissions(PERMISSIONS));
		shadowOf(mGame.getApplication()).grantPermissions(RECORD_AUDIO);
		assertTrue(PermissionsUtil.checkPermissions(PERMISSIONS));
		// An empty list gives false, not a vacuous true.
		assertFalse(PermissionsUtil.checkPermissions(Collections.<String>emptyList()));
	}

	/** Opens the settings page for the permissions; the user grants RECORD_AUDIO there and comes back. */
	private void visitSettings(List<String> permissions) {
		PermissionsUtil.showApplicationSettings(new ArrayList<>(permissions), (result, isGrantedAll) -> {
			mResults.add(result);
			mGrantedAll.add(isGrantedAll);
		});
		// Robolectric only records started activities, so the settings screen is built by hand
		// from the intent the game started for a result.
		ActivityController<ApplicationSettingsActivity> settings = Robolectric.buildActivity(
				ApplicationSettingsActivity.class, shadowOf(mGame).getNextStartedActivityForResult().intent).setup();
		Intent systemPage = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, systemPage.getAction());
		assertEquals("package:" + mGame.getPackageName(), systemPage.getDataString());
		// The grant happens while the user is away, so the screen can only report it by checking
		// again on return.
		shadowOf(mGame.getApplication()).grantPermissions(RECORD_AUDIO);
		// The system page comes back with RESULT_CANCELED, so the outcome does not depend on an OK
		// result code.
		shadowOf(settings.get()).receiveResult(systemPage, android.app.Activity.RESULT_CANCELED, null);
		assertTrue(settings.get().isFinishing());
		settings.pause().stop().destroy();
	}

	@Test
	public void settingsPageReportsWhetherAllAreGrantedOnReturn() {
		shadowOf(mGame.getApplication()).grantPermissions(CAMERA);
		// CAMERA is granted beforehand and RECORD_AUDIO during the visit, so both are granted on
		// return: code 0 and true.
		visitSettings(PERMISSIONS);
		assertEquals(0, mResults.get(0).getCode());
		assertEquals(Arrays.asList(true), mGrantedAll);
	}

	@Test
	public void settingsPageWithAnEmptyListGives61441() {
		// RECORD_AUDIO is still granted during the visit, but an empty list reports 61441 and
		// false, in line with checkPermissions.
		visitSettings(Collections.<String>emptyList());
		assertEquals(61441, mResults.get(0).getCode());
		assertEquals(Arrays.asList(false), mGrantedAll);
	}
}

/*
 * Robolectric tests that drive the bridge object MainActivity registers on its WebView under the
 * name "Android", calling it the way the page would: computing a plan, stopping it, toasts and the
 * progress dialog, plan choice, Google sign-in and logout, and calculation thresholds. setUp
 * builds a new activity for each test and gives the device a fresh random ANDROID_ID. The backend
 * stub is shared by all tests. Calculation tests poll getTaskStatus through awaitEnd until the
 * task leaves RUNNING. screenKeptOn drains the main looper before it reads the keep-screen-on
 * window flag.
 */
package com.ixvatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.ixvatec.stubs.BackendStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {

	/**
	 * Two Oak lines on one 2440x1220 Oak sheet with cut 3 and AREA priority. The two 800x600
	 * copies fit, but the 3000x500 line (id 2) is longer than the sheet in either orientation
	 * (3000 > 2440 and 3000 > 1220), so it must come back in noFitPanels.
	 */
	private static final String REQUEST = "{\"clientInfo\":{\"id\":\"\"},\"configuration\":{\"cutThickness\":\"3\",\"priority\":\"AREA\"},"
			+ "\"panels\":[{\"id\":1,\"width\":\"800\",\"height\":\"600\",\"count\":2,\"material\":\"Oak\",\"label\":\"Side\"},"
			+ "{\"id\":2,\"width\":\"3000\",\"height\":\"500\",\"count\":1,\"material\":\"Oak\",\"label\":\"Too long\"}],"
			+ "\"stockPanels\":[{\"id\":3,\"width\":\"2440\",\"height\":\"1220\",\"count\":1,\"material\":\"Oak\"}]}";

	/**
	 * Static, so every test reads arrivals from the same stub that startBackend obtained.
	 */
	private static BackendStub backend;

	private MainActivity activity;
	private WebAppInterface bridge;
	private App app;

	@BeforeClass
	public static void startBackend() {
		backend = TestBackend.get();
	}

	@Before
	public void setUp() {
		TestBackend.get();
		app = App.getInstance();
		// A new random device id in each test keeps executions recorded by earlier tests apart;
		// the per-device counter checks that expect exactly 1 rely on this.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The interface is taken from the WebView's registered JavaScript interfaces, so the tests
		// call the very object the page uses.
		bridge = (WebAppInterface) shadowOf(activity.getWebView()).getJavascriptInterface("Android");
	}

	private boolean screenKeptOn() {
		// Queued main-thread work is run first, so any flag change posted to the main looper has
		// been applied before the flags are read.
		shadowOf(Looper.getMainLooper()).idle();
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	private JSONObject awaitEnd(String taskId) throws Exception {
		JSONObject status;
		// Sleeps before each read and has no upper bound; it returns the first status other than
		// RUNNING, for example FINISHED or STOPPED.
		do {
			Thread.sleep(50);
			status = new JSONObject(bridge.getTaskStatus(taskId));
		} while (status.getString("status").equals("RUNNING"));
		return status;
	}

	@Test
	public void computesAPlanAndRefreshesTheCounters() throws Exception {
		JSONObject submission = new JSONObject(bridge.compute(REQUEST));
		// "0" is the accepted status code; the task id it carries is also remembered by App as the
		// last task.
		assertEquals("0", submission.getString("statusCode"));
		String taskId = submission.getString("taskId");
		assertEquals(taskId, app.getLastTaskId());
		// The screen is held on while the task runs and released once it finishes.
		assertTrue(screenKeptOn());

		JSONObject status = awaitEnd(taskId);
		assertEquals("FINISHED", status.getString("status"));
		assertFalse(screenKeptOn());
		JSONObject solution = status.getJSONObject("solution");
		// Both 800x600 copies land on the single sheet, so its first mosaic holds 2 final panels.
		assertEquals(2, solution.getJSONArray("mosaics").getJSONObject(0).getInt("nbrFinalPanels"));
		JSONArray noFit = solution.getJSONArray("noFitPanels");
		assertEquals(1, noFit.length());
		assertEquals(2, noFit.getJSONObject(0).getInt("id"));

		// The execution reaches the backend, and the next refresh counts it.
		assertTrue(backend.awaitReceived("/execution", 1, 5000));
		assertTrue(backend.received("/execution").stream().anyMatch(body -> body.get("id").equals(taskId)));
		// This status call triggers the refresh. The counters change asynchronously, so the loop
		// below waits up to 100 times 50 ms for the day count to reach 1.
		bridge.getTaskStatus(taskId);
		for (int i = 0; i < 100 && bridge.getNbrDayCalculations() < 1; i++) {
			Thread.sleep(50);
		}
		// With a fresh device id, the one execution is the only one in total, in the week and in
		// the day.
		assertEquals(1, bridge.getNbrTotalCalculations());
		assertEquals(1, bridge.getNbrWeekCalculations());
		assertEquals(1, bridge.getNbrDayCalculations());
	}

	@Test
	public void stopEndsTheTaskAndLetsTheScreenSleep() throws Exception {
		String taskId = new JSONObject(bridge.compute(REQUEST)).getString("taskId");
		bridge.stopTask(taskId);
		assertFalse(screenKeptOn());
		// FINISHED is accepted too, because this small request may finish before the stop reaches
		// it.
		assertTrue(new JSONObject(bridge.getTaskStatus(taskId)).getString("status").matches("STOPPED|FINISHED"));
	}

	@Test
	public void showsToastsAndTheProgressDialog() throws Exception {
		bridge.showToast("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		// The one-argument overload uses LENGTH_LONG; the two-argument one takes the duration
		// given.
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		bridge.showToast("Short", Toast.LENGTH_SHORT);
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

		bridge.showProgressDialog("Calculating... 10%");
		// A second call while the dialog is up reuses it with the new message, so only one dialog
		// is ever shown.
		bridge.showProgressDialog("Calculating... 50%");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		bridge.dismissProgressDialog();
		assertFalse(dialog.isShowing());

		// The page shows it and at once dismisses it, from the bridge's thread.
		Thread page = new Thread(() -> {
			bridge.showProgressDialog("Making the PDF...");
			bridge.dismissProgressDialog();
		});
		page.start();
		page.join();
		// The page's thread has ended; draining the main looper runs anything the two calls
		// queued, in order, so the dismiss must leave no dialog showing.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void planChoiceNeedsSignInThenGoesToBilling() throws Exception {
		bridge.onPlanChoice(2);
		// Without a client id and an access token, choosing a plan only shows the login error
		// toast.
		assertEquals(app.getString(R.string.error_login), ShadowToast.getTextOfLatestToast());

		bridge.setClientId("client-1");
		bridge.setUserAccessToken("token-1");
		bridge.onPlanChoice(3);
		shadowOf(Looper.getMainLooper()).idle();
		// Under Robolectric the purchase flow ends as cancelled, and the bridge reports that to
		// the backend's /log with the client id set just before.
		assertTrue(TestBackend.await("/log", body -> body.get("clientId").equals("client-1") && body.get("msg").equals("User cancelled the purchase flow")));
	}

	@Test
	public void signInHandsTheAccountToThePageAndLogoutReloadsIt() throws Exception {
		bridge.signinWithGoogle();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// Google sign-in is started for result with request code 2.
		assertEquals(2, started.requestCode);
		assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
				activity.getPackageManager().resolveActivity(started.intent, 0).activityInfo.name);

		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent()
				.putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(new Account("user@example.com", "com.google"))));
		shadowOf(Looper.getMainLooper()).idle();
		String script = shadowOf(activity.getWebView()).getLastLoadedUrl();
		// The account is passed to the page as a javascript: URL that calls $scope.onGoogleSignIn
		// with the account as JSON.
		assertTrue(script.contains("$scope.onGoogleSignIn({") && script.contains("\"email\":\"user@example.com\""));

		bridge.logout();
		shadowOf(Looper.getMainLooper()).idle();
		// Logout reloads the bundled start page.
		assertEquals("file:///android_asset/index.html", shadowOf(activity.getWebView()).getLastLoadedUrl());
	}

	@Test
	public void thresholdsHoldForTheFreeVersionOnly() {
		assertEquals(10, bridge.getWeekCalculationsThreshold());
		assertEquals(3, bridge.getDayCalculationsThreshold());
		// The free version limits are 10 a week and 3 a day. -1 here means no week count has been
		// fetched yet for this new device.
		assertEquals(-1, bridge.getNbrWeekCalculations());

		bridge.setSubscriptionPlanLevel(2);
		// From plan level 2, both thresholds are -1, meaning no limit.
		assertEquals(-1, bridge.getWeekCalculationsThreshold());
		assertEquals(-1, bridge.getDayCalculationsThreshold());
	}
}

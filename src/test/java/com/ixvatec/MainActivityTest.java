/*
 * Drives MainActivity inside Robolectric through three routes: the bridge it registers as
 * "Android", InAppPurchaseHelper's purchase callback, and the shared backend replacement. Each
 * test gets a new random ANDROID_ID and a newly built activity. Work done on background threads is
 * awaited either by polling the replacement's received posts or by runPosted, which waits for the
 * main looper to receive work and then runs it. lastUrl idles the looper first, so the script URLs
 * the activity loads into the WebView are seen.
 */
package com.ixvatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.ixvatec.stubs.BackendStub;
import com.ixvatec.stubs.PlayBillingStub;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static BackendStub backend;

	private MainActivity activity;
	private WebAppInterface bridge;
	private App app;
	private String deviceId;

	@BeforeClass
	public static void startBackend() {
		backend = TestBackend.get();
	}

	@Before
	public void setUp() {
		// Besides returning the replacement, this drops InAppPurchaseHelper's singleton before the
		// activity is built, so the helper is created for this test's App rather than kept from an
		// earlier one.
		TestBackend.get();
		app = App.getInstance();
		deviceId = UUID.randomUUID().toString();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		bridge = (WebAppInterface) shadowOf(activity.getWebView()).getJavascriptInterface("Android");
	}

	/**
	 * Fixed order id GPA.1 and token token-1; tests match these in the page script and in the
	 * saved preference.
	 */
	static Purchase purchase(String sku) throws Exception {
		return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.ixvatec\",\"productId\":\"" + sku
				+ "\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"token-1\"}", "signature");
	}

	private String lastUrl() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity.getWebView()).getLastLoadedUrl();
	}

	/** Waits for what a background thread posts to the UI thread, then runs it. */
	private static void runPosted() throws InterruptedException {
		// Waits at most 100 × 50 ms = 5 s while the looper has nothing queued. If nothing arrives,
		// idle() runs nothing and the assertions that follow fail.
		for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startsWithThePageAndItsBridge() {
		assertEquals("file:///android_asset/index.html", lastUrl());
		assertTrue(activity.getWebView().getSettings().getJavaScriptEnabled());
		assertNotNull(bridge);
	}

	@Test
	public void savesDecodedFilesIntoDocuments() throws Exception {
		// Only the text after "base64," is decoded. The file takes the given name plan.pdf, not
		// the filename inside the data URL.
		bridge.savePdf("plan.pdf", "data:application/pdf;filename=generated.pdf;base64,JVBERi0=");
		bridge.saveImage("plan.png", "iVBORw==");
		bridge.saveCsv("plan.csv", "a;b\n1;2");

		File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
		assertArrayEquals("%PDF-".getBytes(), Files.readAllBytes(new File(dir, "plan.pdf").toPath()));
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Files.readAllBytes(new File(dir, "plan.png").toPath()));
		assertEquals("a;b\n1;2", new String(Files.readAllBytes(new File(dir, "plan.csv").toPath())));
		// Only the CSV's toast is checked, because it is the last one shown.
		assertEquals("plan.csv", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backKeyClosesOpenModalsElseFinishes() {
		// With a modal marked visible, back loads a script URL that closes the modals instead of
		// finishing the activity.
		bridge.setModalVisible(true);
		activity.onBackPressed();
		assertTrue(lastUrl().contains("$scope.closeAllModals()"));
		assertFalse(activity.isFinishing());

		bridge.setModalVisible(false);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void limitDialogShowsOnceAWeekForTheFreeVersionOnly() throws Exception {
		// Ten finished executions for this device reach the weekly figure of 10 that the dialog
		// text names.
		int before = backend.received("/execution").size();
		for (int i = 0; i < 10; i++) {
			CutListLoggerImpl.getInstance().logExecution("t" + i, "client", deviceId, "1", "FINISHED", "log", 100, 1L, 0, 0, 0, 1, 1, 0, "{}");
		}
		assertTrue(backend.awaitReceived("/execution", before + 10, 5000));

		// The full version fetches the counts but shows no limit dialog.
		app.setFull(true);
		app.fetchAnalytics();
		runPosted();
		assertEquals(Integer.valueOf(10), app.getNbrWeekExecutions());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		app.setFull(false);
		app.fetchAnalytics();
		runPosted();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("limit of 10 calculations"));

		// A further fetch in the same week adds no dialog, so the shown count stays at one.
		app.fetchAnalytics();
		runPosted();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void purchaseOfTheFullVersionSetsItFull() throws Exception {
		InAppPurchaseHelper.getInstance().onPurchasesUpdated(
				BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
				Collections.singletonList(purchase(App.SKU_FULL)));
		// The success toast is posted to the main looper, so it shows only after idling.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(app.isFull());
		assertEquals(app.getString(R.string.pro_active), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void subscriptionSetsThePlanAndKeepsThePurchase() throws Exception {
		InAppPurchaseHelper.getInstance().onPurchasesUpdated(
				BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
				Collections.singletonList(purchase(App.SKU_GOLD)));

		// The gold SKU maps to plan level 3. The page receives clientId 'null' because this test
		// sets no client id, and the full version stays off.
		assertEquals(3, app.getSubscriptionPlanLevel());
		assertTrue(app.getSharedPreferences().getString("subsPurchase", "").contains("token-1"));
		assertTrue(lastUrl().contains("$scope.clientInfo.setSubscription({id: 'GPA.1', clientId: 'null', planLevel: 3})"));
		assertEquals(app.getString(R.string.subscription_active), ShadowToast.getTextOfLatestToast());
		assertFalse(app.isFull());
	}

	@Test
	public void leftoverSubscriptionIsRegisteredAndAppliedAtStart() throws Exception {
		int before = backend.received("/subscriptions/google-play").size();
		app.setUserAccessToken("user-token");
		// Stores a silver purchase as if left over from a run that ended before registering it;
		// the access token lets registration succeed.
		app.getSharedPreferences().edit().putString("subsPurchase", new Gson().toJson(purchase(App.SKU_SILVER))).commit();
		// Drops the helper singleton again so the restarted activity builds its own helper.
		TestBackend.get();
		MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
		runPosted();

		assertEquals(2, app.getSubscriptionPlanLevel());
		assertTrue(shadowOf(restarted.getWebView()).getLastLoadedUrl().contains("planLevel: 2})"));
		assertTrue(backend.awaitReceived("/subscriptions/google-play", before + 1, 5000));
		// The preference is cleared on a background thread after the post, so this polls for up to
		// 5 s.
		for (int i = 0; i < 100 && app.getSharedPreferences().contains("subsPurchase"); i++) {
			Thread.sleep(50);
		}
		assertFalse(app.getSharedPreferences().contains("subsPurchase"));
	}

	@Test
	public void failedPurchaseChangesNothing() throws Exception {
		// An ERROR response code changes nothing, even though the list carries a full-version
		// purchase.
		InAppPurchaseHelper.getInstance().onPurchasesUpdated(BillingResult.newBuilder()
				.setResponseCode(BillingClient.BillingResponseCode.ERROR).build(), Collections.singletonList(purchase(App.SKU_FULL)));
		assertFalse(app.isFull());
		assertEquals(0, app.getSubscriptionPlanLevel());
	}

	@Test
	public void upgradeDialogLaunchesBillingWhichEndsUnpaid() throws Exception {
		// A random client id lets the await below pick out this test's log line among the shared
		// posts.
		String clientId = UUID.randomUUID().toString();
		app.setClientId(clientId);
		bridge.donate();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.pro_version), shadowOf(dialog).getTitle().toString());

		// The positive button launches billing; the stub ends the flow unpaid, which is logged as
		// a user cancel.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(TestBackend.await("/log", body -> body.get("clientId").equals(clientId)
				&& body.get("msg").equals("User cancelled the purchase flow")));
		assertFalse(app.isFull());
	}

	@Test
	public void consumeIapConsumesTheHeldFullPurchase() throws Exception {
		// The stub holds a full-version purchase, and consumeIap consumes it and toasts.
		PlayBillingStub.holdPurchase(BillingClient.SkuType.INAPP, purchase(App.SKU_FULL));
		bridge.consumeIap();
		assertEquals(App.SKU_FULL + " consumed", ShadowToast.getTextOfLatestToast());

		// With the purchase gone, a second call shows no toast, so the count stays at one.
		bridge.consumeIap();
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void queryPurchasesAtStartRestoresTheFullVersionAndTheSubscription() throws Exception {
		app.setUserAccessToken("user-token");
		PlayBillingStub.holdPurchase(BillingClient.SkuType.INAPP, purchase(App.SKU_FULL));
		PlayBillingStub.holdPurchase(BillingClient.SkuType.SUBS, purchase(App.SKU_GOLD));
		// Idling for 5 s lets the start-up purchase query run against the two held purchases. The
		// prices checked below come from the billing stub's product details.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		assertTrue(app.isFull());
		assertTrue(TestBackend.await("/google-play-purchase", body -> body.get("deviceId").equals(deviceId)
				&& body.get("skuTitle").equals("Full version") && body.get("price").equals("$4.99")));

		assertEquals(3, app.getSubscriptionPlanLevel());
		assertTrue(lastUrl().contains("$scope.clientInfo.setSubscription({id: 'GPA.1', clientId: 'null', planLevel: 3})"));
		// JSON posts leave out null fields, as a late post from an earlier test's App may.
		assertTrue(TestBackend.await("/subscriptions/google-play", body -> deviceId.equals(body.get("deviceId"))
				&& "$3.99".equals(body.get("price"))));
	}
}

/*
 * Exercises CutListLoggerImpl against the backend replacement that TestBackend shares across the
 * JVM. The tests cover log posts, purchases and their cancellation, subscription registration, and
 * execution counts per interval. Each test first records how many posts a path already holds,
 * because earlier tests' posts stay in the replacement. It then waits up to five seconds for its
 * own posts before checking what the logger reads back.
 */
package com.ixvatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.ixvatec.stubs.BackendStub;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class CutListLoggerImplTest {

	private static BackendStub backend;

	private CutListLoggerImpl logger;
	private String deviceId;

	@BeforeClass
	public static void startBackend() {
		backend = TestBackend.get();
	}

	@Before
	public void setUp() {
		logger = CutListLoggerImpl.getInstance();
		// A fresh random device id per test means counts and SKUs looked up by device start empty,
		// even though the backend is shared.
		deviceId = UUID.randomUUID().toString();
	}

	@Test
	public void logLineArrivesWithItsFields() {
		int before = backend.received("/log").size();
		logger.warn("client-1", "task-1", "ui", "Disk full");
		assertTrue(backend.awaitReceived("/log", before + 1, 5000));
		// Index before is the first post made after the count was taken, which is this test's
		// post.
		Map<String, String> body = backend.received("/log").get(before);
		assertEquals(Map.of("clientId", "client-1", "executionId", "task-1", "version", BuildConfig.VERSION_NAME,
				"level", "WARN", "tag", "ui", "msg", "Disk full"), body);
	}

	@Test
	public void purchaseAndItsCancelChangeTheSkus() throws Exception {
		int before = backend.received("/google-play-purchase").size();
		logger.googlePlayPurchase("GPA.2", "client-2", deviceId, "{}", "com.ixvatec", 1L, "token", "sig", App.SKU_FULL,
				"Full", "Full version", "1 EUR", 1000000L, "EUR");
		assertTrue(backend.awaitReceived("/google-play-purchase", before + 1, 5000));
		assertEquals(List.of(App.SKU_FULL), logger.getPurchasedSkusByDeviceId(deviceId));
		assertEquals(List.of(App.SKU_FULL), logger.getPurchasedSkusByClientId("client-2"));
		// Setting ANDROID_ID to this device id is what lets App's CSV show this device's purchase.
		// With one SKU, the CSV is just that SKU.
		Settings.Secure.putString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
		assertEquals(App.SKU_FULL, App.getInstance().getPurchasedSkusCsv());

		logger.cancelGooglePlayPurchase(deviceId, App.SKU_FULL);
		assertTrue(backend.awaitReceived("/google-play-purchase", before + 2, 5000));
		assertEquals(Collections.emptyList(), logger.getPurchasedSkusByDeviceId(deviceId));
	}

	@Test
	public void subscriptionRegistersOnlyWithAToken() throws Exception {
		// Without a user access token, registration returns false. After setUserAccessToken, the
		// same call succeeds.
		assertFalse(logger.registerGooglePlaySubscription("GPA.3", "client-3", deviceId, App.SKU_SILVER, 1L, "token", "{}", "sig",
				true, "2 EUR", 2000000L, "EUR"));
		App.getInstance().setUserAccessToken("user-token");
		assertTrue(logger.registerGooglePlaySubscription("GPA.3", "client-3", deviceId, App.SKU_SILVER, 1L, "token", "{}", "sig",
				true, "2 EUR", 2000000L, "EUR"));
		assertEquals(List.of(App.SKU_SILVER), logger.getPurchasedSkusByClientId("client-3"));
	}

	@Test
	public void countsExecutionsByIntervalZeroWhenNoneAndNullWhenUnreachable() throws Exception {
		// A device with no executions yields 0, not null.
		assertEquals(Integer.valueOf(0), logger.getNbrExecutions(deviceId));

		int before = backend.received("/execution").size();
		for (int i = 0; i < 2; i++) {
			logger.logExecution("t" + i, "client-4", deviceId, "1", "FINISHED", "log", 100, 1L, 0, 0, 0, 1, 1, 0, "{}");
		}
		assertTrue(backend.awaitReceived("/execution", before + 2, 5000));
		assertEquals(Integer.valueOf(2), logger.getNbrExecutions(deviceId));
		assertEquals(Integer.valueOf(2), logger.getNbrExecutions(deviceId, "week"));
		assertEquals(Integer.valueOf(2), logger.getNbrExecutions(deviceId, "day"));

		// Points the private static BASE_URL at port 1 on loopback, where the request fails, so
		// the count comes back null. The finally block restores the URL so later tests reach the
		// replacement again.
		Field baseUrl = CutListLoggerImpl.class.getDeclaredField("BASE_URL");
		baseUrl.setAccessible(true);
		Object url = baseUrl.get(null);
		baseUrl.set(null, "http://127.0.0.1:1");
		try {
			assertNull(logger.getNbrExecutions(deviceId, "day"));
		} finally {
			baseUrl.set(null, url);
		}
	}
}

package com.ixvatec;

import com.ixvatec.stubs.BackendStub;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.Predicate;

/**
 * One backend replacement for the test JVM; the setting points CutListLoggerImpl at it before the
 * class loads. Also drops the purchase helper singleton, which would keep an earlier test's App.
 */
final class TestBackend {

	private static BackendStub backend;

	static synchronized BackendStub get() {
		try {
			if (backend == null) {
				backend = BackendStub.start();
				System.setProperty("cutlist.backend", backend.getBaseUrl());
			}
			Field instance = InAppPurchaseHelper.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
			return backend;
		} catch (IOException | ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits until a post to the path that matches has arrived. */
	static boolean await(String path, Predicate<Map<String, String>> matches) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			if (backend.received(path).stream().anyMatch(matches)) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}

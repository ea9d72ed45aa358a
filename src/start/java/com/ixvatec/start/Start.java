package com.ixvatec.start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.ixvatec.MainActivity;
import com.ixvatec.WebAppInterface;
import com.ixvatec.stubs.BackendStub;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * The start command (README). Robolectric is the host: App and MainActivity run in it, with the
 * backend replacement from stubs/ on loopback. A WebView runs no JavaScript there, so this class
 * plays the page's part: the bridge that MainActivity registered takes the compute request from
 * the file named by -Drequest, getTaskStatus is polled until the task ends, and the submission,
 * the final status and the counters are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) throws Exception {
		BackendStub backend = BackendStub.start();
		System.setProperty("cutlist.backend", backend.getBaseUrl());
		System.out.println("Backend replacement: " + backend.getBaseUrl());

		Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));

		backend.awaitReceived("/execution", 1, 5000);
		backend.awaitReceived("/log", 1, 5000);
		String[][] shown = {{"/client", "deviceId", "deviceName"}, {"/execution", "statusCode", "nbrPanels", "nbrUsedStockPanels", "nbrNoFitPanels"},
				{"/log", "level", "msg"}};
		for (String[] keys : shown) {
			for (Map<String, String> body : backend.received(keys[0])) {
				StringBuilder line = new StringBuilder("Backend received " + keys[0] + ":");
				for (int i = 1; i < keys.length; i++) {
					line.append(" ").append(keys[i]).append("=").append(body.get(keys[i]));
				}
				System.out.println(line);
			}
		}
		backend.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		// The host has no device id of its own.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "start-device");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebAppInterface bridge = (WebAppInterface) shadowOf(activity.getWebView()).getJavascriptInterface("Android");
		System.out.println("Page loaded: " + shadowOf(activity.getWebView()).getLastLoadedUrl());
		System.out.println("Version " + bridge.getAppVersion() + ", built " + bridge.getBuildTimestamp());

		String request = new String(Files.readAllBytes(Paths.get(System.getProperty("request"))), StandardCharsets.UTF_8);
		String submission = bridge.compute(request);
		System.out.println("Submission: " + submission);

		com.google.gson.JsonElement taskId = new com.google.gson.JsonParser().parse(submission).getAsJsonObject().get("taskId");
		if (taskId.isJsonNull()) {
			System.out.println("Refused by the engine: the request was not started");
		} else {
			String status;
			do {
				Thread.sleep(200);
				shadowOf(Looper.getMainLooper()).idle();
				status = bridge.getTaskStatus(taskId.getAsString());
			} while (status.contains("\"status\":\"RUNNING\""));
			System.out.println("Status: " + status);

			// The task's end refreshes the counters from the backend.
			for (int i = 0; i < 50 && (bridge.getNbrTotalCalculations() < 0 || bridge.getNbrWeekCalculations() < 0
					|| bridge.getNbrDayCalculations() < 0); i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("Calculations: total " + bridge.getNbrTotalCalculations() + ", week " + bridge.getNbrWeekCalculations()
					+ " of " + bridge.getWeekCalculationsThreshold() + ", day " + bridge.getNbrDayCalculations() + " of " + bridge.getDayCalculationsThreshold());
		}

		// The page's Gold button without signing in: refused with a toast, and an error log line.
		bridge.onPlanChoice(3);
		System.out.println("Gold plan without signing in: " + ShadowToast.getTextOfLatestToast());
	}
}

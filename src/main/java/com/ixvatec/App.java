package com.ixvatec;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

/**
 * The application: holds the user's state (client id, access token, full flag, subscription plan)
 * and the free version's calculation counters, which come from the backend.
 */
public class App extends Application {

	public static final String SKU_FULL = "ixvatec_full";
	public static final String SKU_SILVER = "ixvatec_silver";
	public static final String SKU_SILVER_2 = "ixvatec_silver_2";
	public static final String SKU_GOLD = "ixvatec_gold";
	public static final String SKU_GOLD_2 = "ixvatec_gold_2";

	/**
	 * Calculations that the free version allows in a week and in a day.
	 */
	private static final int NBR_WEEK_EXECUTIONS_THRESHOLD = 10;
	private static final int NBR_DAY_EXECUTIONS_THRESHOLD = 3;

	private static App instance;

	private String clientId;
	private String userAccessToken;
	private String lastTaskId;
	private int subscriptionPlanLevel = 0;

	/**
	 * Counts from the backend; null until known.
	 */
	private volatile Integer nbrTotalExecutions;
	private volatile Integer nbrWeekExecutions;
	private volatile Integer nbrDayExecutions;

	/**
	 * The page's bridge, which shows the execution limit dialog.
	 */
	private WebAppInterface webAppInterface;

	public static App getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		CutListLoggerImpl.getInstance().setApp(this);
	}

	public SharedPreferences getSharedPreferences() {
		return getSharedPreferences("app", MODE_PRIVATE);
	}

	public HttpURLConnection getHttpsURLConnection(String url) throws IOException {
		return (HttpURLConnection) new URL(url).openConnection();
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getUserAccessToken() {
		return userAccessToken;
	}

	public void setUserAccessToken(String userAccessToken) {
		this.userAccessToken = userAccessToken;
	}

	public String getLastTaskId() {
		return lastTaskId;
	}

	public void setLastTaskId(String lastTaskId) {
		this.lastTaskId = lastTaskId;
	}

	public String getAndroidId() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getDevice() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public boolean isFull() {
		return getSharedPreferences().getBoolean("full", false);
	}

	public void setFull(boolean full) {
		getSharedPreferences().edit().putBoolean("full", full).commit();
	}

	public int getSubscriptionPlanLevel() {
		return subscriptionPlanLevel;
	}

	public void setSubscriptionPlanLevel(int subscriptionPlanLevel) {
		this.subscriptionPlanLevel = subscriptionPlanLevel;
	}

	public void setWebAppInterface(WebAppInterface webAppInterface) {
		this.webAppInterface = webAppInterface;
	}

	/**
	 * The SKUs that the backend holds for this device, comma separated, or null when it can't be
	 * reached.
	 */
	public String getPurchasedSkusCsv() {
		try {
			return String.join(",", CutListLoggerImpl.getInstance().getPurchasedSkusByDeviceId(getAndroidId()));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Refreshes the calculation counters from the backend off the UI thread, then shows the
	 * execution limit dialog if the free weekly limit is reached.
	 */
	public void fetchAnalytics() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				CutListLoggerImpl logger = CutListLoggerImpl.getInstance();
				nbrTotalExecutions = logger.getNbrExecutions(getAndroidId(), null);
				nbrWeekExecutions = logger.getNbrExecutions(getAndroidId(), "week");
				nbrDayExecutions = logger.getNbrExecutions(getAndroidId(), "day");
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (webAppInterface != null && isExecutionLimitReached()) {
							webAppInterface.executionLimitReached();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * True when the free version's weekly count is at its threshold and the dialog was not shown
	 * yet this week.
	 */
	private boolean isExecutionLimitReached() {
		Integer threshold = getNbrWeekExecutionsThreshold();
		int currWeek = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
		return threshold != null && nbrWeekExecutions != null && nbrWeekExecutions >= threshold
				&& getSharedPreferences().getInt("reachedExecutionThresholdWeek", -1) != currWeek;
	}

	public void setReachedExecutionThresholdWeek(int week) {
		getSharedPreferences().edit().putInt("reachedExecutionThresholdWeek", week).commit();
	}

	private boolean isFreeVersion() {
		return !isFull() && subscriptionPlanLevel == 0;
	}

	/**
	 * The thresholds hold for the free version only; null otherwise.
	 */
	public Integer getNbrWeekExecutionsThreshold() {
		return isFreeVersion() ? NBR_WEEK_EXECUTIONS_THRESHOLD : null;
	}

	public Integer getNbrDayExecutionsThreshold() {
		return isFreeVersion() ? NBR_DAY_EXECUTIONS_THRESHOLD : null;
	}

	public Integer getNbrTotalExecutions() {
		return nbrTotalExecutions;
	}

	public Integer getNbrWeekExecutions() {
		return nbrWeekExecutions;
	}

	public Integer getNbrDayExecutions() {
		return nbrDayExecutions;
	}
}

package com.ixvatec;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatec.engine.IxvaTecService;
import com.ixvatec.engine.IxvaTecServiceImpl;
import com.ixvatec.engine.model.CalculationRequest;
import com.ixvatec.engine.model.CalculationSubmissionResult;
import com.ixvatec.engine.model.PerformanceThresholds;
import com.ixvatec.engine.model.TaskStatusResponse;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.gson.Gson;

import java.util.Calendar;

/**
 * This class exposes methods to be used in JavaScript of WebView.
 */
public class WebAppInterface {

	/**
	 * Reference to the application instance.
	 */
	private App app;

	/**
	 * Reference to the in-app purchase manager.
	 */
	private InAppPurchaseHelper inAppPurchaseHelper;

	/**
	 * Reference to the cutlist logger.
	 */
	private CutListLoggerImpl logger;

	/**
	 * Progress dialog.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Reference to the main activity.
	 */
	private MainActivity activity;

	/**
	 * Reference to the application context.
	 */
	private Context context;

	/**
	 * Cutlist service.
	 */
	private IxvaTecService ixvaTecService;

	/**
	 * Modal/dialog visible.
	 */
	private boolean isModalVisible = false;

	/**
	 * Constructor
	 * @param context Application context.
	 * @param activity The main activity.
	 */
	WebAppInterface(Context context, MainActivity activity) {
		// Initialize the app instance.
		app = App.getInstance();

		// initialize the in-app purchase instance
		inAppPurchaseHelper = InAppPurchaseHelper.getInstance();

		// Initialize the logger.
		logger = CutListLoggerImpl.getInstance();

		// Set the context.
		this.context = context;

		// Set the activity.
		this.activity = activity;

		// Initialize
		ixvaTecService = IxvaTecServiceImpl.getInstance();
		ixvaTecService.init(8);
		ixvaTecService.setCutListLogger(logger);
		ixvaTecService.setAllowMultipleTasksPerClient(true);
	}

	/**
	 * Is the modal visible.
	 * @return Is the modal visible.
	 */
	public boolean isModalVisible() {
		return isModalVisible;
	}

	/**
	 * Set whether a modal is visible.
	 * @param modalVisible Is the modal visible.
	 */
	@JavascriptInterface
	public void setModalVisible(boolean modalVisible) {
		isModalVisible = modalVisible;
	}

	/**
	 * On task termination, get latest analytics.
	 */
	private void onTaskTerminate() {
		// Get latest analytics.
		app.fetchAnalytics();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	/**
	 * On task start.
	 */
	private void onTaskStart() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	/**
	 * Show a long toast message.
	 * @param toast The message to display.
	 */
	@JavascriptInterface
	public void showToast(String toast) {
		showToast(toast, Toast.LENGTH_LONG);
	}

	/**
	 * Show a toast message.
	 * @param toast The message to display.
	 * @param duration The duration of the message on screen.
	 */
	@JavascriptInterface
	public void showToast(String toast, int duration) {
		Toast.makeText(context, toast, duration).show();
	}

	/**
	 * Show progress dialog.
	 * @param text The progress message.
	 */
	@JavascriptInterface
	public void showProgressDialog(final String text) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Only one instance of progress dialog is possible.
					if (progressDialog == null) {
						// Create progress dialog.
						progressDialog = new ProgressDialog(context);
						progressDialog.setCancelable(false);
						progressDialog.show();
					}
					// Update message.
					progressDialog.setMessage(text);
				} catch (Exception e) {
					logger.error(app.getClientId(), e.getLocalizedMessage(), e);
				}
			}
		});
	}

	/**
	 * Dismiss progress dialog.
	 */
	@JavascriptInterface
	public void dismissProgressDialog() {
		// On the UI thread too, so it runs after a show queued before it.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					progressDialog = null;
				} catch (Exception e) {
					logger.error(app.getClientId(), e.getLocalizedMessage(), e);
				}
			}
		});
	}

	/**
	 * Stop a running task.
	 * @param taskId The task id.
	 */
	@JavascriptInterface
	public void stopTask(final String taskId) {
		try {
			IxvaTecServiceImpl.getInstance().stopTask(taskId);
			onTaskTerminate();
		} catch (Exception e) {
			logger.error(app.getClientId(), e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Get the status of a task.
	 * @param taskId The task id.
	 * @return A representation of the task status.
	 */
	@JavascriptInterface
	public String getTaskStatus(final String taskId) {
		String result = null;
		try {
			// Get the task status
			TaskStatusResponse taskStatusResponse = ixvaTecService.getTaskStatus(taskId);
			if (taskStatusResponse != null) {
				ObjectMapper objectMapper = new ObjectMapper();
				result = objectMapper.writeValueAsString(taskStatusResponse);

				if (taskStatusResponse.getStatus() != null && taskStatusResponse.getStatus().equals("FINISHED")) {
					onTaskTerminate();
				}
			}
		} catch (Exception e) {
			logger.error(app.getClientId(), e.getLocalizedMessage(), e);
		}
		return result;
	}

	/**
	 * Compute.
	 * @param computeRequest The compute request data.
	 * @return The compute result.
	 */
	@JavascriptInterface
	public String compute(final String computeRequest) {
		String result = null;
		CalculationSubmissionResult calculationSubmissionResult = null;
		CalculationRequest calculationRequest = null;
		try {
			calculationRequest = new Gson().fromJson(computeRequest, CalculationRequest.class);
			calculationRequest.getClientInfo().setDevice(app.getDevice());
			calculationRequest.getClientInfo().setDeviceId(app.getAndroidId());
			calculationRequest.getConfiguration().setPerformanceThresholds(new PerformanceThresholds(8, 500L));
		} catch (Exception e) {
			logger.error(app.getClientId(), e.getLocalizedMessage(), e);
		}

		try {
			// Execute the calculation request.
			calculationSubmissionResult = ixvaTecService.submitTask(calculationRequest);
			app.setLastTaskId(calculationSubmissionResult.getTaskId());
			// The screen stays on only while a task that was started runs.
			if (calculationSubmissionResult.getTaskId() != null) {
				onTaskStart();
			}
		} catch (Exception e) {
			logger.error(app.getClientId(), e.getLocalizedMessage(), e);
		}

		// Convert result to JSON.
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			result = objectMapper.writeValueAsString(calculationSubmissionResult);
		} catch (Exception e) {
			logger.error(app.getClientId(), e.getLocalizedMessage(), e);
		}

		return result;
	}

	/**
	 * Log out.
	 */
	@JavascriptInterface
	public void logout() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					activity.getWebView().loadUrl("file:///android_asset/index.html");
				} catch (Exception e) {
					logger.error(app.getClientId(), e.getLocalizedMessage(), e);
				}
			}
		});
	}

	/**
	 * Save PDF.
	 * @param fileName The file name to use.
	 * @param base64Data The base64 encoded content of the PDF.
	 */
	@JavascriptInterface
	public void savePdf(String fileName, String base64Data) {
		try {
			activity.savePdf(fileName, base64Data);
		} catch(Exception e) {
			logger.error(app.getClientId(), e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Save image.
	 * @param fileName The file name to use.
	 * @param base64Data The base64 encoded content of the image.
	 */
	@JavascriptInterface
	public void saveImage(String fileName, String base64Data) {
		try {
			activity.saveImage(fileName, base64Data);
		} catch(Exception e) {
			logger.error(app.getClientId(), e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Save CSV.
	 * @param fileName The file name to use.
	 * @param csv The CSV content.
	 */
	@JavascriptInterface
	public void saveCsv(String fileName, String csv) {
		try {
			activity.saveCsv(fileName, csv);
		} catch(Exception e) {
			logger.error(app.getClientId(), e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Open the upgrade dialog.
	 */
	@JavascriptInterface
	public void donate() {
		try {
			final SpannableString s = new SpannableString(context.getString(R.string.pro_version_description));
			Linkify.addLinks(s, Linkify.ALL);
			AlertDialog dialog = new AlertDialog.Builder(context)
					.setTitle(R.string.pro_version)
					.setMessage(s)
					.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							inAppPurchaseHelper.purchase(activity);
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setIcon(R.drawable.baseline_dashboard_black_24dp)
					.show();

			((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
		} catch (Exception e) {
			logger.error(app.getClientId(), e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Set user access token.
	 * @param userAccessToken The user access token.
	 */
	@JavascriptInterface
	public void setUserAccessToken(String userAccessToken) {
		app.setUserAccessToken(userAccessToken);
	}

	/**
	 * Show the dialog offering the upgrade when the execution limit is reached.
	 */
	public void executionLimitReached() {
		try {
			// Remember the week in which the execution limit was reached.
			Calendar now = Calendar.getInstance();
			int currWeek = now.get(Calendar.WEEK_OF_YEAR);
			app.setReachedExecutionThresholdWeek(currWeek);

			final SpannableString s = new SpannableString(
					context.getString(R.string.trial_version_limit_reached, app.getNbrWeekExecutionsThreshold().intValue()) + "\n\n" +
							context.getString(R.string.pro_version_description));
			Linkify.addLinks(s, Linkify.ALL);
			AlertDialog dialog = new AlertDialog.Builder(context)
					.setTitle(R.string.pro_version)
					.setMessage(s)
					.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							logger.info(app.getClientId(), app.getLastTaskId(), "conversion", "Executions limit reached dialog - ok");
							inAppPurchaseHelper.purchase(activity);
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							logger.info(app.getClientId(), app.getLastTaskId(), "conversion", "Executions limit reached dialog - cancel");
						}
					})
					.setIcon(R.drawable.baseline_dashboard_black_24dp)
					.show();

			((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
		} catch (Exception e) {
			logger.error(app.getClientId(), e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Set client id.
	 * @param clientId The client id.
	 */
	@JavascriptInterface
	public void setClientId(String clientId) {
		try {
			app.setClientId(clientId);
		} catch (Exception e) {
			logger.error(app.getClientId(), e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Is the full version purchased.
	 * @return Is the full version purchased.
	 */
	@JavascriptInterface
	public boolean isFull() {
		return app.isFull();
	}

	/**
	 * Consume the full version purchase.
	 */
	@JavascriptInterface
	public void consumeIap() {
		try {
			inAppPurchaseHelper.consumePurchase(App.SKU_FULL);
		} catch (Exception e) {
			logger.error(app.getClientId(), e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Get the app version.
	 * @return The app version.
	 */
	@JavascriptInterface
	public String getAppVersion() {
		return BuildConfig.VERSION_NAME;
	}

	/**
	 * Get the app build timestamp.
	 * @return The app build timestamp.
	 */
	@JavascriptInterface
	public Long getBuildTimestamp() {
		Long ret = null;
		try {
			ret = BuildConfig.TIMESTAMP;
		} catch (Exception e) {
			logger.error(app.getClientId(), e.getLocalizedMessage(), e);
		}
		return ret;
	}

	/**
	 * Get the device id.
	 * @return The app device id.
	 */
	@JavascriptInterface
	public String getDeviceId() {
		String ret = null;
		try {
			ret = app.getAndroidId();
		} catch (Exception e) {
			logger.error(app.getClientId(), e.getLocalizedMessage(), e);
		}
		return ret;
	}

	/**
	 * On modal open.
	 * @param modalId The modal id.
	 */
	@JavascriptInterface
	public void onModalOpen(final String modalId) {
		if (modalId != null && modalId.toLowerCase().contains("subscription")) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * On modal close.
	 * @param modalId The modal id.
	 */
	@JavascriptInterface
	public void onModalClose(final String modalId) {
		if (modalId != null && modalId.toLowerCase().contains("subscription")) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * Start the Google sign-in flow.
	 */
	@JavascriptInterface
	public void signinWithGoogle() {
		try {
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestEmail()
					.build();
			GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
			Intent signInIntent = mGoogleSignInClient.getSignInIntent();
			activity.startActivityForResult(signInIntent, MainActivity.REQUEST_CODE_SIGN_IN);
		} catch (Exception e) {
			logger.error(app.getClientId(), e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Set the user subscription plan level.
	 * @param subscriptionPlanLevel The user subscription plan level.
	 */
	@JavascriptInterface
	public void setSubscriptionPlanLevel(int subscriptionPlanLevel) {
		try {
			app.setSubscriptionPlanLevel(subscriptionPlanLevel);
		} catch (Exception e) {
			logger.error(app.getClientId(), e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Get total (all time) calculation execution threshold.
	 * @return The total calculation execution threshold.
	 */
	@JavascriptInterface
	public int getTotalCalculationsThreshold() {
		try {
			// Get the week limit for actual version.
			return app.getNbrWeekExecutionsThreshold();
		} catch (Exception e) {
            return -1;
		}
	}

	/**
	 * Get weekly calculation execution threshold.
	 * @return The weekly calculation execution threshold.
	 */
	@JavascriptInterface
	public int getWeekCalculationsThreshold() {
		try {
			// Get the week limit for actual version.
			return app.getNbrWeekExecutionsThreshold();
		} catch (Exception e) {
            return -1;
		}
	}

	/**
	 * Get daily calculation execution threshold.
	 * @return The daily calculation execution threshold.
	 */
	@JavascriptInterface
	public int getDayCalculationsThreshold() {
		try {
			// Get the day limit for actual version.
			return app.getNbrDayExecutionsThreshold();
		} catch (Exception e) {
            return -1;
		}
	}

	/**
	 * Get number of total calculation executions.
	 * @return Number of total calculation executions.
	 */
	@JavascriptInterface
	public int getNbrTotalCalculations() {
		try {
			return app.getNbrTotalExecutions();
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Get number of weekly calculation executions.
	 * @return Number of weekly calculation executions.
	 */
	@JavascriptInterface
	public int getNbrWeekCalculations() {
		try {
			return app.getNbrWeekExecutions();
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Get number of daily calculation executions.
	 * @return Number of daily calculation executions.
	 */
	@JavascriptInterface
	public int getNbrDayCalculations() {
		try {
			return app.getNbrDayExecutions();
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * On plan choice.
	 * 2 = Silver.
	 * 3 = Gold.
	 * @param planLevel The chosen plan.
	 */
	@JavascriptInterface
	public void onPlanChoice(int planLevel) {
		switch (planLevel) {
			case 2:
				try {
					inAppPurchaseHelper.purchaseSubs(activity, App.SKU_SILVER);
				} catch (Exception e) {
					logger.error(app.getClientId(), e.getLocalizedMessage(), e);
				}
				break;
			case 3:
				try {
					inAppPurchaseHelper.purchaseSubs(activity, App.SKU_GOLD);
				} catch (Exception e) {
					logger.error(app.getClientId(), e.getLocalizedMessage(), e);
				}
				break;
		}
	}
}

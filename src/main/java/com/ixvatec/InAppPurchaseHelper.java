/*
 * Connects the app to Google Play Billing for one one-time full-app product and four subscription
 * products, and reflects the results into App state and the web view's Angular scope. The purchase
 * methods query product details, cache them and launch the billing flow. Completed purchases come
 * back through onPurchasesUpdated, which acknowledges them, grants the entitlement and hands
 * subscriptions to registerSubscription on a worker thread. queryPurchases connects the client
 * and, after a delay, reconciles what Play reports as owned. The skuDetails map, a two-count latch
 * and the "subsPurchase" shared-preferences entry are shared across these paths, and several
 * methods read the billingClient field directly, so getBillingClient must have built it first.
 */
package com.ixvatec;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the purchases-updated listener of the billing client it builds, and is used through the
 * single instance from getInstance.
 */
public class InAppPurchaseHelper implements PurchasesUpdatedListener {

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static InAppPurchaseHelper instance;
	/**
	 * Set by init and null before it; supplies the client's context, the UI thread, toasts and
	 * scope updates.
	 */
	private MainActivity mainActivity;
	/**
	 * Built lazily by getBillingClient; onPurchasesUpdated, the launch calls, the queryPurchases
	 * callbacks and consumePurchase read this field directly.
	 */
	private BillingClient billingClient;
	/**
	 * One count for each product-type query in fetchSkuDetails. It is never reset, so once both
	 * replies have arrived every later await returns at once; the launch flows in purchase and
	 * purchaseSubs fill the map but do not count down.
	 */
	private final CountDownLatch skuDetailsLatch = new CountDownLatch(2);

	private App app = App.getInstance();
	/**
	 * Keyed by SKU string; written from billing callbacks and read from worker threads after the
	 * latch wait.
	 */
	private Map<String, SkuDetails> skuDetails = new HashMap<>();
	private CutListLoggerImpl logger = CutListLoggerImpl.getInstance();

	/**
	 * The outer null test skips the lock once the instance exists; the inner test stops two
	 * threads that both saw null from each building one.
	 */
	public static InAppPurchaseHelper getInstance() {
		if (instance == null) {
			synchronized(App.class){
				if (instance == null) {
					instance = new InAppPurchaseHelper();
				}
			}

		}
		return instance;
	}

	/**
	 * Does not connect billing; it only stores the activity and, on a new thread, replays any
	 * subscription purchase whose registration did not complete.
	 */
	public void init(MainActivity mainActivity) {
		this.mainActivity = mainActivity;

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The entry is written just before registration and removed only once the
					// logger reports success, so a value here means an earlier registration did
					// not finish.
					String subsStoredPurchase = app.getSharedPreferences().getString("subsPurchase", null);
					if(subsStoredPurchase != null) {
						logger.warn(app.getClientId(), "Leftover subscription purchase found on Shared Preferences: " + subsStoredPurchase);
						// A parse or registration error lands in the catch below and the stored
						// value stays in place for the next start.
						Purchase subsPurchase = new Gson().fromJson(subsStoredPurchase, Purchase.class);
						registerSubscription(subsPurchase);
						applySubscriptionToScope(subsPurchase);
					}
				} catch (Exception e) {
					logger.error(app.getClientId(), null, "subscription", "Error reading subscription purchase from Shared Preferences", e);
				}
			}
		}).start();
	}

	/**
	 * Passing this as listener routes every purchase result, from any launch, into
	 * onPurchasesUpdated.
	 */
	private BillingClient getBillingClient() {
		if (billingClient == null) {
			billingClient = BillingClient.newBuilder(mainActivity)
					.enablePendingPurchases()
					.setListener(this)
					.build();
		}

		return billingClient;
	}

	/**
	 * Can block the calling thread for up to five seconds on the latch; any exception is logged
	 * under conversion instead of being thrown.
	 */
	private void logPurchaseDetails(Purchase purchase) {
		try {
			// Only the first SKU of the purchase is looked up, and both product types are fetched
			// because the latch waits for two replies.
			if (skuDetails.get(purchase.getSkus().get(0)) == null) {
				fetchSkuDetails();
			}
			// The boolean from await is ignored, so after a timeout the method goes on with
			// whatever the cache holds.
			skuDetailsLatch.await(5, TimeUnit.SECONDS);
			SkuDetails skuDetail = skuDetails.get(purchase.getSkus().get(0));
			logger.googlePlayPurchase(purchase.getOrderId(), app.getClientId(), app.getAndroidId(), purchase.getOriginalJson(), purchase.getPackageName(),
					purchase.getPurchaseTime(), purchase.getPurchaseToken(), purchase.getSignature(), purchase.getSkus().get(0), skuDetail.getTitle(),
					skuDetail.getDescription(), skuDetail.getPrice(), skuDetail.getPriceAmountMicros(), skuDetail.getPriceCurrencyCode());
		} catch (Exception e) {
			logger.error(app.getClientId(), app.getLastTaskId(), "conversion", "Error logging purchase details:\n" + Log.getStackTraceString(e));
		}
	}

	private void applySubscriptionToScope(Purchase purchase) {
		// Throws for any SKU other than the four subscription constants; for example SKU_GOLD_2
		// gives 3.
		int planLevel = sku2PlanLevel(purchase.getSkus().get(0));
		app.setSubscriptionPlanLevel(planLevel);
		// Builds a JavaScript object literal by concatenation, e.g. order "A1", client "c9" and a
		// gold SKU give "{id: 'A1', clientId: 'c9', planLevel: 3}".
		String params = "{id: '" + purchase.getOrderId() + "', clientId: '" + app.getClientId() + "', planLevel: " + planLevel + "}";
		mainActivity.angularScopeApply("$scope.clientInfo.setSubscription(" + params + ")");
	}

	/**
	 * Runs on its own thread because it waits on the latch; price fields are passed as null when
	 * no details were cached.
	 */
	private void registerSubscription(Purchase purchase) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (skuDetails.get(purchase.getSkus().get(0)) == null) {
						fetchSkuDetails();
					}
					skuDetailsLatch.await(5, TimeUnit.SECONDS);
					SkuDetails skuDetail = skuDetails.get(purchase.getSkus().get(0));
					if(logger.registerGooglePlaySubscription(purchase.getOrderId(), app.getClientId(), app.getAndroidId(), purchase.getSkus().get(0),
							purchase.getPurchaseTime(), purchase.getPurchaseToken(), purchase.getOriginalJson(), purchase.getSignature(),
							purchase.isAutoRenewing(), skuDetail != null ? skuDetail.getPrice() : null,
							skuDetail != null ? skuDetail.getPriceAmountMicros() : null,
									skuDetail != null ? skuDetail.getPriceCurrencyCode() : null)) {
						// Removal happens only on a true result, so a failed registration is
						// retried from the stored JSON by init on the next start.
						app.getSharedPreferences().edit().remove("subsPurchase").commit();
					}
				} catch (Exception e) {
					logger.error(app.getClientId(), null, "conversion", "Error logging purchase details\n" + purchase + "\n" + Log.getStackTraceString(e));
				}
			}
		}).start();
	}

	/**
	 * Non-OK results with a null list fall through to the cancel and error branches, which only
	 * log.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
			for (Purchase purchase : purchases) {
				// Pending and other non-purchased states are skipped, so they are neither
				// acknowledged nor granted here.
				if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
					logger.info(app.getClientId(), app.getLastTaskId(), "conversion", "Purchase not completed yet - " + String.join(", ", purchase.getSkus()));
					continue;
				}

				// Google Play refunds purchases that are not acknowledged within three days, so
				// every completed purchase is acknowledged whatever its product.
				AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
						.setPurchaseToken(purchase.getPurchaseToken())
						.build();

				AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
					@Override
					public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
						logger.info(app.getClientId(), app.getLastTaskId(), "conversion", "Purchase acknowledged - " + String.join(", ", purchase.getSkus()));
					}
				};

				// The acknowledgement result is only logged; the entitlement below is granted
				// whether or not it succeeds.
				billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);

				if(purchase.getSkus().contains(App.SKU_FULL)) {
					app.setFull(true);
					logger.info(app.getClientId(), app.getLastTaskId(), "conversion", "App set to full after Google Play Services callback");

					// WebView calls must run on the UI thread; the script takes the first child
					// scope under the ng-app element, calls setToFull inside $apply, and the page
					// is then reloaded.
					mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mainActivity.getWebView().loadUrl("javascript:(function() { try { var appElement = document.querySelector('[ng-app=app]');var $scope = angular.element(appElement).scope();$scope = $scope.$$childHead;$scope.$apply(function() { $scope.setToFull(); });} catch(err) { console.error(err.message); }})()");
							mainActivity.getWebView().reload();
							Toast.makeText(mainActivity, R.string.pro_active, Toast.LENGTH_LONG).show();
						}
					});
					// May wait up to five seconds for product details on the thread that delivered
					// this callback.
					logPurchaseDetails(purchase);
				} else if (purchase.getSkus().contains(App.SKU_SILVER) || purchase.getSkus().contains(App.SKU_SILVER_2) ||
						purchase.getSkus().contains(App.SKU_GOLD) || purchase.getSkus().contains(App.SKU_GOLD_2)) {
					logger.info(app.getClientId(), null, "subscription", "Registering new subscription after Google Play Services callback");
					// Stored before registration so that a failed registration or a killed process
					// leaves the purchase for init to replay.
					app.getSharedPreferences().edit().putString("subsPurchase", new Gson().toJson(purchase)).commit();
					registerSubscription(purchase);
					applySubscriptionToScope(purchase);
					Toast.makeText(mainActivity, R.string.subscription_active, Toast.LENGTH_LONG).show();

					// A Handler created here posts to the looper of the thread running this
					// callback; the dialogs close two seconds after the toast appears.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							mainActivity.closeAllOpenedModals();
						}
					}, 2000);
				}
			}
		} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
			// A user cancel is logged at info level, unlike other failure codes.
			logger.info(app.getClientId(), app.getLastTaskId(), "conversion", "User cancelled the purchase flow");
		} else {
			logger.error(app.getClientId(), app.getLastTaskId(), "conversion", "Received error result code on Google Play Services callback: " + billingResult.getResponseCode());
		}
	}

	/**
	 * Each query's callback counts the latch down once, so waiters are released after both replies
	 * arrive.
	 */
	private void fetchSkuDetails() {
		fetchInappSkuDetails();
		fetchSubsSkuDetails();
	}

	private void fetchInappSkuDetails() {
		List<String> skuList = new ArrayList<>();
		skuList.add(App.SKU_FULL);

		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setType(BillingClient.SkuType.INAPP);
		params.setSkusList(skuList);

		// The reply arrives asynchronously; matching details are merged into the shared cache.
		getBillingClient().querySkuDetailsAsync(params.build(),
				(billingResult, skuDetailsList) -> {
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
						for(SkuDetails skuDetails : skuDetailsList) {
							this.skuDetails.put(skuDetails.getSku(), skuDetails);
						}
					}
					// Counting down outside the success check means a failed query still releases
					// waiters instead of holding them to the timeout.
					skuDetailsLatch.countDown();
				}
		);
	}

	/**
	 * Lists the same four subscription SKUs that sku2PlanLevel maps to plan levels.
	 */
	private void fetchSubsSkuDetails() {
		List<String> skuList = new ArrayList<>();
		skuList.add(App.SKU_SILVER);
		skuList.add(App.SKU_SILVER_2);
		skuList.add(App.SKU_GOLD);
		skuList.add(App.SKU_GOLD_2);

		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setType(BillingClient.SkuType.SUBS);
		params.setSkusList(skuList);

		getBillingClient().querySkuDetailsAsync(params.build(),
				(billingResult, skuDetailsList) -> {
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
						for(SkuDetails skuDetails : skuDetailsList) {
							this.skuDetails.put(skuDetails.getSku(), skuDetails);
						}
					}
					skuDetailsLatch.countDown();
				}
		);
	}

	/**
	 * Only starts the flow: a completed purchase is reported later through onPurchasesUpdated, and
	 * a failed details query is logged without a toast.
	 */
	public void purchase(Activity activity) {
		List<String> skuList = new ArrayList<>();
		skuList.add(App.SKU_FULL);

		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setType(BillingClient.SkuType.INAPP);
		params.setSkusList(skuList);

		getBillingClient().querySkuDetailsAsync(params.build(),
				(billingResult, skuDetailsList) -> {
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {

						// A single SKU was requested, so the first entry is taken as its details.
						skuDetails.put(App.SKU_FULL, skuDetailsList.get(0));

						BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
								.setSkuDetails(skuDetailsList.get(0))
								.build();
						// The field is set here because getBillingClient was called above to run
						// the query.
						BillingResult launchBillingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
						// When Play says the item is already owned, the app is marked full
						// directly without going through onPurchasesUpdated.
						if(launchBillingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
							logger.warn("Unable to launch billing flow due to already owned item");
							app.setFull(true);
							Toast.makeText(mainActivity, R.string.already_owned, Toast.LENGTH_LONG).show();
						} else if(launchBillingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
							logger.warn("Billing response code after launching flow: " + launchBillingResult.getResponseCode());
							Toast.makeText(mainActivity, R.string.unable_connect_play_services, Toast.LENGTH_LONG).show();
						}
					} else {
						logger.error(app.getClientId(), "Error on querySkuDetailsAsync billingResult: sku[" + App.SKU_FULL + "] responseCode["
								+ billingResult.getResponseCode() + "] debugMessage[" + billingResult.getDebugMessage() + "]");
					}
				}
			);
	}

	/**
	 * The flow starts only when both an access token and a client id are present;
	 * registerSubscription later sends the client id with the purchase.
	 */
	public void purchaseSubs(Activity activity, String sku) {
		if(app.getUserAccessToken() != null && !app.getUserAccessToken().isEmpty() && app.getClientId() != null && !app.getClientId().isEmpty()) {
			List<String> skuList = new ArrayList<>();
			skuList.add(sku);

			SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
			params.setType(BillingClient.SkuType.SUBS);
			params.setSkusList(skuList);

			getBillingClient().querySkuDetailsAsync(params.build(),
					(billingResult, skuDetailsList) -> {
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {

							// The details are cached under the requested SKU so
							// registerSubscription can attach prices without another query.
							skuDetails.put(sku, skuDetailsList.get(0));

							BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
									.setSkuDetails(skuDetailsList.get(0))
									.build();
							BillingResult launchBillingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
							if(launchBillingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
								logger.warn(app.getClientId(), "Unable to launch billing flow due to already owned item: sku[" + sku + "]");
								// This branch sets the full flag, not a subscription plan level.
								app.setFull(true);
								Toast.makeText(mainActivity, R.string.already_owned, Toast.LENGTH_LONG).show();
							} else if(launchBillingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
								logger.warn(app.getClientId(), "Billing response code after launching flow: sku[" + sku + "] responseCode[" + launchBillingResult.getResponseCode() + "]");
								Toast.makeText(mainActivity, R.string.unable_connect_play_services, Toast.LENGTH_LONG).show();
							}
						} else {
							logger.error(app.getClientId(), "Error on querySkuDetailsAsync billingResult: sku[" + sku + "] responseCode["
									+ billingResult.getResponseCode() + "] debugMessage[" + billingResult.getDebugMessage() + "]");
						}
					}
			);
		} else {
			// Only record whether the token is present, never its value
			String tokenState = app.getUserAccessToken() == null ? "null" : app.getUserAccessToken().isEmpty() ? "" : "***";
			logger.error(app.getClientId(), "Request to launch billing flow with insufficient data: clientId[" + app.getClientId() + "] userAccessToken[" + tokenState + "]");
			// The user is asked to log in instead of seeing the billing flow.
			Toast.makeText(mainActivity, R.string.error_login, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts a connection and, once setup reports OK, schedules two checks five seconds later on
	 * the setup callback's looper; a disconnect is ignored and nothing reconnects here.
	 */
	public void queryPurchases() {
		try {
			getBillingClient().startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished(BillingResult billingResult) {
					if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						// Query purchased full app SKU

						new Handler().postDelayed(new Runnable() {
							public void run() {
								try {
									billingClient.queryPurchasesAsync(
											QueryPurchasesParams.newBuilder()
													.setProductType(BillingClient.SkuType.INAPP)
													.build(),
											new PurchasesResponseListener() {
												@Override
												public void onQueryPurchasesResponse(
														BillingResult billingResult, List<Purchase> purchases) {
													// An empty list changes nothing, so the current full
													// flag is kept; a non-empty list without a purchased
													// full SKU clears it.
													if(purchases.size() > 0) {
														boolean hasFullSku = false;
														for (Purchase purchase : purchases) {
															if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.getSkus().contains(App.SKU_FULL)) {
																hasFullSku = true;
																if(!app.isFull()) {
																	app.setFull(true);
																	logger.info(app.getClientId(), "App set to full after querying Google Play Services");
																}
																// Each matching purchase is logged on every query,
																// not only when the flag changes.
																logPurchaseDetails(purchase);
															}
														}

														if (!hasFullSku) {
															if (app.isFull()) {
																logger.warn("Didn't confirm full app SKU after querying Google Play Services:\nCurrentPurchasedSkus=" + app.getPurchasedSkusCsv());
																// The cancellation is logged only when the flag had
																// been set, e.g. true before and no full SKU now; a
																// flag already false is just written false again.
																logger.cancelGooglePlayPurchase(app.getAndroidId(), App.SKU_FULL);
															}
															app.setFull(false);
														}
													}
												}
											});
								} catch (Exception e) {
									logger.error("Error querying purchases:\nCurrentPurchasedSkus=" + app.getPurchasedSkusCsv() + "\n" + Log.getStackTraceString(e));
								}
							}
						}, 5000);

						new Handler().postDelayed(new Runnable() {
							public void run() {
								if(app.getSubscriptionPlanLevel() == 0) { // backup if nothing was found
									try {
										// Each purchased subscription found is stored, registered
										// and applied in turn, so with several the last one sets
										// the plan level.
										billingClient.queryPurchasesAsync(
												QueryPurchasesParams.newBuilder()
														.setProductType(BillingClient.SkuType.SUBS)
														.build(),
												(billingResult, purchases) -> {
													for(Purchase purchase : purchases) {
														if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
																(purchase.getSkus().contains(App.SKU_SILVER) || purchase.getSkus().contains(App.SKU_SILVER_2) ||
																purchase.getSkus().contains(App.SKU_GOLD) || purchase.getSkus().contains(App.SKU_GOLD_2))) {
															app.getSharedPreferences().edit().putString("subsPurchase", new Gson().toJson(purchase)).commit();
															registerSubscription(purchase);
															applySubscriptionToScope(purchase);
															logger.warn(app.getClientId(), "Found subscription after querying Google Play services but app subscription plan level was not set");
														}
													}
												});
									} catch (Exception e) {
										logger.error("Error querying subscription purchases:\nCurrentPurchasedSkus=" + app.getPurchasedSkusCsv() + "\n" + Log.getStackTraceString(e));
									}
								}
							}
						}, 5000);
					}
				}

				// Left empty: after a disconnect nothing is retried, and the field keeps the
				// disconnected client.
				@Override
				public void onBillingServiceDisconnected() {

				}
			});
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Consumes every one-time purchase returned, whatever sku is passed; sku only appears in the
	 * toast, which shows regardless of the consume result.
	 */
	public void consumePurchase(String sku) {
		billingClient.queryPurchasesAsync(
				QueryPurchasesParams.newBuilder()
						.setProductType(BillingClient.SkuType.INAPP)
						.build(),
				(billingResult, purchases) -> {
					for(Purchase purchase : purchases) {
						ConsumeParams consumeParams =
								ConsumeParams.newBuilder()
										.setPurchaseToken(purchase.getPurchaseToken())
										.build();
						getBillingClient().consumeAsync(consumeParams, new ConsumeResponseListener() {
							@Override
							public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
								Log.i(getClass().getName(), "IAP consumed");
								Toast.makeText(mainActivity, sku + " consumed", Toast.LENGTH_SHORT).show();
							}
						});
					}
		});
	}

	/**
	 * Maps gold SKUs to 3 and silver SKUs to 2; any other value, SKU_FULL included, ends in the
	 * exception below.
	 */
	private int sku2PlanLevel(String sku) {
		switch (sku) {
			case App.SKU_GOLD:
			case App.SKU_GOLD_2:
				return 3;
			case App.SKU_SILVER_2:
			case App.SKU_SILVER:
				return 2;
		}

		throw new RuntimeException("Unknown SKU: " + sku);
	}
}

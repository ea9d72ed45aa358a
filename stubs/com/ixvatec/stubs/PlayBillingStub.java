/*
 * Stand-in for Google Play's billing service, which can't be had under Robolectric: a shadow of the
 * billing library's client (BillingClientImpl), enabled in src/test/resources/robolectric.properties
 * for the start command and the tests. It answers only what InAppPurchaseHelper calls. Nothing is
 * paid: the purchase screen is not rebuilt, and a launched flow ends as cancelled by the user. It
 * holds no purchases unless a test's own call adds one (holdPurchase).
 */
package com.ixvatec.stubs;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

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
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(className = "com.android.billingclient.api.BillingClientImpl", isInAndroidSdk = false)
public class PlayBillingStub {

    // The stand-in's own catalogue: product id -> title, price, price in micros.
    private static final Map<String, Object[]> CATALOGUE = Map.of(
            "ixvatec_full", new Object[] {"Full version", "$4.99", 4_990_000L},
            "ixvatec_silver", new Object[] {"Silver plan", "$1.99", 1_990_000L},
            "ixvatec_silver_2", new Object[] {"Silver plan", "$1.99", 1_990_000L},
            "ixvatec_gold", new Object[] {"Gold plan", "$3.99", 3_990_000L},
            "ixvatec_gold_2", new Object[] {"Gold plan", "$3.99", 3_990_000L});

    // Held purchases, each with its product type (BillingClient.SkuType).
    private static final Map<Purchase, String> held = new ConcurrentHashMap<>();

    private PurchasesUpdatedListener listener;

    /** A test's own call: Play holds this purchase, of that product type, from now on. */
    public static void holdPurchase(String productType, Purchase purchase) {
        held.put(purchase, productType);
    }

    @Resetter
    public static void reset() {
        held.clear();
    }

    // The constructor that BillingClient.Builder.build() calls; the last type is the library's own.
    @Implementation
    protected void __constructor__(String version, boolean enablePendingPurchases, Context context,
            PurchasesUpdatedListener listener, @ClassName("com.android.billingclient.api.zzc") Object alternativeBillingListener) {
        this.listener = listener;
    }

    @Implementation
    protected void startConnection(BillingClientStateListener stateListener) {
        new Handler(Looper.getMainLooper()).post(() -> stateListener.onBillingSetupFinished(result(BillingClient.BillingResponseCode.OK)));
    }

    @Implementation
    protected void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                Object[] item = CATALOGUE.get(sku);
                if (item != null) {
                    details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.getSkuType())
                            .put("title", item[0]).put("description", item[0]).put("price", item[1])
                            .put("price_amount_micros", item[2]).put("price_currency_code", "USD").toString()));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        responseListener.onSkuDetailsResponse(result(BillingClient.BillingResponseCode.OK), details);
    }

    @Implementation
    protected BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null));
        return result(BillingClient.BillingResponseCode.OK);
    }

    @Implementation
    protected void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = new ArrayList<>();
        held.forEach((purchase, type) -> {
            if (type.equals(params.zza())) { // zza(): the library's getter of the product type
                purchases.add(purchase);
            }
        });
        responseListener.onQueryPurchasesResponse(result(BillingClient.BillingResponseCode.OK), purchases);
    }

    @Implementation
    protected void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        held.keySet().removeIf(purchase -> purchase.getPurchaseToken().equals(params.getPurchaseToken()));
        responseListener.onConsumeResponse(result(BillingClient.BillingResponseCode.OK), params.getPurchaseToken());
    }

    @Implementation
    protected void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        responseListener.onAcknowledgePurchaseResponse(result(BillingClient.BillingResponseCode.OK));
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }
}

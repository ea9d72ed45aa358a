/*
 * Sends app diagnostics and purchase records to a remote backend over HTTPS and mirrors log
 * messages to Android logcat. Every level helper (info, warn, error, fatal and their overloads)
 * funnels into the six-argument log, which writes to logcat on the caller's thread and then posts
 * a URL-encoded form from a new background thread. All connections, the client id and the last
 * task id come from the App passed to setApp, so setApp must run on the instance in use before any
 * network call. Fire-and-forget posts swallow their exceptions and print only the message, while
 * subscription registration and the read-only queries run on the caller's thread and return
 * results.
 */
package com.ixvatec;

import android.os.Build;
import android.util.Log;

import com.ixvatec.engine.CutListLogger;
import com.ixvatec.engine.model.ClientInfo;
import com.ixvatec.engine.model.Task;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONObject;

/**
 * Implements the engine's CutListLogger, so engine code can report progress and errors without
 * touching Android or HTTP classes directly.
 */
public class CutListLoggerImpl implements CutListLogger {

    /**
     * Root for every endpoint; each request appends a path such as "/log" or "/skus". The system
     * property cutlist.backend points it elsewhere. It is static but not final, so a runtime
     * assignment would redirect all later requests from every instance.
     */
    private static String BASE_URL = System.getProperty("cutlist.backend", "https://backend.example");

    /**
     * Created eagerly when the class loads, so the lazy branch in getInstance runs only if this
     * field has been set to null.
     */
    private static CutListLoggerImpl instance = new CutListLoggerImpl();

    /**
     * Supplies the version string that is put into every payload, whatever version argument a
     * caller passes.
     */
    private BuildConfigImpl buildConfig;
    /**
     * Source of connections, client id, last task id and access token; it stays null until setApp
     * is called on this same instance.
     */
    private App app;

    /**
     * Public, so instances besides the singleton can exist, and each has its own app field that
     * needs its own setApp call.
     */
    public CutListLoggerImpl() {
        this. buildConfig = new BuildConfigImpl();
    }

    /**
     * The second null check inside the lock keeps two threads that both saw null from creating two
     * instances.
     */
    public static CutListLoggerImpl getInstance() {

        if (instance == null) {
            synchronized (CutListLoggerImpl.class) {
                if (instance == null) {
                    instance = new CutListLoggerImpl();
                }
            }
        }

        return instance;
    }

    public void setApp(App app) {
        this.app = app;
    }

    /**
     * Takes the execution id from the static App.getInstance() rather than the app field and
     * passes a null version, which log never reads.
     */
    public void log(final String clientId, final String level, final String tag, final String msg) {
        log(clientId, App.getInstance().getLastTaskId(), level, tag, msg, null);
    }

    @Override
    public void log(final String clientId, final String executionId, final String level, final String tag, final String msg, final String version) {

        // Unknown levels such as "DEBUG" skip logcat but are still posted. level must be non-null,
        // because a switch on a null String throws NullPointerException before any thread starts.
        switch (level) {
            case "WARN":
                Log.w(getClass().getName(), msg);
                break;
            case "INFO":
                Log.i(getClass().getName(), msg);
                break;
            case "ERROR":
            case "FATAL":
                Log.e(getClass().getName(), msg);
                break;
        }

        // One new thread per message, so the caller never waits, and posts from consecutive calls
        // have no guaranteed order of arrival.
        new Thread(new Runnable() {

            public void run() {

                try {

                    // Nulls become empty strings so the backend always receives all six keys, even
                    // when a caller has no client or execution id.
                    Map<String, String> data = new HashMap<>();
                    data.put("clientId", clientId == null ? "" : clientId);
                    data.put("executionId", executionId == null ? "" : executionId);
                    // Always the build's version; the version parameter of this method is not
                    // placed in the payload.
                    data.put("version", buildConfig.getVersion());
                    data.put("level", level == null ? "" : level);
                    data.put("tag", tag == null ? "" : tag);
                    data.put("msg", msg == null ? "" : msg);

                    // HashMap order decides the field order in the body, for example
                    // "level=INFO&tag=java" or the reverse; the backend must not depend on it.
                    String postData = getPostDataString(data);

                    HttpURLConnection httpClient = app.getHttpsURLConnection(BASE_URL + "/log");

                    httpClient.setDoOutput(true);
                    httpClient.setRequestMethod("POST");

                    OutputStream outputStream = new BufferedOutputStream(httpClient.getOutputStream());
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

                    // Closing the writer flushes the UTF-8 encoder through the buffered stream;
                    // the outer close then has nothing left to write.
                    writer.write(postData);
                    writer.flush();
                    writer.close();
                    outputStream.close();

                    // After getOutputStream the connection is already open, so this call has no
                    // further effect on a standard HttpURLConnection.
                    httpClient.connect();

                    // Reading the status makes the request complete and the response arrive; the
                    // code itself is discarded.
                    httpClient.getResponseCode();

                } catch (Exception e) {
                    // Only the message goes to standard output: no stack trace, no retry, and the
                    // record is lost.
                    System.out.println(e.getMessage());
                }
            }

        }).start();
    }

    /**
     * Posts the device profile to "/client" in the background. A null clientInfo throws inside the
     * thread, and that exception is caught and printed like any network failure.
     */
    @Override
    public void logClient(final ClientInfo clientInfo) {
        new Thread(new Runnable() {
            public void run() {

                try {
                    Map<String, String> data = new HashMap<>();
                    data.put("id", clientInfo.getId());
                    data.put("ip", clientInfo.getIp());
                    data.put("countryIsoCode", clientInfo.getCountryIsoCode());
                    data.put("location", clientInfo.getLocation());
                    data.put("language", clientInfo.getLanguage());
                    data.put("deviceId", clientInfo.getDeviceId());
                    data.put("deviceName", clientInfo.getDevice());
                    data.put("os", clientInfo.getOs());
                    // Taken from the running device, not from clientInfo, so it describes the
                    // phone that sends the record.
                    data.put("apiLevel", Integer.toString(Build.VERSION.SDK_INT));
                    // Screen sizes are ints, so Integer.toString turns them into text such as
                    // "1080" with no null case.
                    data.put("screenWidth", Integer.toString(clientInfo.getScreenWidth()));
                    data.put("screenHeight", Integer.toString(clientInfo.getScreenHeight()));
                    data.put("browser", clientInfo.getBrowser());
                    data.put("version", buildConfig.getVersion());
                    data.put("plan", clientInfo.getPlan());

                    String postData = getPostDataString(data);

                    HttpURLConnection httpClient = app.getHttpsURLConnection(BASE_URL + "/client");

                    httpClient.setDoOutput(true);
                    httpClient.setRequestMethod("POST");

                    OutputStream outputStream = new BufferedOutputStream(httpClient.getOutputStream());
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

                    writer.write(postData);
                    writer.flush();
                    writer.close();
                    outputStream.close();

                    httpClient.connect();

                    httpClient.getResponseCode();

                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Unlike the other posts, this runs on the caller's thread and blocks until the backend
     * answers. It sends a JSON body with a bearer token and returns true only for HTTP 200. Every
     * other status or any exception returns false after an error entry is queued.
     */
    public boolean registerGooglePlaySubscription(final String orderId,
                                                  final String clientId,
                                                  final String deviceId,
                                                  final String sku,
                                                  final Long purchaseTime,
                                                  final String purchaseToken,
                                                  final String originalJson,
                                                  final String signature,
                                                  final Boolean autoRenewing,
                                                  final String price,
                                                  final Long priceAmountMicros,
                                                  final String priceCurrencyCode) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", orderId);
            jsonObject.put("clientId", clientId);
            jsonObject.put("deviceId", deviceId);
            jsonObject.put("sku", sku);
            // A null purchase time is sent as "" and not as JSON null; 1700000000000 becomes the
            // string "1700000000000".
            jsonObject.put("purchaseTime", purchaseTime == null  ? "" : Long.toString(purchaseTime));
            jsonObject.put("purchaseToken", purchaseToken);
            jsonObject.put("originalJson", originalJson);
            jsonObject.put("signature", signature);
            // String.valueOf on a null Boolean yields the text "null", so a missing flag reaches
            // the backend as "null" and not as "".
            jsonObject.put("autoRenewing", String.valueOf(autoRenewing));
            jsonObject.put("price", price);
            jsonObject.put("priceAmountMicros", priceAmountMicros == null  ? "" : Long.toString(priceAmountMicros));
            jsonObject.put("priceCurrencyCode", priceCurrencyCode);
            jsonObject.put("appVersion", this.buildConfig.getVersion());

            // These bytes serve only to compute Content-Length; the body itself is written as text
            // below.
            byte[] postData = jsonObject.toString().getBytes();

            HttpURLConnection httpClient = app.getHttpsURLConnection(BASE_URL + "/subscriptions/google-play");

            httpClient.setRequestMethod("POST");
            // The token comes from app at call time; a null token produces the header "Bearer
            // null".
            httpClient.setRequestProperty("Authorization", "Bearer " + app.getUserAccessToken());
            httpClient.setRequestProperty("Content-Type", "application/json; charset=utf8");
            httpClient.setRequestProperty( "Content-Length", Integer.toString(postData.length));
            httpClient.setDoOutput(true);
            httpClient.setDoInput(true);
            httpClient.setUseCaches(false);

            OutputStream outputStream = new BufferedOutputStream(httpClient.getOutputStream());
            OutputStreamWriter writer = new OutputStreamWriter(httpClient.getOutputStream());

            writer.write(jsonObject.toString());
            writer.flush();
            writer.close();
            outputStream.close();

            httpClient.connect();

            // Status and message are both read before branching, because the failure log below
            // includes both.
            int responseCode = httpClient.getResponseCode();
            String responseMessage = httpClient.getResponseMessage();

            // Only exactly 200 counts as success; a 201 or 204 from the backend still takes the
            // error branch and returns false.
            if (responseCode == 200) {
                info(clientId, "Registered Google Play subscription: orderId[" + orderId + "] sku[" + sku + "]");

                return true;
            } else {
                // The error entry is posted asynchronously through log, so the method returns
                // false without waiting for that post.
                error(clientId, "Error registering Google Play Subscription: " +
                    "responseCode[" + responseCode + "] " +
                    "responseMessage[" + responseMessage + "] " +
                    "orderId[" + orderId + "] " +
                    "deviceId[" + deviceId + "] " +
                    "sku[" + sku + "] " +
                    "purchaseTime[" + purchaseTime + "] " +
                    "purchaseToken[" + purchaseToken + "] " +
                    "originalJson[" + originalJson + "] " +
                    "signature[" + signature + "] " +
                    "autoRenewing[" + autoRenewing + "] " +
                    "price[" + price + "] " +
                    "priceAmountMicros[" + priceAmountMicros + "] " +
                    "priceCurrencyCode[" + priceCurrencyCode + "]");
            }
        } catch (Exception ex) {
            // An exception here includes the stack trace through error(clientId, msg, ex), then
            // control falls through to return false.
            error(clientId, "Exception registering Google Play Subscription: " +
                "orderId[" + orderId + "] " +
                "deviceId[" + deviceId + "] " +
                "sku[" + sku + "] " +
                "purchaseTime[" + purchaseTime + "] " +
                "purchaseToken[" + purchaseToken + "] " +
                "originalJson[" + originalJson + "] " +
                "signature[" + signature + "] " +
                "autoRenewing[" + autoRenewing + "] " +
                "price[" + price + "] " +
                "priceAmountMicros[" + priceAmountMicros + "] " +
                "priceCurrencyCode[" + priceCurrencyCode + "]", ex);
        }

        return false;
    }

    /**
     * Fire-and-forget post of a purchase to "/google-play-purchase". The caller learns nothing
     * about success, and failures are only printed.
     */
    public void googlePlayPurchase(final String orderId, final String clientId, final String deviceId, final String originalJson, final String packageName, final Long purchaseTime, final String purchaseToken, final String signature, final String sku, final String skuTitle, final String skuDescription, final String price, final Long priceAmountMicros, final String priceCurrencyCode) {
        Runnable runnable = new Runnable() {
            public void run() {

                try {

                    Map<String, String> data = new HashMap<>();
                    data.put("orderId", orderId);
                    data.put("clientId", clientId);
                    data.put("deviceId", deviceId);
                    data.put("originalJson", originalJson);
                    data.put("packageName", packageName);
                    // Same null rule as in registerGooglePlaySubscription: a missing time or price
                    // amount becomes "", and other null strings become "" in getPostDataString.
                    data.put("purchaseTime", purchaseTime == null  ? "" : Long.toString(purchaseTime));
                    data.put("purchaseToken", purchaseToken);
                    data.put("signature", signature);
                    data.put("sku", sku);
                    data.put("skuTitle", skuTitle);
                    data.put("skuDescription", skuDescription);
                    data.put("price", price);
                    data.put("priceAmountMicros", priceAmountMicros == null  ? "" : Long.toString(priceAmountMicros));
                    data.put("priceCurrencyCode", priceCurrencyCode);
                    data.put("appVersion", buildConfig.getVersion());

                    String postData = getPostDataString(data);

                    HttpURLConnection httpClient = app.getHttpsURLConnection(BASE_URL + "/google-play-purchase");

                    httpClient.setDoOutput(true);
                    httpClient.setRequestMethod("POST");

                    OutputStream outputStream = new BufferedOutputStream(httpClient.getOutputStream());
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

                    writer.write(postData);
                    writer.flush();
                    writer.close();
                    outputStream.close();

                    httpClient.connect();

                    httpClient.getResponseCode();

                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Uses the same path as googlePlayPurchase but with DELETE, identifying the record by deviceId
     * and sku alone.
     */
    public void cancelGooglePlayPurchase(final String deviceId, final String sku) {
        new Thread(new Runnable() {
            public void run() {

                try {
                    Map<String, String> data = new HashMap<>();
                    data.put("deviceId", deviceId);
                    data.put("sku", sku);

                    String postData = getPostDataString(data);

                    HttpURLConnection httpClient = app.getHttpsURLConnection(BASE_URL + "/google-play-purchase");

                    httpClient.setDoOutput(true);
                    // The form body travels with the DELETE request, so the backend must read
                    // these parameters from the body and not from the query string.
                    httpClient.setRequestMethod("DELETE");

                    OutputStream outputStream = new BufferedOutputStream(httpClient.getOutputStream());
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

                    writer.write(postData);
                    writer.flush();
                    writer.close();
                    outputStream.close();

                    httpClient.connect();

                    httpClient.getResponseCode();

                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Posts a snapshot of one optimization run to "/execution" in the background. Every Integer
     * and Long argument is unboxed inside the thread, so a null one throws there, is printed, and
     * nothing is posted.
     */
    public void logExecution(final String id,
                             final String clientId,
                             final String deviceId,
                             final String clientVersion,
                             final String statusCode,
                             final String log,
                             final Integer progress,
                             final Long elapsedTime,

                             final Integer nbrRunningThreads,
                             final Integer nbrQueuedThreads,
                             final Integer nbrTotalThreads,

                             final Integer nbrPanels,
                             final Integer nbrUsedStockPanels,
                             final Integer nbrNoFitPanels,

                             final String data) {

        Runnable runnable = new Runnable() {

            public void run() {

                try {

                    Map<String, String> dataMap = new HashMap<>();
                    dataMap.put("id", id);
                    dataMap.put("clientId", clientId);
                    dataMap.put("deviceId", deviceId);
                    // The version comes from buildConfig; the clientVersion argument is not placed
                    // in the map.
                    dataMap.put("version", buildConfig.getVersion());
                    dataMap.put("statusCode", statusCode);
                    dataMap.put("log", log);
                    // progress and elapsedTime become plain decimal text, for example 45 becomes
                    // "45" and 1200L becomes "1200".
                    dataMap.put("progress", Integer.toString(progress));
                    dataMap.put("elapsedTime", Long.toString(elapsedTime));

                    dataMap.put("runningThreads", Integer.toString(nbrRunningThreads));
                    dataMap.put("queuedThreads", Integer.toString(nbrQueuedThreads));
                    dataMap.put("totalThreads", Integer.toString(nbrTotalThreads));

                    dataMap.put("nbrPanels", Integer.toString(nbrPanels));
                    dataMap.put("nbrUsedStockPanels", Integer.toString(nbrUsedStockPanels));
                    dataMap.put("nbrNoFitPanels", Integer.toString(nbrNoFitPanels));

                    // data is the JSON text passed by the caller and is form-encoded like any
                    // other value.
                    dataMap.put("data", data);

                    String postData = getPostDataString(dataMap);

                    HttpURLConnection httpClient = app.getHttpsURLConnection(BASE_URL + "/execution");

                    httpClient.setDoOutput(true);
                    httpClient.setRequestMethod("POST");

                    OutputStream outputStream = new BufferedOutputStream(httpClient.getOutputStream());
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

                    writer.write(postData);
                    writer.flush();
                    writer.close();
                    outputStream.close();

                    httpClient.connect();

                    httpClient.getResponseCode();

                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }

        };

        new Thread(runnable).start();
    }

    /**
     * Collects counters from a Task and passes them to the detailed overload. Any exception while
     * collecting, such as a null client info or a serialization failure, goes only to logcat and
     * is never posted.
     */
    @Override
    public void logExecution(Task task) {

        try {

            // Both counts stay 0 when the solution or either list is null, so a task without a
            // solution reports zero used and zero unfit panels.
            Integer nbrUsedStockPanels = 0;
            Integer nbrNoFitPanels = 0;

            if (task.getSolution() != null) {
                if (task.getSolution().getUsedStockPanels() != null) {
                    nbrUsedStockPanels = task.getSolution().getUsedStockPanels().size();
                }

                if (task.getSolution().getNoFitPanels() != null) {
                    nbrNoFitPanels = task.getSolution().getNoFitPanels().size();
                }
            }

            // The panel count comes from the request's panel list, not from the solution, so it is
            // the number of panels asked for.
            this.logExecution(
                task.getId(),
                task.getClientInfo().getId(),
                task.getClientInfo().getDeviceId(),
                task.getClientInfo().getVersion(),
                task.getStatus().toString(),
                task.getLog(),
                task.getPercentageDone(),
                task.getElapsedTime(),
                task.getNbrRunningThreads(),
                task.getNbrQueuedThreads(),
                task.getNbrTotalThreads(),
                task.getCalculationRequest().getPanels().size(),
                nbrUsedStockPanels,
                nbrNoFitPanels,
                new ObjectMapper().writeValueAsString(task.getSolution()));
        } catch (Exception ex) {
            Log.e(getClass().getName(), "Error while logging execution", ex);
        }

    }

    @Override
    public void info(final String msg) {
        // The short overloads fill the client id and last task id from app and use the tag "java",
        // so app must be set before they are called.
        this.log(this.app.getClientId(), this.app.getLastTaskId(), "INFO", "java", msg, this.buildConfig.getVersion());
    }

    @Override
    public void info(final String clientId, final String msg) {
        this.log(clientId, this.app.getLastTaskId(), "INFO", "java", msg, this.buildConfig.getVersion());
    }

    @Override
    public void info(final String clientId, final String executionId, final String msg) {
        this.log(clientId, executionId, "INFO", "java", msg, this.buildConfig.getVersion());
    }

    @Override
    public void info(final String clientId, final String executionId, final String tag, final String msg) {
        this.log(clientId, executionId, "INFO", tag, msg, this.buildConfig.getVersion());
    }

    @Override
    public void warn(final String msg) {
        this.log(this.app.getClientId(), this.app.getLastTaskId(), "WARN", "java", msg, this.buildConfig.getVersion());
    }

    @Override
    public void warn(final String clientId, final String msg) {
        this.log(clientId, this.app.getLastTaskId(), "WARN", "java", msg, this.buildConfig.getVersion());
    }

    @Override
    public void warn(final String clientId, final String executionId, final String msg) {
        this.log(clientId, executionId, "WARN", "java", msg, this.buildConfig.getVersion());
    }

    @Override
    public void warn(final String clientId, final String executionId, final String tag, final String msg) {
        this.log(clientId, executionId, "WARN", tag, msg, this.buildConfig.getVersion());
    }

    @Override
    public void error(final String msg) {
        this.log(this.app.getClientId(), this.app.getLastTaskId(), "ERROR", "java", msg, this.buildConfig.getVersion());
    }

    @Override
    public void error(final String clientId, final String msg) {
        this.log(clientId, this.app.getLastTaskId(), "ERROR", "java", msg, this.buildConfig.getVersion());
    }

    @Override
    public void error(final String clientId, final String executionId, final String msg) {
        this.log(clientId, executionId, "ERROR", "java", msg, this.buildConfig.getVersion());
    }

    @Override
    public void error(final String clientId, final String executionId, final String tag, final String msg) {
        this.log(clientId, executionId, "ERROR", tag, msg, this.buildConfig.getVersion());
    }

    @Override
    public void error(final String msg, Throwable t) {
        // Unlike the other short overloads, this passes a null execution id, which reaches the
        // backend as an empty string.
        this.log(this.app.getClientId(), null, "ERROR", "java", msg + "\n" + ExceptionUtils.getStackTrace(t), this.buildConfig.getVersion());
    }

    @Override
    public void error(final String clientId, final String msg, final Throwable t) {
        // The stack trace follows the message after a newline, so the posted text holds the
        // message first and then the full trace.
        this.log(clientId, this.app.getLastTaskId(), "ERROR", "java", msg + "\n" + ExceptionUtils.getStackTrace(t), this.buildConfig.getVersion());
    }

    @Override
    public void error(final String clientId, final String executionId, final String msg, final Throwable t) {
        this.log(clientId, executionId, "ERROR", "java", msg + "\n" + ExceptionUtils.getStackTrace(t), this.buildConfig.getVersion());
    }

    @Override
    public void error(final String clientId, final String executionId, final String tag, final String msg, final Throwable t) {
        this.log(clientId, executionId, "ERROR", tag, msg + "\n" + ExceptionUtils.getStackTrace(t), this.buildConfig.getVersion());
    }

    @Override
    public void fatal(final String msg) {
        this.log(this.app.getClientId(), this.app.getLastTaskId(), "FATAL", "java", msg, this.buildConfig.getVersion());
    }

    @Override
    public void fatal(final String clientId, final String msg) {
        this.log(clientId, this.app.getLastTaskId(), "FATAL", "java", msg, this.buildConfig.getVersion());
    }

    @Override
    public void fatal(final String clientId, final String executionId, final String msg) {
        this.log(clientId, executionId, "FATAL", "java", msg, this.buildConfig.getVersion());
    }

    @Override
    public void fatal(final String clientId, final String executionId, final String tag, final String msg) {
        this.log(clientId, executionId, "FATAL", tag, msg, this.buildConfig.getVersion());
    }

    @Override
    public void fatal(final String msg, Throwable t) {
        // Same shape as error(msg, t): no execution id, and the trace is appended after a newline.
        this.log(this.app.getClientId(), null, "FATAL", "java", msg + "\n" + ExceptionUtils.getStackTrace(t), this.buildConfig.getVersion());
    }

    @Override
    public void fatal(final String clientId, final String msg, final Throwable t) {
        this.log(clientId, this.app.getLastTaskId(), "FATAL", "java", msg + "\n" + ExceptionUtils.getStackTrace(t), this.buildConfig.getVersion());
    }

    @Override
    public void fatal(final String clientId, final String executionId, final String msg, final Throwable t) {
        this.log(clientId, executionId, "FATAL", "java", msg + "\n" + ExceptionUtils.getStackTrace(t), this.buildConfig.getVersion());
    }

    @Override
    public void fatal(final String clientId, final String executionId, final String tag, final String msg, final Throwable t) {
        this.log(clientId, executionId, "FATAL", tag, msg + "\n" + ExceptionUtils.getStackTrace(t), this.buildConfig.getVersion());
    }

    /**
     * Runs a synchronous GET on the caller's thread and lets every exception propagate. The
     * clientId is appended to the query as given, so it must already be URL-safe.
     */
    public List<String> getPurchasedSkusByClientId(final String clientId) throws Exception {
        HttpURLConnection httpClient = this.app.getHttpsURLConnection(BASE_URL + "/skus" + "?clientId=" + clientId);

        httpClient.setRequestMethod("GET");

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpClient.getInputStream()));
        StringBuffer response = new StringBuffer();
        String inputLine;

        // readLine drops the line breaks, which does not matter for JSON; the lines are simply
        // joined into one string.
        while ((inputLine = bufferedReader.readLine()) != null) {
            response.append(inputLine);
        }
        bufferedReader.close();

        // The status is read only after the body, and its value is ignored.
        httpClient.getResponseCode();

        org.json.JSONArray jsonArray = new org.json.JSONArray(response.toString());
        List<String> skus = new ArrayList<>();

        // Each element must be a string; a body of ["a","b"] gives the list [a, b], and "[]" gives
        // an empty list.
        for (int i=0; i < jsonArray.length(); i++) {
            skus.add(jsonArray.getString(i));
        }

        return skus;
    }

    /**
     * Same as getPurchasedSkusByClientId but filters by device id; errors propagate to the caller.
     */
    public List<String> getPurchasedSkusByDeviceId(final String deviceId) throws Exception {
        HttpURLConnection httpClient = this.app.getHttpsURLConnection(BASE_URL + "/skus" + "?deviceId=" + deviceId);

        httpClient.setRequestMethod("GET");

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpClient.getInputStream()));
        StringBuffer response = new StringBuffer();
        String inputLine;

        while ((inputLine = bufferedReader.readLine()) != null) {
            response.append(inputLine);
        }
        bufferedReader.close();

        httpClient.getResponseCode();

        org.json.JSONArray jsonArray = new org.json.JSONArray(response.toString());
        List<String> skus = new ArrayList<>();

        for (int i=0; i < jsonArray.length(); i++) {
            skus.add(jsonArray.getString(i));
        }

        return skus;
    }

    /**
     * Declares throws Exception, yet the overload it calls catches everything and returns null or
     * 0 instead.
     */
    public Integer getNbrExecutions(String deviceId) throws Exception {
        return getNbrExecutions(deviceId, null);
    }

    /**
     * Returns the execution count, 0 when the endpoint answers with a 404, or null on any other
     * failure, so callers must handle null. A body of "7" gives 7, while a non-numeric body throws
     * NumberFormatException and yields null.
     */
    public Integer getNbrExecutions(String deviceId, String interval) {

        Integer nbrExecutions = null;

        try {

            String url = BASE_URL + "/nbr-executions?deviceId=" + deviceId;
            // The interval parameter is added only when given, and its value is passed through
            // without encoding.
            if (interval != null) {
                url += "&interval=" + interval;
            }

            HttpURLConnection httpClient = this.app.getHttpsURLConnection(url);

            httpClient.setRequestMethod("GET");

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpClient.getInputStream()));
            StringBuffer response = new StringBuffer();
            String inputLine;

            while ((inputLine = bufferedReader.readLine()) != null) {
                response.append(inputLine);
            }
            bufferedReader.close();

            httpClient.getResponseCode();

            nbrExecutions = Integer.parseInt(response.toString());
        } catch (FileNotFoundException ex) {
            nbrExecutions = 0;
            this.info("No executions for deviceId " + deviceId);
        } catch (Exception ex) {
            // Other failures leave nbrExecutions at null and queue an error entry that carries the
            // stack trace.
            this.error("Error while getting number of executions for deviceId " + deviceId, ex);
        }

        return nbrExecutions;
    }

    // Builds a URL-encoded form body from the map; null values become empty strings.
    private String getPostDataString(Map<String, String> data) throws UnsupportedEncodingException {

        // The first flag keeps a leading "&" off the result. Keys and values are form-encoded, so
        // a map holding "a b"="1" and "c"=null gives "a+b=1&c=" in HashMap iteration order.
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (first) {
                first = false;
            }
            else {
                result.append("&");
            }
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue() != null ? entry.getValue() : "", "UTF-8"));
        }

        return result.toString();
    }

}

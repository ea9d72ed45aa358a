/*
 * Hosts one WebView that loads the bundled index page and exposes a WebAppInterface to it,
 * registering the same bridge with App so that background work can reach the page. Native code
 * talks back to the page only through angularScopeApply, which the back button and the Google
 * sign-in result both use. Files the page exports arrive as base64 or CSV text and are written to
 * the app's external documents folder.
 */
package com.ixvatec;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The app's one screen: a WebView showing the page, with WebAppInterface as its bridge.
 */
public class MainActivity extends Activity {

	/**
	 * Request code of the Google sign-in intent (WebAppInterface.signinWithGoogle).
	 */
	static final int REQUEST_CODE_SIGN_IN = 2;

	private WebView webView;

	private WebAppInterface webAppInterface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webAppInterface = new WebAppInterface(this, this);
		// App keeps this bridge so its analytics refresh can show the limit dialog; until it is
		// set, that refresh shows nothing.
		App.getInstance().setWebAppInterface(webAppInterface);
		// Page script reaches the bridge's annotated methods through the global object named
		// "Android".
		webView.addJavascriptInterface(webAppInterface, "Android");
		setContentView(webView);
		webView.loadUrl("file:///android_asset/index.html");

		InAppPurchaseHelper.getInstance().init(this);
		// Purchases are queried on every creation of this activity, so a recreated activity asks
		// again.
		InAppPurchaseHelper.getInstance().queryPurchases();
	}

	public WebView getWebView() {
		return webView;
	}

	/**
	 * Runs the expression in the page's controller scope, inside $apply, on the UI thread.
	 */
	public void angularScopeApply(final String expression) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The expression is pasted into the script unchanged, so it must be a valid
				// JavaScript statement; it runs in the first child scope of the ng-app=app
				// element, inside $apply so Angular redraws, and any error goes only to the
				// console.
				webView.loadUrl("javascript:(function() { try { var appElement = document.querySelector('[ng-app=app]');var $scope = angular.element(appElement).scope();$scope = $scope.$$childHead;$scope.$apply(function() { " + expression + "; });} catch(err) { console.error(err.message); }})()");
			}
		});
	}

	public void closeAllOpenedModals() {
		angularScopeApply("$scope.closeAllModals()");
	}

	@Override
	public void onBackPressed() {
		// While the page reports a modal, back closes modals instead of leaving the activity.
		if (webAppInterface.isModalVisible()) {
			closeAllOpenedModals();
		} else {
			super.onBackPressed();
		}
	}

	public void savePdf(String fileName, String base64Data) throws IOException {
		save(fileName, decode(base64Data));
	}

	public void saveImage(String fileName, String base64Data) throws IOException {
		save(fileName, decode(base64Data));
	}

	public void saveCsv(String fileName, String csv) throws IOException {
		save(fileName, csv.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Decodes base64, dropping a data-URL prefix such as "data:image/png;base64,".
	 */
	private static byte[] decode(String base64Data) {
		// With no comma, indexOf gives -1 and the whole string is decoded; for
		// "data:image/png;base64,AAA" only "AAA" is decoded.
		return Base64.decode(base64Data.substring(base64Data.indexOf(',') + 1), Base64.DEFAULT);
	}

	/**
	 * Writes the file into the app's documents folder on external storage and toasts its name.
	 */
	private void save(String fileName, byte[] data) throws IOException {
		// A file of the same name is overwritten, since FileOutputStream truncates it.
		File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), fileName);
		try (FileOutputStream outputStream = new FileOutputStream(file)) {
			outputStream.write(data);
		}
		Toast.makeText(this, file.getName(), Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_SIGN_IN) {
			try {
				// getResult throws ApiException when sign-in failed or was cancelled; the catch
				// below logs it and the page is not told.
				GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
				JSONObject params = new JSONObject()
						.put("id", account.getId())
						.put("email", account.getEmail())
						.put("displayName", account.getDisplayName())
						.put("idToken", account.getIdToken());
				// JSONObject's text form is a JavaScript object literal, passed as the argument of
				// onGoogleSignIn.
				angularScopeApply("$scope.onGoogleSignIn(" + params + ")");
			} catch (Exception e) {
				CutListLoggerImpl.getInstance().error(App.getInstance().getClientId(), "Google sign-in failed", e);
			}
		}
	}
}

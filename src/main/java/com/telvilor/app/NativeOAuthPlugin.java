/*
 * Routes Google sign-in between the page and the browser. openGoogleOAuth checks a requested
 * authorization URL against one exact shape and opens it in a browser. Incoming deep links must
 * pass isOAuthCallback before the page sees them. A callback that arrives at launch, or while no
 * oauthCallback listener is registered, waits in pendingCallback until getPendingOAuthCallback
 * reads and clears it; otherwise it is pushed as an event. Both plugin methods run only after
 * runTrusted finds an https localhost page in the WebView.
 */
package com.telvilor.app;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Native Google sign-in bridge.
 *
 * Calls are served only to trusted local HTTPS pages, Google OAuth URLs must
 * match one exact Supabase/Google authorization shape, and callbacks must
 * match the telvilor://auth/callback path exactly.
 */
@CapacitorPlugin(name = "NativeOAuth")
public final class NativeOAuthPlugin extends Plugin {
	private static final String CALLBACK_SCHEME = "telvilor";
	private static final String CALLBACK_HOST = "auth";
	private static final String CALLBACK_PATH = "/callback";
	/**
	 * Holds at most one callback URL: a newer one overwrites an unread older one, and
	 * getPendingOAuthCallback clears it on read.
	 */
	private String pendingCallback;

	/**
	 * Reads the WebView URL on the main thread, and the action runs there too. An exception while
	 * reading or parsing that URL ends in the same rejection as a non-matching page.
	 */
	private void runTrusted(final PluginCall call, final Runnable action) {
		getBridge().executeOnMainThread(() -> {
			try {
				Uri uri = Uri.parse(getBridge().getWebView().getUrl());
				// A port of -1 means none was given. An explicit 443 is also accepted, and any
				// other explicit port fails.
				boolean trusted =
					"https".equals(uri.getScheme()) &&
					"localhost".equals(uri.getHost()) &&
					uri.getUserInfo() == null &&
					(uri.getPort() == -1 || uri.getPort() == 443);
				if (trusted) {
					action.run();
					return;
				}
			} catch (Exception ignored) {}
			call.reject("Sign-in requests must come from Harborline.");
		});
	}

	/**
	 * Accepts two callback forms. A success has attempt and code in the query and no fragment; a
	 * failure has only attempt in the query and OAuth error fields in the fragment. The
	 * 8192-character cap is checked before any parsing.
	 */
	private static boolean isOAuthCallback(String raw) {
		if (raw == null || raw.length() > 8192) return false;

		Uri uri = Uri.parse(raw);
		if (!CALLBACK_SCHEME.equals(uri.getScheme())
			|| !CALLBACK_HOST.equals(uri.getHost())
			|| !CALLBACK_PATH.equals(uri.getPath())
			|| uri.getUserInfo() != null
			|| uri.getPort() != -1) {
			return false;
		}

		// attempt must appear once and be 48 lowercase hex characters, so an uppercase or
		// 47-character value fails.
		java.util.Set<String> qp = uri.getQueryParameterNames();
		if (!qp.contains("attempt")
			|| uri.getQueryParameters("attempt").size() != 1
			|| !uri.getQueryParameter("attempt").matches("[a-f0-9]{48}")) {
			return false;
		}
		String code = uri.getQueryParameter("code");
		String fragment = uri.getFragment();
		// Error details arrive in the fragment; parse them as a query string.
		Uri fragmentFields = Uri.parse(fragment != null ? "https://callback/?" + fragment : "https://callback/");
		// Success form: the query names are exactly attempt and code, code appears once, and code
		// is at most 4096 characters from the unreserved set. Any fragment fails this form.
		boolean codeShape =
			fragment == null &&
			code != null &&
			qp.size() == 2 &&
			qp.contains("code") &&
			uri.getQueryParameters("code").size() == 1 &&
			code.length() <= 4096 &&
			code.matches("[A-Za-z0-9._~-]+");
		String error = fragmentFields.getQueryParameter("error");
		String errorCode = fragmentFields.getQueryParameter("error_code");
		String errorDesc = fragmentFields.getQueryParameter("error_description");
		// Failure form: the fragment holds one to three fields, all drawn from error, error_code
		// and error_description, each at most once, with error or error_code present. A fragment
		// of error=access_denied passes, while one containing state=x fails allMatch.
		boolean failureShape =
			fragment != null &&
			fragment.length() <= 2048 &&
			fragmentFields.getQueryParameterNames().size() > 0 &&
			fragmentFields.getQueryParameterNames().size() <= 3 &&
			fragmentFields.getQueryParameterNames().stream().allMatch(
				name -> isOAuthErrorParam(name)
			) &&
			(error != null || errorCode != null) &&
			fragmentFields.getQueryParameters("error").size() <= 1 &&
			fragmentFields.getQueryParameters("error_code").size() <= 1 &&
			fragmentFields.getQueryParameters("error_description").size() <= 1 &&
			(errorDesc == null || errorDesc.length() <= 1024) &&
			(error == null || (error.length() <= 256 && error.matches("[A-Za-z0-9_-]+"))) &&
			(errorCode == null || (errorCode.length() <= 256 && errorCode.matches("[A-Za-z0-9_-]+")));
		// An error fragment counts only when attempt is the sole query parameter, so a code cannot
		// be combined with one.
		boolean rejectedKnownAttempt =
			qp.size() == 1 &&
			failureShape;
		return codeShape || rejectedKnownAttempt;
	}

	private static boolean isOAuthErrorParam(String name) {
		return name.equals("error") || name.equals("error_code") ||
			name.equals("error_description");
	}

	/**
	 * Checks the redirect_to target inside an authorization URL: the same callback path, but
	 * carrying only attempt, with no code and no fragment.
	 */
	private static boolean isOAuthRedirect(String raw) {
		if (raw == null) return false;
		Uri uri = Uri.parse(raw);
		String attempt = uri.getQueryParameter("attempt");
		return CALLBACK_SCHEME.equals(uri.getScheme()) &&
			CALLBACK_HOST.equals(uri.getHost()) &&
			CALLBACK_PATH.equals(uri.getPath()) &&
			uri.getUserInfo() == null &&
			uri.getPort() == -1 &&
			uri.getFragment() == null &&
			uri.getQueryParameterNames().size() == 1 &&
			uri.getQueryParameters("attempt").size() == 1 &&
			attempt != null && attempt.matches("[a-f0-9]{48}");
	}

	/**
	 * Handles a callback that cold-launched the activity. A valid one is stored for
	 * getPendingOAuthCallback rather than sent as an event.
	 */
	@Override
	public void load() {
		Intent launchIntent = getActivity().getIntent();
		if (launchIntent == null || launchIntent.getData() == null) return;
		String initial = launchIntent.getDataString();
		if (isOAuthCallback(initial)) pendingCallback = initial;
	}

	/**
	 * Invalid or missing URLs are dropped without any event.
	 */
	@Override
	public void handleOnNewIntent(Intent intent) {
		Uri data = intent == null ? null : intent.getData();
		String url = data == null ? null : data.toString();
		if (!isOAuthCallback(url)) return;
		if (hasListeners("oauthCallback")) {
			JSObject result = new JSObject();
			result.put("url", url);
			notifyListeners("oauthCallback", result);
		} else {
			pendingCallback = url;
		}
	}

	/**
	 * Resolves with url when a callback is pending and with an empty object otherwise. Clearing
	 * the slot hands out each callback once.
	 */
	@PluginMethod
	public void getPendingOAuthCallback(PluginCall call) {
		runTrusted(call, () -> {
			JSObject result = new JSObject();
			if (pendingCallback != null) result.put("url", pendingCallback);
			pendingCallback = null;
			call.resolve(result);
		});
	}

	@PluginMethod
	public void openGoogleOAuth(PluginCall call) {
		runTrusted(call, () -> {
			try {
				// A missing url becomes an empty string, which fails the shape check below.
				String raw = call.getString("url", "");
				Uri uri = Uri.parse(raw);
				String redirectTo = uri.getQueryParameter("redirect_to");
				String challenge = uri.getQueryParameter("code_challenge");
				// provider, redirect_to, code_challenge_method and code_challenge must each appear
				// exactly once. The challenge must be 43 base64url characters, the length of an
				// unpadded SHA-256 PKCE challenge.
				boolean exactGoogleUrl =
					"https".equals(uri.getScheme()) &&
					"your-project-ref.supabase.co".equals(uri.getHost()) &&
					"/auth/v1/authorize".equals(uri.getPath()) &&
					uri.getUserInfo() == null &&
					(uri.getPort() == -1 || uri.getPort() == 443) &&
					"google".equals(uri.getQueryParameter("provider")) &&
					uri.getQueryParameters("provider").size() == 1 &&
					isOAuthRedirect(redirectTo) &&
					uri.getQueryParameters("redirect_to").size() == 1 &&
					uri.getFragment() == null &&
					"s256".equals(uri.getQueryParameter("code_challenge_method")) &&
					uri.getQueryParameters("code_challenge_method").size() == 1 &&
					challenge != null &&
					challenge.matches("[A-Za-z0-9_-]{43}") &&
					uri.getQueryParameters("code_challenge").size() == 1;
				if (!exactGoogleUrl) {
					call.reject("Google sign-in URL is not valid.");
					return;
				}
				// The same Uri object that was checked is passed to ACTION_VIEW.
				Intent browser = new Intent(Intent.ACTION_VIEW, uri);
				getActivity().startActivity(browser);
				call.resolve();
			} catch (Exception e) {
				call.reject("Could not open Google sign-in. Please try again.", null, e);
			}
		});
	}
}

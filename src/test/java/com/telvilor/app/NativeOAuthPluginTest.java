/*
 * Checks the NativeOAuth plugin. openGoogleOAuth launches a browser only for one exact authorize
 * URL, and every variant must be refused without starting anything. Callback deep links are either
 * passed to an oauthCallback listener or kept as one pending URL, with the newest winning.
 * getPendingOAuthCallback hands that URL out once and then clears it. Malformed callbacks are
 * dropped entirely.
 */
package com.telvilor.app;

import static com.telvilor.app.AppTest.data;
import static com.telvilor.app.AppTest.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeOAuthPluginTest {
    /**
     * 48 hex characters; the tests show 47 are refused.
     */
    private static final String ATTEMPT = "0123456789abcdef0123456789abcdef0123456789abcdef";
    private static final String REDIRECT = "telvilor://auth/callback?attempt=" + ATTEMPT;
    /**
     * A well-formed success callback: the redirect plus a single code.
     */
    private static final String CALLBACK = REDIRECT + "&code=abc";
    /**
     * 43 characters; dropping one to 42 makes the URL invalid.
     */
    private static final String CHALLENGE = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJ0123-_8";

    private static String authorize(String redirect, String challenge) {
        // The redirect is URL-encoded; the lowercase method s256 is the accepted form and S256 is
        // refused.
        return "https://your-project-ref.supabase.co/auth/v1/authorize?provider=google&redirect_to="
                + URLEncoder.encode(redirect, StandardCharsets.UTF_8) + "&code_challenge=" + challenge + "&code_challenge_method=s256";
    }

    private static JSONObject pending(AppHarness app) throws Exception {
        return data(app.call("NativeOAuth", "getPendingOAuthCallback", new JSONObject()));
    }

    @Test
    public void openGoogleOAuthOpensOnlyTheExactAuthorizeUrl() throws Exception {
        AppHarness app = AppHarness.start(null);
        String good = authorize(REDIRECT, CHALLENGE);
        data(app.call("NativeOAuth", "openGoogleOAuth", new JSONObject().put("url", good)));
        assertEquals(Intent.ACTION_VIEW, app.started.get(0).getAction());
        // remove(0) empties the list so the final check sees no launch from the bad URLs.
        assertEquals(good, app.started.remove(0).getDataString());

        // Each variant changes one thing: scheme, host, path, port, user info, provider, a
        // duplicate parameter, a fragment, method case, challenge length, or the redirect's
        // scheme, path, fragment, attempt length or an added code.
        for (String bad : new String[] {"", good.replace("https:", "http:"), good.replace("your-project-ref", "evil"),
                good.replace("/authorize", "/token"), good.replace(".co/", ".co:8443/"), good.replace("https://", "https://u@"),
                good.replace("google", "github"), good + "&provider=google", good + "#x", good.replace("s256", "S256"),
                good + "&code_challenge=" + CHALLENGE, authorize(REDIRECT, CHALLENGE.substring(1)),
                authorize(REDIRECT.replace("telvilor:", "https:"), CHALLENGE),
                authorize(REDIRECT.replace("/callback", "/other"), CHALLENGE), authorize(REDIRECT + "#x", CHALLENGE),
                authorize(REDIRECT.substring(0, REDIRECT.length() - 1), CHALLENGE), authorize(CALLBACK, CHALLENGE)}) {
            assertEquals(bad, "Google sign-in URL is not valid.",
                    error(app.call("NativeOAuth", "openGoogleOAuth", new JSONObject().put("url", bad))));
        }
        // No refused URL started an activity.
        assertTrue(app.started.isEmpty());
    }

    @Test
    public void callbackWithoutListenerIsHandedOutOnce() throws Exception {
        AppHarness app = AppHarness.start(null);
        app.openLink(CALLBACK.replace("abc", "old"));
        // The second link replaces the first, so only the code=abc callback is pending.
        app.openLink(CALLBACK);
        assertEquals(CALLBACK, pending(app).getString("url"));
        // Reading the pending callback consumes it.
        assertFalse(pending(app).has("url"));
    }

    @Test
    public void callbackThatStartedTheAppIsHandedOutOnce() throws Exception {
        // A callback in the launch intent is held in the same way as one opened later.
        AppHarness app = AppHarness.start(new Intent(Intent.ACTION_VIEW, Uri.parse(CALLBACK)));
        assertEquals(CALLBACK, pending(app).getString("url"));
        assertFalse(pending(app).has("url"));
    }

    @Test
    public void callbackGoesToTheOAuthCallbackListener() throws Exception {
        AppHarness app = AppHarness.start(null);
        String listener = app.post("NativeOAuth", "addListener", new JSONObject().put("eventName", "oauthCallback"));
        assertFalse(pending(app).has("url")); // the listener is registered once this answers
        app.openLink(CALLBACK);
        assertEquals(CALLBACK, data(app.reply(listener, 0)).getString("url"));
        // A callback delivered to the listener is not also kept as pending.
        assertFalse(pending(app).has("url"));
    }

    @Test
    public void onlyWellFormedCallbacksAreAccepted() throws Exception {
        AppHarness app = AppHarness.start(null);
        // Refused forms include a shortened attempt, extra or repeated parameters, an encoded
        // space in a value, a fragment on a code callback, another scheme, host or path, a
        // redirect with neither code nor error, and error fragments without error, with unknown
        // keys or with an encoded space.
        for (String bad : new String[] {CALLBACK.replace(ATTEMPT, ATTEMPT.substring(1)), CALLBACK + "&state=x",
                CALLBACK + "&code=abc", CALLBACK + "&attempt=" + ATTEMPT, CALLBACK.replace("abc", "a%20b"), CALLBACK + "#error=x",
                CALLBACK.replace("telvilor:", "https:"), CALLBACK.replace("//auth", "//evil"), CALLBACK.replace("/callback", "/callback/x"),
                REDIRECT, REDIRECT + "#error_description=x", REDIRECT + "#error=x&foo=1", REDIRECT + "#error=a%20b"}) {
            app.openLink(bad);
            // Each refused link leaves nothing pending, so an earlier one cannot leak into a later
            // check.
            assertFalse(bad, pending(app).has("url"));
        }
        // A failure callback with error, error_code and error_description, where + stands for a
        // space, is accepted as is.
        String failure = REDIRECT + "#error=access_denied&error_code=403&error_description=Denied+by+user";
        app.openLink(failure);
        assertEquals(failure, pending(app).getString("url"));
    }
}

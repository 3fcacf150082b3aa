/*
 * Checks that the ExternalLink plugin opens only allowed links. Each accepted URL must come back
 * as a VIEW intent carrying exactly that URL. Each rejected URL must fail with the method's fixed
 * message and start nothing, and requests from a page on another origin are refused outright.
 */
package com.telvilor.app;

import static com.telvilor.app.AppTest.data;
import static com.telvilor.app.AppTest.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExternalLinkPluginTest {
    /**
     * A device fragment in the accepted shape; the tests also try it one character shorter and one
     * character longer.
     */
    private static final String DEVICE = "#device=01234567-89ab-cdef-0123-456789abcdef."
            + "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    private static JSONObject url(String url) throws Exception {
        return new JSONObject().put("url", url);
    }

    /** Each url must be opened as a VIEW intent (opened) or rejected with message. */
    private static void check(AppHarness app, String method, String message, String... urls) throws Exception {
        for (String u : urls) {
            JSONObject reply = app.call("ExternalLink", method, url(u));
            if (message == null) {
                data(reply);
                // The matching intent is removed, so the final isEmpty check proves that rejected
                // URLs started nothing.
                Intent intent = app.started.remove(app.started.size() - 1);
                assertEquals(Intent.ACTION_VIEW, intent.getAction());
                assertEquals(u, intent.getDataString());
            } else {
                assertEquals(u, message, error(reply));
            }
        }
        assertTrue(app.started.isEmpty());
    }

    @Test
    public void openAccountOpensOnlyTheMyAccountPage() throws Exception {
        AppHarness app = AppHarness.start(null);
        // The same page and fragments must open on the bare host, on www and on another subdomain.
        for (String host : new String[] {"quillbay.example", "www.quillbay.example", "mirror.quillbay.example"}) {
            String page = "https://" + host + "/account.html";
            check(app, "openAccount", null, page, page + "#devices", page + "#subscription",
                    page + "#payment", page + DEVICE);
        }
        String page = "https://quillbay.example/account.html";
        // Each rejected case changes one thing: an empty string or a non-URL, plain http, another
        // host or one that only begins with the right host, another path, a query, an explicit
        // port, user info, an empty or unknown fragment, or a device fragment of the wrong length.
        check(app, "openAccount", "Use the Quillbay My Account page.", "", "not a url",
                "http://quillbay.example/account.html", "https://evil.example/account.html",
                "https://quillbay.example.evil.example/account.html", "https://quillbay.example/account.htm",
                "https://quillbay.example/downloads.html", page + "?next=x", "https://quillbay.example:8443/account.html",
                "https://user@quillbay.example/account.html", page + "#", page + "#other",
                page + "#devicesx", page + DEVICE.substring(0, DEVICE.length() - 1), page + DEVICE + "0");
    }

    @Test
    public void openDownloadsOpensTheDownloadPage() throws Exception {
        AppHarness app = AppHarness.start(null);
        data(app.call("ExternalLink", "openDownloads", new JSONObject()));
        assertEquals(Intent.ACTION_VIEW, app.started.get(0).getAction());
        assertEquals("https://quillbay.example/downloads.html", app.started.get(0).getDataString());
    }

    @Test
    public void openPaymentOpensOnlyPayPalCheckoutPaths() throws Exception {
        AppHarness app = AppHarness.start(null);
        // Accepted cases: subscription paths with an ID and a query, the sandbox host, a lowercase
        // two-letter locale prefix, and an explicit port 443.
        check(app, "openPayment", null, "https://www.paypal.com/webapps/billing/subscriptions",
                "https://www.paypal.com/webapps/billing/subscriptions/I-ABC123?ba_token=x",
                "https://www.sandbox.paypal.com/checkoutnow?token=1", "https://www.paypal.com/de/checkoutnow",
                "https://www.paypal.com:443/ncp/payment/P_123-x");
        // Rejected cases: plain http, the bare domain, a suffixed host, an uppercase or
        // three-letter locale, extra path after checkoutnow, an empty payment ID, another page,
        // another port and user info.
        check(app, "openPayment", "Use the secure PayPal checkout link.", "",
                "http://www.paypal.com/checkoutnow", "https://paypal.com/checkoutnow",
                "https://www.paypal.com.evil.example/checkoutnow", "https://www.paypal.com/DE/checkoutnow",
                "https://www.paypal.com/deu/checkoutnow", "https://www.paypal.com/checkoutnow/x",
                "https://www.paypal.com/ncp/payment/", "https://www.paypal.com/signin",
                "https://www.paypal.com:8443/checkoutnow", "https://u@www.paypal.com/checkoutnow");
    }

    @Test
    public void refusesRequestsFromAnotherPage() throws Exception {
        AppHarness app = AppHarness.start(null);
        // Loading a page on another origin makes the next request come from that page.
        app.activity.getBridge().getWebView().loadUrl("https://evil.example/");
        assertEquals("External link requests must come from Quillbay.",
                error(app.call("ExternalLink", "openDownloads", new JSONObject())));
        // The refused request must not start any activity.
        assertTrue(app.started.isEmpty());
    }
}

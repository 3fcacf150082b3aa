package com.telvilor.app;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Opens fixed or validated HTTPS pages only.
 */
@CapacitorPlugin(name = "ExternalLink")
public final class ExternalLinkPlugin extends Plugin {

    /** Fixed download page. */
    private static final String DOWNLOADS_URL = "https://quillbay.example/downloads.html";

    private void doOpenAccount(final PluginCall call) {
        try {
            // A missing "url" parses from an empty string, which has no scheme or host, so the
            // checks below reject it.
            final Uri uri = Uri.parse(call.getString("url", ""));
            final String host = uri.getHost();
            final String fragment = uri.getFragment();
            final boolean host_ok = "quillbay.example".equals(host)
                    || "www.quillbay.example".equals(host)
                    || "mirror.quillbay.example".equals(host);
            // A null fragment passes. Otherwise the whole fragment must match, ignoring case.
            // Examples are "payment", or "device=" followed by 36 hex-or-dash characters, a dot
            // and 64 hex characters.
            final boolean fragment_ok = (fragment == null) || fragment.matches(
                    "(?i)(devices|subscription|payment|device=[a-f0-9-]{36}\\.[a-f0-9]{64})");
            // Port -1 means no port was written, so the portless form and ":443" both pass. Any
            // query string fails.
            if (!"https".equals(uri.getScheme()) || !host_ok
                    || !"/account.html".equals(uri.getPath()) || uri.getQuery() != null
                    || uri.getUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443) || !fragment_ok) {
                call.reject("Use the Quillbay My Account page.");
                return;
            }
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
            call.resolve();
        } catch (Exception e) {
            // Catches a parse failure as well as startActivity throwing when no app can handle the
            // intent.
            call.reject("Could not open My Account. Scan the QR with the owner's phone.",
                    null, e);
        }
    }

    private void doOpenDownloads(final PluginCall call) {
        try {
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DOWNLOADS_URL)));
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not open the Quillbay download page.", null, e);
        }
    }

    private void doOpenPayment(final PluginCall call) {
        try {
            final Uri uri = Uri.parse(call.getString("url", ""));
            final String host = uri.getHost();
            final String path = uri.getPath();
            // Only PayPal subscription, checkout and hosted-payment paths on the
            // live or sandbox host are accepted.
            final boolean host_ok = "www.paypal.com".equals(host)
                    || "www.sandbox.paypal.com".equals(host);
            // The path must match one allowed form exactly, with an optional two-letter lowercase
            // prefix. "/de/checkoutnow" and "/webapps/billing/subscriptions/I-AB12" pass, while
            // "/checkoutnow/extra" fails. Query and fragment are not checked here.
            final boolean path_ok = path != null && path.matches(
                    "^(?:/[a-z]{2})?/(?:webapps/billing/subscriptions(?:/[A-Za-z0-9._-]*)?|checkoutnow|ncp/payment/[A-Za-z0-9_-]+)$");
            if (!"https".equals(uri.getScheme()) || !host_ok || !path_ok
                    || uri.getUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)) {
                call.reject("Use the secure PayPal checkout link.");
                return;
            }
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not open PayPal checkout.", null, e);
        }
    }

    // Runs the request only when the web view shows the bundled https://localhost page.
    private void doTrusted(final Runnable accepted, final PluginCall call) {
        try {
            // If the web view has no URL, parsing null throws, and control falls through to the
            // rejection.
            final Uri uri = Uri.parse(getBridge().getWebView().getUrl());
            if ("https".equals(uri.getScheme()) && "localhost".equals(uri.getHost())
                    && uri.getUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)) {
                accepted.run();
                return;
            }
        } catch (Exception ignored) {
            // Reject with the standard error below.
        }
        call.reject("External link requests must come from Quillbay.");
    }

    @PluginMethod
    public void openAccount(final PluginCall call) {
        trusted(call, () -> doOpenAccount(call));
    }

    @PluginMethod
    public void openDownloads(final PluginCall call) {
        trusted(call, () -> doOpenDownloads(call));
    }

    @PluginMethod
    public void openPayment(final PluginCall call) {
        trusted(call, () -> doOpenPayment(call));
    }

    /**
     * The web view must be read on the main thread, so both the page check and the accepted worker
     * run there.
     */
    private void trusted(final PluginCall call, final Runnable accepted) {
        getBridge().executeOnMainThread(() -> doTrusted(accepted, call));
    }
}

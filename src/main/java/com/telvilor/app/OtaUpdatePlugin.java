/*
 * Drives over-the-air web bundle updates from the page. checkForUpdate fetches a manifest, decides
 * whether its bundle is newer, then downloads, verifies and stages it. applyUpdate promotes the
 * staged bundle, loads it as active and reloads the WebView with its cache cleared, and
 * confirmBoot records that the active build started. All state lives in the shared
 * OtaUpdateManager instance, and methods lock on it while touching its fields. Every call first
 * passes the origin check in trusted, then runs through the bridge's execute.
 */
package com.telvilor.app;

import android.net.Uri;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "OtaUpdate")
public final class OtaUpdatePlugin extends Plugin {
	/**
	 * The origin check runs on the main thread. The action is then handed to getBridge().execute
	 * instead of running there, so callers' downloads and file writes happen on the bridge's task
	 * handler.
	 */
	private void trusted(final PluginCall call, final Runnable action) {
		getBridge().executeOnMainThread(() -> {
			try {
				Uri uri = Uri.parse(getBridge().getWebView().getUrl());
				boolean trusted = "https".equals(uri.getScheme()) &&
					"localhost".equals(uri.getHost()) &&
					uri.getUserInfo() == null &&
					(uri.getPort() == -1 || uri.getPort() == 443);
				if (trusted) {
					getBridge().execute(action);
					return;
				}
			} catch (Exception ignored) {}
			call.reject("OTA requests must come from Harborline.");
		});
	}

	/**
	 * Runs on the main thread after a successful apply, so the new bundle is not served from
	 * cached assets. Failures are swallowed.
	 */
	private void clearWebViewCache() {
		try {
			// Clear the WebView cache, then reload the page.
			WebView webView = getBridge().getWebView();
			if (webView != null) webView.clearCache(true);
			getBridge().reload();
		} catch (Exception ignored) {}
	}

	/**
	 * An empty object is returned if conversion throws, so callers still resolve rather than
	 * reject.
	 */
	private static JSObject success(JSONObject status) {
		try { return JSObject.fromJSONObject(status); } catch (Exception e) { return new JSObject(); }
	}

	/**
	 * Cooldown checks and the reset of error fields happen under the lock before any network work.
	 * A forced check 30000 ms after the last forced one returns reason manual-cooldown; an
	 * automatic check five hours after any check returns auto-cooldown. lastCheckMs is saved
	 * before downloading, so a failed check still starts the interval, and forced checks defer
	 * automatic ones too.
	 */
	private static JSONObject runUpdateCheck(OtaUpdateManager manager, boolean force) {
		long now = System.currentTimeMillis();
		JSONObject result;
		synchronized (manager) {
			// Manual checks are limited to one a minute, automatic ones to one every six hours.
			if (force && now - manager.lastManualCheckMs < 60000L) {
				result = manager.status();
				try {
					result.put("skipped", true);
					result.put("reason", "manual-cooldown");
				} catch (Exception ignored) {}
				return result;
			}
			if (!force) {
				long lastCheck = manager.lastCheckMs;
				// A lastCheck of 0 means no check has been recorded, so that automatic check
				// proceeds.
				if (lastCheck > 0L && now - lastCheck < 21600000L) {
					result = manager.status();
					try {
						result.put("skipped", true);
						result.put("reason", "auto-cooldown");
					} catch (Exception ignored) {}
					return result;
				}
			}
			if (force) {
				manager.lastManualCheckMs = now;
			}
			manager.lastCheckMs = now;
			manager.save();
			manager.lastError = "";
			manager.nativeUpdateRequired = false;
			manager.requiredNativeVersion = "";
		}
		try {
			byte[] manifestBytes = OtaUpdateManager.download("https://updates.example/bundles/connected/production/manifest.json", 131072);
			JSONObject manifest = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
			// The manifest must name the connected channel and point to a .vpbundle under the
			// prefix it was fetched from. Either failure throws into the catch below, which stores
			// the message as lastError.
			if (!"connected".equals(manifest.optString("channel", ""))) {
				throw new SecurityException("Manifest channel mismatch.");
			}
			String bundleUrl = manifest.optString("url", "");
			if (!bundleUrl.startsWith("https://updates.example/bundles/connected/production/") || !bundleUrl.endsWith(".vpbundle")) {
				throw new SecurityException("Untrusted OTA URL.");
			}
			String minNativeVersion = manifest.optString("minNativeVersion", "");
			long bundleBuild = manifest.optLong("bundleBuild", 0L);
			String bundleVersion = manifest.optString("bundleVersion", "");
			// When compareVersions ranks the native version below minNativeVersion, nothing is
			// downloaded and the result flags a required native update.
			if (OtaUpdateManager.compareVersions(manager.nativeVersion, minNativeVersion) < 0) {
				manager.nativeUpdateRequired = true;
				manager.requiredNativeVersion = minNativeVersion;
				result = manager.status();
				result.put("updateAvailable", true);
				result.put("nativeUpdateRequired", true);
			} else {
				// With no active manifest, the baseline is build 0 and the native version, so any
				// positive bundleBuild clears the first skip test.
				long activeBuild = manager.activeManifest != null ? manager.activeManifest.optLong("bundleBuild", 0L) : 0L;
				String activeVersion = manager.activeManifest != null ? manager.activeManifest.optString("bundleVersion", manager.nativeVersion) : manager.nativeVersion;
				// Active build 12 at 1.4.0 with a manifest of build 12 at 1.4.0 is skipped; build
				// 13 proceeds unless it is below confirmedBuild or listed in revokedBuilds.
				if (bundleBuild <= activeBuild && OtaUpdateManager.compareVersions(bundleVersion, activeVersion) <= 0
					|| bundleBuild < manager.confirmedBuild
					|| manager.revokedBuilds.contains(bundleBuild)) {
					result = manager.status();
					result.put("updateAvailable", false);
				} else {
					// Download, verification and validation all finish before the lock is taken
					// and anything is written to staging.
					byte[] bundle = OtaUpdateManager.download(bundleUrl, 16777216);
					OtaUpdateManager.verifyAgainstManifest(bundle, manifest);
					OtaUpdateManager.validateBundle(bundle);
					synchronized (manager) {
						File stagingDir = manager.stagingDir;
						if (!stagingDir.exists()) {
							stagingDir.mkdirs();
						}
						OtaUpdateManager.writeFile(manager.stagedBundleFile, bundle);
						OtaUpdateManager.writeFile(manager.stagedManifestFile, manifest.toString().getBytes(StandardCharsets.UTF_8));
						manager.stagedManifest = manifest;
					}
					result = manager.status();
					result.put("updateAvailable", true);
					result.put("stagedReady", true);
				}
			}
		} catch (Exception e) {
			// Any failure, including the SecurityExceptions above, resolves as a normal status
			// with an error field.
			manager.lastError = e.getMessage() != null ? e.getMessage() : "OTA update check failed.";
			result = manager.status();
			try {
				result.put("error", manager.lastError);
			} catch (Exception ignored) {}
		}
		return result;
	}

	/**
	 * confirmedBuild only rises, so runUpdateCheck skips later manifests below it. The
	 * pending-boot fields reset only when they name this active build.
	 */
	@PluginMethod
	public void confirmBoot(PluginCall call) {
		trusted(call, () -> {
			OtaUpdateManager manager = OtaUpdateManager.getInstance(getContext());
			JSONObject status;
			synchronized (manager) {
				if (manager.activeManifest != null) {
					long build = manager.activeManifest.optLong("bundleBuild", 0);
					manager.confirmedBuild = Math.max(manager.confirmedBuild, build);
					// Clear the pending-boot marker once that build has booted.
					if (manager.pendingBootBuild == build) {
						manager.pendingBootBuild = 0;
						manager.pendingBootState = 0;
					}
					manager.save();
				}
				status = manager.status();
			}
			call.resolve(success(status));
		});
	}

	@PluginMethod
	public void getTrustedTime(PluginCall call) {
		trusted(call, () -> {
			OtaUpdateManager manager = OtaUpdateManager.getInstance(getContext());
			long time;
			synchronized (manager) { time = manager.lastTrustedTimeMs; }
			JSObject result = new JSObject();
			result.put("lastTrustedTimeMs", time);
			call.resolve(result);
		});
	}

	@PluginMethod
	public void getRevocationFloor(PluginCall call) {
		// Arguments are read on the calling thread before trusted switches threads. ownerId
		// defaults to an empty string.
		String ownerId = call.getString("ownerId", "");
		trusted(call, () -> {
			JSObject result = new JSObject();
			result.put("floorMs",
				OtaUpdateManager.getInstance(getContext()).getRevocationFloor(ownerId));
			call.resolve(result);
		});
	}

	@PluginMethod
	public void advanceTrustedTime(PluginCall call) {
		JSONObject data = call.getData();
		// Missing data or ms becomes 0 before it reaches advanceTrustedTime.
		long ms = data == null ? 0 : data.optLong("ms", 0);
		trusted(call, () -> {
			JSObject result = new JSObject();
			result.put("lastTrustedTimeMs",
				OtaUpdateManager.getInstance(getContext()).advanceTrustedTime(ms));
			call.resolve(result);
		});
	}

	/**
	 * Floors only rise per owner. With a stored floor of 5000, a request of 3000 returns 5000 and
	 * writes nothing, while 8000 is stored and returned. An ownerId that is empty or over 128
	 * characters after trimming returns 0 without touching storage.
	 */
	@PluginMethod
	public void recordRevocationFloor(PluginCall call) {
		String ownerId = call.getString("ownerId", "");
		JSONObject data = call.getData();
		long floorMs = data == null ? 0 : data.optLong("floorMs", 0);
		trusted(call, () -> {
			JSObject result = new JSObject();
			OtaUpdateManager manager = OtaUpdateManager.getInstance(getContext());
			long next = 0L;
			synchronized (manager) {
				if (!manager.revocationFloorsLoaded) manager.loadRevocationFloors();
				String clean = ownerId == null ? "" : ownerId.trim();
				if (!clean.isEmpty() && clean.length() <= 128) {
					long current = manager.getRevocationFloor(clean);
					next = floorMs > 0 ? Math.max(current, floorMs) : current;
					if (next > current) {
						manager.revocationFloors.put(clean, next);
						manager.saveRevocationFloors();
						manager.save();
					}
				}
			}
			result.put("floorMs", next);
			call.resolve(result);
		});
	}

	/**
	 * Promotes only when both staged files exist, then loads the bundle back from the active
	 * files. A null load reports applied false without calling markUpdateFailed, which runs only
	 * on exceptions.
	 */
	@PluginMethod
	public void applyUpdate(PluginCall call) {
		trusted(call, () -> {
			OtaUpdateManager manager = OtaUpdateManager.getInstance(getContext());
			JSONObject result;
			synchronized (manager) {
				result = new JSONObject();
				try {
					if (manager.stagedBundleFile.exists() && manager.stagedManifestFile.exists()) {
						manager.promoteStagedUpdate();
						JSONObject[] manifestInfo = new JSONObject[1];
						Map<String, byte[]> files = manager.loadBundle(manager.activeBundleFile, manager.activeManifestFile, manifestInfo);
						JSONObject newManifest = manifestInfo[0];
						if (files == null || newManifest == null) {
							result.put("applied", false);
							result.put("status", manager.status());
						} else {
							manager.activeManifest = newManifest;
							manager.activeFiles = files;
							// pendingBootState becomes 1 when the newly active build is the
							// pending one; confirmBoot resets both fields to 0 for that build.
							if (manager.pendingBootBuild == manager.activeManifest.optLong("bundleBuild", 0)) {
								manager.pendingBootState = 1;
								manager.save();
							}
							result.put("applied", true);
							result.put("status", manager.status());
						}
					} else {
						result.put("applied", false);
						result.put("status", manager.status());
					}
				} catch (Exception e) {
					manager.markUpdateFailed(e.getMessage());
					try {
						result.put("applied", false);
						result.put("error", e.getMessage());
						result.put("status", manager.status());
					} catch (Exception ignored) {}
				}
			}
			boolean shouldReload = result.optBoolean("applied", false);
			call.resolve(success(result));
			// The call resolves before the cache-clearing reload is posted to the main thread.
			if (shouldReload) getBridge().executeOnMainThread(this::clearWebViewCache);
		});
	}

	@PluginMethod
	public void checkForUpdate(PluginCall call) {
		// Anything but an explicit true counts as an automatic check under the six-hour cooldown.
		boolean force = Boolean.TRUE.equals(call.getBoolean("force", Boolean.FALSE));
		trusted(call, () -> {
			OtaUpdateManager manager = OtaUpdateManager.getInstance(getContext());
			JSONObject result = runUpdateCheck(manager, force);
			call.resolve(success(result));
		});
	}

	@PluginMethod
	public void status(PluginCall call) {
		trusted(call, () -> {
			OtaUpdateManager manager = OtaUpdateManager.getInstance(getContext());
			call.resolve(success(manager.status()));
		});
	}
}

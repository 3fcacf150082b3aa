/*
 * Keeps one process-wide record of web bundle updates: the active bundle and manifest, a staged
 * pair waiting to be promoted, the build awaiting its first boot, revoked builds and a trusted
 * clock. This state is kept in a private SharedPreferences file and under files/ota. The
 * constructor restores it and verifies the active bundle against its manifest. promoteStagedUpdate
 * moves the staged pair into place, and markUpdateFailed revokes the staged or pending build. Most
 * fields are public and mutable, so a caller that changes them must call save for them to survive
 * a restart; revocation floors are written only by saveRevocationFloors. download,
 * verifyAgainstManifest and validateBundle are static checks that take no instance state.
 */
package com.telvilor.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/** Holds the over-the-air web bundle state: what is active, what is staged, and the check history. */
public final class OtaUpdateManager {
    /**
     * Created once by getInstance and kept for the life of the process.
     */
    private static OtaUpdateManager instance;

    private final SharedPreferences prefs;
    public long lastManualCheckMs;
    public long lastCheckMs;
    public String lastError = "";
    public boolean nativeUpdateRequired;
    public String requiredNativeVersion = "";
    public String nativeVersion = "";
    public JSONObject activeManifest;
    public JSONObject stagedManifest;
    public long confirmedBuild;
    /**
     * Builds refused from now on; save stores them as a comma-separated list, and the constructor
     * restores them.
     */
    public final Set<Long> revokedBuilds = new HashSet<>();
    /**
     * The build most recently promoted; promotion resets pendingBootState to 0 alongside it.
     */
    public long pendingBootBuild;
    public int pendingBootState;
    public long lastTrustedTimeMs;
    /**
     * Per-owner floors, loaded lazily by getRevocationFloor and stored as one JSON object,
     * separate from save.
     */
    public final Map<String, Long> revocationFloors = new HashMap<>();
    public boolean revocationFloorsLoaded;
    /**
     * Files of the active bundle keyed by ZIP path; null when there is no active pair or it failed
     * verification.
     */
    public Map<String, byte[]> activeFiles;
    public final File stagingDir;
    public final File stagedBundleFile;
    public final File stagedManifestFile;
    public final File activeBundleFile;
    public final File activeManifestFile;

    private OtaUpdateManager(Context context) {
        prefs = context.getSharedPreferences("ota_update", Context.MODE_PRIVATE);
        File root = new File(context.getFilesDir(), "ota");
        stagingDir = new File(root, "staging");
        stagedBundleFile = new File(stagingDir, "bundle.vpbundle");
        stagedManifestFile = new File(stagingDir, "manifest.json");
        activeBundleFile = new File(root, "active/bundle.vpbundle");
        activeManifestFile = new File(root, "active/manifest.json");
        try {
            nativeVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {}
        lastManualCheckMs = prefs.getLong("lastManualCheckMs", 0);
        lastCheckMs = prefs.getLong("lastCheckMs", 0);
        confirmedBuild = prefs.getLong("confirmedBuild", 0);
        pendingBootBuild = prefs.getLong("pendingBootBuild", 0);
        pendingBootState = prefs.getInt("pendingBootState", 0);
        lastTrustedTimeMs = prefs.getLong("lastTrustedTimeMs", 0);
        // An empty stored string splits into one empty element, which the isEmpty check skips.
        for (String build : prefs.getString("revokedBuilds", "").split(",")) {
            if (!build.isEmpty()) revokedBuilds.add(Long.parseLong(build));
        }
        // The active pair is hashed and unpacked again on every start; a missing file leaves no
        // error, while a bad hash or ZIP sets lastError and leaves activeFiles and activeManifest
        // null.
        try {
            JSONObject[] manifest = new JSONObject[1];
            activeFiles = loadBundle(activeBundleFile, activeManifestFile, manifest);
            activeManifest = manifest[0];
        } catch (Exception error) {
            lastError = "The active update could not be read.";
        }
        try {
            // A staged manifest that fails to parse leaves stagedManifest null, so the process
            // starts with nothing staged.
            if (stagedManifestFile.exists()) stagedManifest = new JSONObject(readFile(stagedManifestFile));
        } catch (Exception ignored) {}
    }

    public static synchronized OtaUpdateManager getInstance(Context context) {
        // Later calls ignore their context argument and return the first instance.
        if (instance == null) instance = new OtaUpdateManager(context.getApplicationContext());
        return instance;
    }

    /**
     * Builds a fresh snapshot on each call; with no active manifest the build reads 0 and the
     * version falls back to the native app's version.
     */
    public synchronized JSONObject status() {
        JSONObject status = new JSONObject();
        try {
            status.put("nativeVersion", nativeVersion);
            status.put("activeBuild", activeManifest == null ? 0 : activeManifest.optLong("bundleBuild", 0));
            status.put("activeVersion", activeManifest == null ? nativeVersion
                    : activeManifest.optString("bundleVersion", nativeVersion));
            status.put("staged", stagedManifest != null);
            status.put("stagedBuild", stagedManifest == null ? 0 : stagedManifest.optLong("bundleBuild", 0));
            status.put("confirmedBuild", confirmedBuild);
            status.put("pendingBootBuild", pendingBootBuild);
            status.put("pendingBootState", pendingBootState);
            status.put("lastCheckMs", lastCheckMs);
            status.put("lastError", lastError);
            status.put("nativeUpdateRequired", nativeUpdateRequired);
            status.put("requiredNativeVersion", requiredNativeVersion);
        } catch (Exception ignored) {}
        return status;
    }

    public synchronized void save() {
        StringBuilder revoked = new StringBuilder();
        // Joins with no leading comma: builds 7 and 9 become "7,9", in whatever order the set
        // iterates.
        for (Long build : revokedBuilds) revoked.append(revoked.length() == 0 ? "" : ",").append(build);
        prefs.edit()
                .putLong("lastManualCheckMs", lastManualCheckMs)
                .putLong("lastCheckMs", lastCheckMs)
                .putLong("confirmedBuild", confirmedBuild)
                .putLong("pendingBootBuild", pendingBootBuild)
                .putInt("pendingBootState", pendingBootState)
                .putLong("lastTrustedTimeMs", lastTrustedTimeMs)
                .putString("revokedBuilds", revoked.toString())
                .commit();
    }

    public synchronized void loadRevocationFloors() {
        // Clearing first means a reload drops owners that are no longer stored.
        revocationFloors.clear();
        try {
            JSONObject stored = new JSONObject(prefs.getString("revocationFloors", "{}"));
            for (Iterator<String> owners = stored.keys(); owners.hasNext(); ) {
                String owner = owners.next();
                revocationFloors.put(owner, stored.getLong(owner));
            }
        } catch (Exception ignored) {}
        // Set even when parsing fails, so a bad stored value is not reread on every lookup.
        revocationFloorsLoaded = true;
    }

    public synchronized void saveRevocationFloors() {
        prefs.edit().putString("revocationFloors", new JSONObject(revocationFloors).toString()).commit();
    }

    public synchronized long getRevocationFloor(String owner) {
        if (!revocationFloorsLoaded) loadRevocationFloors();
        Long floor = revocationFloors.get(owner);
        return floor == null ? 0 : floor;
    }

    /**
     * Only moves forward: with 1000 stored, passing 900 returns 1000 and writes nothing, while
     * 1200 is stored and returned.
     */
    public synchronized long advanceTrustedTime(long ms) {
        if (ms > lastTrustedTimeMs) {
            lastTrustedTimeMs = ms;
            save();
        }
        return lastTrustedTimeMs;
    }

    /** Makes the staged bundle the active one; that build then awaits its first boot. */
    public synchronized void promoteStagedUpdate() throws Exception {
        // Parsed before anything moves, so a missing or unreadable staged manifest throws with the
        // staged pair untouched.
        JSONObject manifest = new JSONObject(readFile(stagedManifestFile));
        activeBundleFile.getParentFile().mkdirs();
        // The bundle moves first and the manifest second, each replacing any active file.
        Files.move(stagedBundleFile.toPath(), activeBundleFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.move(stagedManifestFile.toPath(), activeManifestFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        stagedManifest = null;
        pendingBootBuild = manifest.optLong("bundleBuild", 0);
        pendingBootState = 0;
        save();
    }

    /** Reads and checks a manifest and its bundle; null when either file is missing. */
    public Map<String, byte[]> loadBundle(File bundleFile, File manifestFile, JSONObject[] manifestOut)
            throws Exception {
        // Both files must exist; a bundle without its manifest, or the reverse, counts as no
        // bundle.
        if (!bundleFile.exists() || !manifestFile.exists()) return null;
        JSONObject manifest = new JSONObject(readFile(manifestFile));
        byte[] bundle = Files.readAllBytes(bundleFile.toPath());
        // The hash is checked before the ZIP is opened, so a bundle that does not match its
        // manifest is never unpacked.
        verifyAgainstManifest(bundle, manifest);
        Map<String, byte[]> files = validateBundle(bundle);
        // manifestOut is written only after both checks pass, so after an exception it keeps its
        // earlier value.
        manifestOut[0] = manifest;
        return files;
    }

    /** Records the failure and revokes the build so that later checks do not stage it again. */
    public synchronized void markUpdateFailed(String message) {
        lastError = message != null ? message : "OTA update failed.";
        // The build comes from the staged manifest when one is set, or else from pendingBootBuild;
        // a build of 0 is never revoked.
        long build = stagedManifest != null ? stagedManifest.optLong("bundleBuild", 0) : pendingBootBuild;
        if (build > 0) revokedBuilds.add(build);
        // Staged files are deleted even when the failure concerned the pending active build.
        stagedBundleFile.delete();
        stagedManifestFile.delete();
        stagedManifest = null;
        save();
    }

    public static byte[] download(String url, int maxBytes) throws Exception {
        if (!url.startsWith("https://")) throw new SecurityException("OTA downloads must use HTTPS.");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        try {
            if (connection.getResponseCode() != 200)
                throw new IllegalStateException("OTA download failed with HTTP " + connection.getResponseCode() + ".");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // The size is checked before each write. With maxBytes 10000, 8192 bytes
                    // buffered and a 2000-byte read give 10192, so the download throws and the
                    // body never exceeds maxBytes.
                    if (body.size() + read > maxBytes) throw new IllegalStateException("OTA download is too large.");
                    body.write(buffer, 0, read);
                }
            }
            return body.toByteArray();
        } finally {
            // Runs on every path, including the status and size errors.
            connection.disconnect();
        }
    }

    /** Dotted numbers compared part by part; a missing or empty part counts as 0. */
    public static int compareVersions(String a, String b) {
        // Example: "1.10" against "1.9" compares 1 with 1, then 10 with 9, so the result is
        // positive; "1.2" against "1.2.0" is 0 because the missing third part counts as 0.
        String[] left = a == null ? new String[0] : a.split("\\.");
        String[] right = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int compared = Long.compare(versionPart(left, i), versionPart(right, i));
            if (compared != 0) return compared;
        }
        return 0;
    }

    private static long versionPart(String[] parts, int index) {
        if (index >= parts.length) return 0;
        // Keeps only the leading digits: "3rc1" gives 3 and "rc1" gives 0.
        String digits = parts[index].replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    public static void verifyAgainstManifest(byte[] bundle, JSONObject manifest) throws Exception {
        // The digest is written as lowercase hex and compared with the manifest's sha256 field,
        // ignoring case.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bundle);
        StringBuilder hex = new StringBuilder();
        for (byte value : digest) hex.append(String.format("%02x", value));
        if (!hex.toString().equalsIgnoreCase(manifest.optString("sha256", "")))
            throw new SecurityException("OTA bundle hash does not match the manifest.");
    }

    /** A bundle is a ZIP of the web app with index.html at its root; returns its files by path. */
    public static Map<String, byte[]> validateBundle(byte[] bundle) throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bundle))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String name = entry.getName();
                // Wrapping the name in slashes lets one test catch ".." as a first, middle or last
                // segment; "../a" becomes "/../a/". Absolute names and backslashes are refused as
                // well.
                if (name.startsWith("/") || name.contains("\\") || ("/" + name + "/").contains("/../"))
                    throw new SecurityException("OTA bundle entry escapes the bundle: " + name);
                // Directory entries are skipped; when a name repeats, the later entry's bytes are
                // kept.
                if (!entry.isDirectory()) files.put(name, readAll(zip));
            }
        }
        // Only a root-level index.html counts; "app/index.html" does not.
        if (!files.containsKey("index.html")) throw new SecurityException("OTA bundle has no index.html.");
        return files;
    }

    /** Replaces a file atomically: written beside it, then renamed over it. */
    public static void writeFile(File file, byte[] bytes) throws Exception {
        // The temporary file sits in the same directory, so the rename stays on one filesystem.
        File temporary = new File(file.getParentFile(), file.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(bytes);
            // sync forces the bytes to storage before the rename, so a reader sees either the old
            // file or the whole new one.
            output.getFD().sync();
        }
        // ATOMIC_MOVE makes the move throw instead of falling back to a copy when an atomic rename
        // is not possible.
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    private static String readFile(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream input) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // When called on a ZipInputStream, this reads to the end of the current entry, with no
        // size limit.
        for (int read; (read = input.read(buffer)) != -1; ) out.write(buffer, 0, read);
        return out.toByteArray();
    }
}

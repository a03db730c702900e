/*
 * Keeps the game playable offline and current. onCreate reads the bundled config, shows a splash
 * and starts a background thread that loads the local file list, asks the server for the current
 * version and, if it differs, runs update, which verifies the signed manifest, downloads changed
 * files in parallel, drops removed ones and saves state.json. After that thread finishes, with or
 * without an update, the UI thread opens the WebView. The WebView client answers /play/ requests
 * from the shared files map through openLocal. The files map and version field are filled on the
 * update thread and read afterwards by the WebView callbacks.
 */
package com.alnenia.game;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps a copy of the game on the phone: the files listed in a signed manifest
 * are downloaded, checked by size and sha256, stored in the app's files folder
 * and served to the WebView under /play/ instead of the network.
 */
public class MainActivity extends Activity {

    /**
     * Serves as the permission request code and as the app build number compared with
     * android_min_code from the version listing.
     */
    static final int APP_CODE = 1;

    /**
     * Receives the number of bytes just read by download, so update can sum progress across
     * parallel downloads.
     */
    interface Progress { void add(long bytes); }

    /**
     * site and dl come from config; dl has trailing slashes stripped, and siteHost is the host of
     * site used by every origin check below.
     */
    private String site, dl, name, siteHost;
    private PublicKey updateKey;
    private File userDir;          // the updated copy of the game, survives updates of the app
    private File stateFile;
    private final Map<String, String[]> files = new ConcurrentHashMap<>(); // rel -> [size, sha, "u"=user dir|"b"=bundled in the app]
    private String version = "";

    private FrameLayout root;
    private View splash;
    private TextView status, detail;
    private ProgressBar bar;
    private WebView web;
    /**
     * Holds the WebView microphone request while the system permission dialog is open, until
     * onRequestPermissionsResult grants or denies it.
     */
    private PermissionRequest pendingPermission;

    /**
     * Maps a lowercase file extension to the MIME type sent to the WebView; unknown extensions
     * fall back to application/octet-stream.
     */
    private static final Map<String, String> TYPES = new HashMap<>();
    static {
        String[] ext = {"html", "text/html", "js", "text/javascript", "json", "application/json",
            "wasm", "application/wasm", "css", "text/css", "png", "image/png", "jpg", "image/jpeg",
            "webp", "image/webp", "svg", "image/svg+xml", "ttf", "font/ttf", "otf", "font/otf",
            "txt", "text/plain", "mp3", "audio/mpeg", "ogg", "audio/ogg", "wav", "audio/wav"};
        // The array alternates extension and type, so it steps by two: i=0 puts html to text/html,
        // i=2 puts js to text/javascript.
        for (int i = 0; i < ext.length; i += 2) TYPES.put(ext[i], ext[i + 1]);
    }

    /**
     * Any config problem stops the activity with a RuntimeException, since nothing can be checked
     * or served without the site, download base and key.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            JSONObject cfg = new JSONObject(readAll(getAssets().open("app/config.json")));
            site = cfg.getString("site");
            // Stripping trailing slashes lets paths be joined as dl + "/desktop/...": a dl ending
            // in "dl//" becomes "dl".
            dl = cfg.getString("dl").replaceAll("/+$", "");
            name = cfg.optString("name", "AlneNia");
            siteHost = Uri.parse(site).getHost();
            // Removes the PEM BEGIN and END lines and all whitespace, leaving only base64 that
            // decodes to the X.509 form of the EC public key used to verify the manifest.
            String pem = cfg.getString("key").replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            updateKey = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(pem, Base64.DEFAULT)));
        } catch (Exception e) {
            throw new RuntimeException("app/config.json", e);
        }
        userDir = new File(getFilesDir(), "game");
        stateFile = new File(getFilesDir(), "state.json");
        buildSplash();
        hideBars();
        // Network and disk work runs off the UI thread; the splash built just above stays visible
        // until updateThenStart posts startWeb.
        new Thread(this::updateThenStart, "alnenia-update").start();
    }

    /**
     * Picks a string by the device language: Georgian for "ka", Russian for "ru", English for any
     * other language.
     */
    private String text(String en, String ka, String ru) {
        String l = Locale.getDefault().getLanguage();
        return "ka".equals(l) ? ka : ("ru".equals(l) ? ru : en);
    }

    /**
     * Builds the launch screen: a cropped poster with a dark panel at the bottom holding the
     * title, status line, progress bar and size text. If the splash image cannot be read, only the
     * dark background shows.
     */
    private void buildSplash() {
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0D0B0A);
        FrameLayout poster = new FrameLayout(this);
        ImageView bg = new ImageView(this);
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        try (InputStream in = getAssets().open("game/__app/splash.jpg")) {
            bg.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException ignored) {
        }
        poster.addView(bg, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(32), dp(16), dp(32), dp(24));
        panel.setBackgroundColor(0xC8000000);
        TextView title = new TextView(this);
        title.setText(name);
        title.setTextColor(0xFFF3C96B);
        title.setTextSize(30);
        status = new TextView(this);
        status.setTextColor(0xFFC8B896);
        status.setText(text("Starting…", "იწყება…", "Запуск…"));
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The bar runs from 0 to 1000 so update can show tenths of a percent.
        bar.setMax(1000);
        bar.setVisibility(View.INVISIBLE);
        detail = new TextView(this);
        detail.setTextColor(0xFFC8B896);
        panel.addView(title);
        panel.addView(status);
        panel.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(14)));
        panel.addView(detail);
        poster.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        splash = poster;
        root.addView(poster, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
    }

    /**
     * Converts density-independent pixels to pixels; at density 2.625, dp(32) is round(84.0) = 84.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode. It is called again on focus
     * and resume so the bars stay hidden after dialogs or returning to the app.
     */
    private void hideBars() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) hideBars();
    }

    /** Reads state.json; if it is missing or unreadable, falls back to the file list bundled with the app. */
    private void loadState() throws Exception {
        // Clearing first means a reload never mixes old entries with the new list.
        files.clear();
        if (stateFile.exists()) {
            try {
                JSONObject s = new JSONObject(readAll(new FileInputStream(stateFile)));
                JSONObject fs = s.getJSONObject("files");
                for (Iterator<String> it = fs.keys(); it.hasNext(); ) {
                    String k = it.next();
                    JSONArray a = fs.getJSONArray(k);
                    files.put(k, new String[] {a.getString(0), a.getString(1), a.getString(2)});
                }
                version = s.optString("version", "");
                return;
            } catch (Exception e) {
                // A damaged state.json is dropped completely, and the bundled list below takes its
                // place; files in userDir are then not used, and the bundled version usually
                // triggers a full update.
                files.clear();
            }
        }
        // First start: take everything that was baked in by the build.
        JSONObject build = new JSONObject(readAll(getAssets().open("game/__app/files.json")));
        JSONObject fs = build.getJSONObject("files");
        for (Iterator<String> it = fs.keys(); it.hasNext(); ) {
            String k = it.next();
            JSONArray a = fs.getJSONArray(k);
            // Bundled sizes are numbers and are stored as strings like the saved state; the "b"
            // flag makes openLocal read these files from the app's assets.
            files.put(k, new String[] {String.valueOf(a.getLong(0)), a.getString(1), "b"});
        }
        version = build.optString("version", "");
    }

    /**
     * Synchronized so two saves cannot interleave. Writing to state.json.tmp and renaming it means
     * a crash during the write leaves the previous state.json untouched.
     */
    private synchronized void saveState() throws Exception {
        JSONObject fs = new JSONObject();
        for (Map.Entry<String, String[]> e : files.entrySet()) {
            JSONArray a = new JSONArray();
            a.put(e.getValue()[0]);
            a.put(e.getValue()[1]);
            a.put(e.getValue()[2]);
            fs.put(e.getKey(), a);
        }
        JSONObject s = new JSONObject();
        s.put("version", version);
        s.put("files", fs);
        File tmp = new File(stateFile.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(s.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(stateFile)) throw new IOException("state.json");
    }

    /**
     * Returns null for a path not in the list, which makes the WebView fetch it from the network;
     * "u" files come from userDir and any other flag from assets/game/.
     */
    private InputStream openLocal(String rel) throws IOException {
        String[] meta = files.get(rel);
        if (meta == null) return null;
        if ("u".equals(meta[2])) return new FileInputStream(new File(userDir, rel));
        return getAssets().open("game/" + rel);
    }

    /**
     * Reads the whole stream as UTF-8 text in 64 KiB chunks and closes the stream, even on error.
     */
    private static String readAll(InputStream in) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            for (int n; (n = s.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }

    /**
     * Opens a GET with no caching. The connect timeout is the given value, and the read timeout is
     * at least 30 s, so open(url, 8000) reads for up to 30000 ms.
     */
    private HttpURLConnection open(String url, int timeoutMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(Math.max(timeoutMs, 30000));
        c.setUseCaches(false);
        // Any status other than 200 throws, so callers always get a body; the connection is let go
        // first, as no caller holds it to close.
        int code = c.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            c.disconnect();
            throw new IOException(url + ": HTTP " + code);
        }
        return c;
    }

    private void ui(Runnable r) {
        runOnUiThread(r);
    }

    /**
     * Runs on the update thread. Any exception, including a missing network, still ends in
     * startWeb, so the game opens with whatever files are already listed.
     */
    private void updateThenStart() {
        JSONObject listing = null;
        try {
            loadState();
            listing = new JSONObject(readAll(
                open(dl + "/desktop/version.json?t=" + System.currentTimeMillis(), 8000)
                    .getInputStream()));
            // Any difference from the stored version starts an update, whether the server version
            // is newer or older; the timestamp query keeps caches from serving an old listing.
            if (!listing.optString("version").equals(version)) update(listing.getString("version"));
        } catch (Exception e) {
            // No internet or a failed update — the game on the phone still opens.
            if (listing != null) {
                ui(() -> status.setText(text(
                    "The update could not finish; it continues next time.",
                    "განახლება ვერ დასრულდა; შემდეგ ჯერზე გაგრძელდება.",
                    "Обновление не завершилось; оно продолжится в следующий раз.")));
                // Keeps the failure message on the splash long enough to read before the game
                // replaces it; this pause happens only when the listing was fetched and the update
                // failed.
                try { Thread.sleep(2500); } catch (InterruptedException ignored) { }
            }
        }
        final JSONObject fin = listing;
        ui(() -> {
            startWeb();
            // The app-update dialog needs the listing, so it is skipped when the server could not
            // be reached.
            if (fin != null && fin.optInt("android_min_code", 0) > APP_CODE) askForNewApk(fin);
        });
    }

    /** A path from the server is written to the storage of the phone, so only plain relative names are accepted. */
    static boolean safeRel(String rel) {
        if (rel == null || rel.isEmpty() || rel.length() > 400) return false;
        if (rel.startsWith("/") || rel.indexOf('\\') >= 0 || rel.indexOf(':') >= 0
            || rel.indexOf(0) >= 0) return false;
        // Splitting with -1 keeps empty trailing parts: "a/b.js" passes, while "a//b", "a/" and
        // "x/../y" fail.
        for (String part : rel.split("/", -1))
            if (part.isEmpty() || part.equals(".") || part.equals("..")) return false;
        return true;
    }

    /**
     * Downloads the manifest envelope and verifies its signature over the manifest text exactly as
     * received, before parsing it. It then downloads files whose sha256 changed and deletes files
     * no longer listed. Finally it records the new version and saves state. On a failed download,
     * it saves the progress made so far and throws.
     */
    private void update(String version) throws Exception {
        JSONObject env = new JSONObject(readAll(
            open(dl + "/desktop/manifest.json?t=" + System.currentTimeMillis(), 30000)
                .getInputStream()));
        String manifest = env.getString("manifest");
        Signature sig = Signature.getInstance("SHA256withECDSA");
        sig.initVerify(updateKey);
        sig.update(manifest.getBytes(StandardCharsets.UTF_8));
        // Rejects the whole update when the ECDSA signature does not match the configured key,
        // before any file is touched.
        if (!sig.verify(Base64.decode(env.getString("sig"), Base64.DEFAULT)))
            throw new IOException("the update list is not signed by the server");
        JSONObject fs = new JSONObject(manifest).getJSONObject("files");
        JSONObject accepted = new JSONObject();
        for (Iterator<String> it = fs.keys(); it.hasNext(); ) {
            String k = it.next();
            JSONArray a = fs.optJSONArray(k);
            // Keeps only entries with an acceptable path, a size of 0 or more and a 64-character
            // lowercase hex sha256; any other entry is left out and later removed from the phone
            // like an unlisted file.
            if (safeRel(k) && a != null && a.length() >= 2 && a.optLong(0, -1) >= 0
                && a.optString(1).matches("[0-9a-f]{64}")) accepted.put(k, a);
        }
        List<String[]> todo = new ArrayList<>();
        long total = 0;
        for (Iterator<String> it = accepted.keys(); it.hasNext(); ) {
            String rel = it.next();
            if (rel.startsWith("__app/")) continue; // __app/ files are not updated here
            JSONArray a = accepted.getJSONArray(rel);
            String[] have = files.get(rel);
            // A file is fetched only when its hash differs from the stored one; same-hash files
            // cost nothing, even if their flag is "b".
            if (have != null && have[1].equals(a.getString(1))) continue;
            todo.add(new String[] {rel, String.valueOf(a.getLong(0)), a.getString(1)});
            total += a.getLong(0);
        }
        final long grand = total;
        if (!todo.isEmpty())
            ui(() -> {
                status.setText(text("Updating the game: " + todo.size() + " changed files",
                    "თამაში ახლდება: " + todo.size() + " შეცვლილი ფაილი",
                    "Обновление игры: изменённых файлов — " + todo.size()));
                bar.setVisibility(View.VISIBLE);
            });
        AtomicLong done = new AtomicLong();
        AtomicLong lastUi = new AtomicLong();
        AtomicReference<String> fault = new AtomicReference<>();
        // Four workers download in parallel. done sums the bytes from all threads, lastUi
        // throttles the UI, and fault keeps the first error message only.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        for (String[] fi : todo)
            pool.execute(() -> {
                // Once a download has failed, tasks still queued return at once instead of
                // starting new transfers.
                if (fault.get() != null) return;
                try {
                    download(fi[2], Long.parseLong(fi[1]), new File(userDir, fi[0]), n -> {
                        long d = done.addAndGet(n);
                        long now = System.currentTimeMillis();
                        long last = lastUi.get();
                        // At most one thread posts a UI update per 150 ms: the compareAndSet lets
                        // only the thread that moves lastUi forward proceed.
                        if (now - last < 150 || !lastUi.compareAndSet(last, now)) return;
                        ui(() -> {
                            // Progress is scaled to the 1000-step bar: 12.5 MB of 50 MB gives
                            // 1000*d/grand = 250, a quarter of the bar. When nothing is to be
                            // downloaded, grand is 0 and the bar shows full.
                            bar.setProgress(grand != 0 ? (int)(1000 * d / grand) : 1000);
                            detail.setText(String.format(Locale.US, "%.1f / %.1f MB",
                                d / 1048576.0, grand / 1048576.0));
                        });
                    });
                    // The entry switches to "u" only after download verified and renamed the file,
                    // so the map never points at an unchecked file.
                    files.put(fi[0], new String[] {fi[1], fi[2], "u"});
                } catch (Exception e) {
                    fault.compareAndSet(null, fi[0] + ": " + e.getMessage());
                }
            });
        pool.shutdown();
        pool.awaitTermination(6, TimeUnit.HOURS);
        // Saving before throwing keeps every file that finished, so the next start resumes with
        // only the remaining changed files.
        if (fault.get() != null) {
            saveState();
            throw new IOException(fault.get());
        }
        // Everything removed from the list of the updater leaves the phone too.
        for (String rel : new ArrayList<>(files.keySet())) {
            if (accepted.has(rel)) continue;
            String[] gone = files.remove(rel);
            // Only files in userDir are deleted; "b" entries are just dropped from the map, since
            // assets cannot be removed, and safeRel guards the path before delete.
            if (gone != null && "u".equals(gone[2]) && safeRel(rel))
                new File(userDir, rel).delete();
        }
        // The version is set only after every file succeeded, so a partial update is retried on
        // the next start.
        this.version = version;
        saveState();
    }

    /** Loads a file from /files/ by its sha256, verifies it and stores it; if it doesn't match, it is deleted. */
    private void download(String sha, long size, File dest, Progress tick) throws Exception {
        // Files are fetched by their hash, so the same URL serves the same bytes. The data goes to
        // a .part file while its size and sha256 are computed.
        HttpURLConnection c = open(dl + "/desktop/files/" + sha, 15000);
        File dir = dest.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("folder " + dir);
        File part = new File(dest.getPath() + ".part");
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        long got = 0;
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) {
                md.update(buf, 0, n);
                out.write(buf, 0, n);
                got += n;
                tick.add(n);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest()) hex.append(String.format("%02x", b));
        // Both checks must pass: 999 bytes received for a listed size of 1000, or any hash
        // mismatch, deletes the .part file and fails this file.
        if (got != size || !hex.toString().equals(sha)) {
            part.delete();
            throw new IOException("damaged download");
        }
        // The rename puts the finished file in place only after it has been verified.
        if (!part.renameTo(dest)) throw new IOException("rename " + dest);
    }

    /** Offers a newer apk; its url is used only if it is https on our own hosts, else the site's download page. */
    private void askForNewApk(JSONObject listing) {
        // Reads packages.android.url from the listing; a missing key at any level falls back to
        // the site's download page.
        JSONObject pk = listing.optJSONObject("packages");
        JSONObject ap = pk != null ? pk.optJSONObject("android") : null;
        String u = ap != null ? ap.optString("url", null) : null;
        Uri apk = u != null ? Uri.parse(u) : null;
        String dlHost = Uri.parse(dl).getHost();
        // The listed url is used only with the https scheme on siteHost or the host of dl; any
        // other scheme or host opens the download page instead.
        String url = apk != null && "https".equals(apk.getScheme())
            && (siteHost.equals(apk.getHost()) || (dlHost != null && dlHost.equals(apk.getHost())))
            ? u : site + "download";
        new AlertDialog.Builder(this)
            .setTitle(name)
            .setMessage(text(
                "A new version of the app is ready. Download it and install it over this one.",
                "აპის ახალი ვერსია მზადაა. ჩამოტვირთე და დააინსტალირე ამის თავზე.",
                "Готова новая версия приложения. Скачайте и установите её поверх этой."))
            .setPositiveButton(text("Download", "ჩამოტვირთვა", "Скачать"), (d, w) ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))))
            .setNegativeButton(text("Later", "მოგვიანებით", "Позже"), null)
            .show();
    }

    /**
     * Creates the WebView behind the splash and restricts it to web content from the site. Game
     * files are served locally through shouldInterceptRequest. Links to other sites open in the
     * browser.
     */
    private void startWeb() {
        web = new WebView(this);
        web.setBackgroundColor(Color.BLACK);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setSupportMultipleWindows(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setGeolocationEnabled(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSafeBrowsingEnabled(true);
        // Adds an app marker to the default user agent, so pages can tell this app apart from a
        // browser.
        s.setUserAgentString(s.getUserAgentString() + " AlneNiaApp/1");
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                String path = u.getPath();
                // Only https GETs to siteHost under /play/ are answered locally; returning null
                // lets the WebView load the request from the network as usual.
                if (!"GET".equals(req.getMethod()) || !"https".equals(u.getScheme())
                    || !siteHost.equals(u.getHost()) || path == null || !path.startsWith("/play/"))
                    return null;
                // Drops the six characters of "/play/". A request for "/play/" becomes
                // "index.html", and "/play/maps/" becomes "maps/index.html".
                String rel = path.substring(6);
                if (rel.isEmpty() || rel.endsWith("/")) rel += "index.html";
                // Paths with ".." and the __app/ files used by the native screen are never served
                // from local files.
                if (rel.contains("..") || rel.startsWith("__app/")) return null;
                try {
                    InputStream in = openLocal(rel);
                    if (in == null) return null;
                    int dot = rel.lastIndexOf('.');
                    String type = dot < 0 ? null : TYPES.get(rel.substring(dot + 1).toLowerCase(Locale.ROOT));
                    Map<String, String> hd = new HashMap<>();
                    hd.put("Cache-Control", "no-store");
                    String[] meta = files.get(rel);
                    // Content-Length comes from the listed size, which download checked against
                    // the stored bytes.
                    if (meta != null) hd.put("Content-Length", meta[0]);
                    // Only text types and JSON get a charset, utf-8; binary types like images,
                    // audio and wasm are sent without one.
                    String enc = (type != null && (type.startsWith("text/")
                        || type.equals("application/json"))) ? "utf-8" : null;
                    return new WebResourceResponse(type != null ? type : "application/octet-stream",
                        enc, HttpURLConnection.HTTP_OK, "OK", hd, in);
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                String scheme = u.getScheme();
                // Returning false keeps pages of the game site inside the WebView.
                if ("https".equals(scheme) && siteHost.equals(u.getHost())) return false;
                if ("https".equals(scheme) || "http".equals(scheme))
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, u).addCategory(Intent.CATEGORY_BROWSABLE));
                    } catch (Exception ignored) { }
                return true; // the native screen never navigates outside the game
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest req) {
                // Only microphone, and only for our own site.
                Uri origin = req.getOrigin();
                // mic turns false if any requested resource is something other than audio capture,
                // so camera or mixed requests are denied.
                boolean mic = true;
                for (String r : req.getResources())
                    if (!PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) mic = false;
                if (!"https".equals(origin.getScheme()) || !siteHost.equals(origin.getHost()) || !mic) {
                    req.deny();
                    return;
                }
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    req.grant(req.getResources());
                } else {
                    // Keeps the request alive while Android shows its own permission dialog;
                    // onRequestPermissionsResult finishes it.
                    pendingPermission = req;
                    requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, APP_CODE);
                }
            }
        });
        // Index 0 puts the WebView under the splash, which keeps covering the page while it starts
        // loading.
        root.addView(web, 0, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        web.loadUrl(site + "play/");
        // Removes the splash 1.5 s after loading starts, revealing the WebView underneath.
        root.postDelayed(() -> root.removeView(splash), 1500);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // Only the pending WebView request is answered; the request code is not checked.
        PermissionRequest req = pendingPermission;
        if (req == null) return;
        if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED)
            req.grant(req.getResources());
        else req.deny();
        // Clearing the field means a later result with nothing pending returns early at the null
        // check above.
        pendingPermission = null;
    }

    @Override
    public void onBackPressed() {
        // Back moves through the WebView's history first and closes the activity only when there
        // is nothing to go back to.
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
        hideBars();
    }

    @Override
    protected void onPause() {
        if (web != null) web.onPause();
        CookieManager.getInstance().flush(); // keeps the session's cookies on disk
        super.onPause();
    }
}

package com.alnenia.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.DownloadServer;

/** The jobs that talk to the download server: the stand-in runs where config.json's dl points. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    static final String FAILED = "The update could not finish; it continues next time.";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private DownloadServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    private void publish(Path folder, PrivateKey key, int minCode, String apkUrl) throws Exception {
        if (server != null) server.stop();
        server = new DownloadServer(folder, key, minCode, apkUrl);
    }

    private Path release(String... pathsAndTexts) throws Exception {
        Path dir = tmp.newFolder().toPath();
        for (int i = 0; i < pathsAndTexts.length; i += 2) write(dir.resolve(pathsAndTexts[i]), pathsAndTexts[i + 1]);
        return dir;
    }

    private static void write(Path p, String text) throws Exception {
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }

    private static PrivateKey key() throws Exception {
        return DownloadServer.readKey(Paths.get("stubs/update-key.pem"));
    }

    private static File files(String rel) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), rel);
    }

    private static JSONObject state() throws Exception {
        return new JSONObject(Files.readString(files("state.json").toPath()));
    }

    private static String page(MainActivity a) throws Exception {
        WebView web = Phone.web(a);
        return new String(shadowOf(web).getWebViewClient().shouldInterceptRequest(web,
            Phone.request("GET", shadowOf(web).getLastLoadedUrl())).getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static MainActivity start() throws Exception {
        return Phone.start().get();
    }

    @Test
    public void updateFetchesChangedFilesAndDropsRemovedOnes() throws Exception {
        Path rel = release("index.html", "<p>new</p>", "js/a.js", "a();");
        publish(rel, key(), 0, null);
        MainActivity a = start();
        assertEquals("Updating the game: 2 changed files", Phone.splash.get(1).getText().toString());
        assertTrue(Phone.splash.get(2).getText().toString().matches("\\d+\\.\\d / \\d+\\.\\d MB"));
        assertEquals("<p>new</p>", Files.readString(files("game/index.html").toPath()));
        assertEquals("a();", Files.readString(files("game/js/a.js").toPath()));
        assertEquals(server.version, state().getString("version"));
        assertEquals("<p>new</p>", page(a));
        assertEquals(2, server.served.size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        start();
        assertEquals("same version: nothing fetched", 2, server.served.size());

        Files.delete(rel.resolve("js/a.js"));
        write(rel.resolve("js/b.js"), "b();");
        publish(rel, key(), 0, null);
        start();
        assertEquals(List.of(DownloadServer.sha256("b();".getBytes())), server.served);
        assertFalse(files("game/js/a.js").exists());
        assertFalse(state().getJSONObject("files").has("js/a.js"));
        assertTrue(state().getJSONObject("files").has("js/b.js"));
    }

    @Test
    public void manifestSignedByAnotherKeyTakesNothingAndTheGameStillOpens() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        publish(release("index.html", "<p>forged</p>"), g.generateKeyPair().getPrivate(), 0, null);
        MainActivity a = start();
        assertEquals(FAILED, Phone.splash.get(1).getText().toString());
        assertTrue(server.served.isEmpty());
        assertFalse(files("game/index.html").exists());
        assertArrayEquals(a.getAssets().open("game/index.html").readAllBytes(), page(a).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void damagedDownloadKeepsWhatArrivedAndTheNextStartFetchesTheRest() throws Exception {
        Path rel = release("index.html", "<p>new</p>", "js/a.js", "a();");
        publish(rel, key(), 0, null);
        write(rel.resolve("js/a.js"), "evil();");
        MainActivity a = start();
        assertEquals(FAILED, Phone.splash.get(1).getText().toString());
        assertEquals("<p>new</p>", page(a));
        assertFalse(files("game/js/a.js").exists());
        assertFalse(server.version.equals(state().getString("version")));

        write(rel.resolve("js/a.js"), "a();");
        server.served.clear();
        start();
        assertEquals(List.of(DownloadServer.sha256("a();".getBytes())), server.served);
        assertEquals(server.version, state().getString("version"));
    }

    @Test
    public void damagedStateFallsBackToTheBundledList() throws Exception {
        Files.writeString(files("state.json").toPath(), "{\"files\": ");
        MainActivity a = start();
        assertArrayEquals(a.getAssets().open("game/index.html").readAllBytes(), page(a).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void newAppIsOfferedWithItsOwnUrlOnlyOnOurHosts() throws Exception {
        String[][] offers = {{"https://localhost/app.apk", "https://localhost/app.apk"},
            {"http://localhost/app.apk", "https://localhost/download"},
            {"https://example.org/app.apk", "https://localhost/download"}};
        for (String[] o : offers) {
            publish(Paths.get("src/main/assets/game"), key(), 2, o[0]);
            MainActivity a = start();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(d.isShowing());
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(o[0], o[1], i.getDataString());
        }
        MainActivity a = start();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}

package com.alnenia.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The jobs that need no download server: nothing listens on config.json's dl here. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final int BARS = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    @Test
    public void startShowsSplashKeepsScreenOnAndHidesBars() throws Exception {
        MainActivity a = Phone.start().get();
        assertEquals("AlneNia", Phone.splash.get(0).getText().toString());
        assertEquals("Starting…", Phone.splash.get(1).getText().toString());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        View decor = a.getWindow().getDecorView();
        assertEquals(BARS, decor.getSystemUiVisibility() & BARS);
        decor.setSystemUiVisibility(0);
        a.onWindowFocusChanged(true);
        assertEquals(BARS, decor.getSystemUiVisibility() & BARS);
    }

    @Test
    public void splashSpeaksThePhonesLanguage() throws Exception {
        Locale was = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("ka"));
            assertEquals("იწყება…", status());
            Locale.setDefault(new Locale("ru"));
            assertEquals("Запуск…", status());
        } finally {
            Locale.setDefault(was);
        }
    }

    private static String status() throws InterruptedException {
        Phone.start();
        return Phone.splash.get(1).getText().toString();
    }

    @Test
    public void playIsServedFromThePhone() throws Exception {
        MainActivity a = Phone.start().get();
        WebView web = Phone.web(a);
        assertEquals("https://localhost/play/", shadowOf(web).getLastLoadedUrl());
        assertTrue("the splash is gone", Phone.texts(a).isEmpty());
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceResponse r = client.shouldInterceptRequest(web, Phone.request("GET", "https://localhost/play/"));
        byte[] body = r.getData().readAllBytes();
        assertArrayEquals(a.getAssets().open("game/index.html").readAllBytes(), body);
        assertEquals("text/html", r.getMimeType());
        assertEquals("utf-8", r.getEncoding());
        assertEquals(String.valueOf(body.length), r.getResponseHeaders().get("Content-Length"));
        String[][] network = {{"GET", "https://localhost/play/__app/files.json"},
            {"GET", "https://localhost/play/x/../index.html"}, {"GET", "https://example.org/play/"},
            {"GET", "http://localhost/play/"}, {"POST", "https://localhost/play/"},
            {"GET", "https://localhost/play/unlisted.js"}, {"GET", "https://localhost/index.html"}};
        for (String[] q : network)
            assertNull(q[0] + " " + q[1], client.shouldInterceptRequest(web, Phone.request(q[0], q[1])));
    }

    @Test
    public void siteLinksStayOtherLinksOpenTheBrowserOtherSchemesAreDropped() throws Exception {
        MainActivity a = Phone.start().get();
        WebView web = Phone.web(a);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, Phone.request("GET", "https://localhost/news")));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, Phone.request("GET", "https://example.org/")));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.org/", i.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, Phone.request("GET", "intent://localhost/x")));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    static class Ask extends PermissionRequest {
        final String origin, resource;
        String answer;
        Ask(String origin, String resource) { this.origin = origin; this.resource = resource; }
        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return new String[] {resource}; }
        public void grant(String[] r) { answer = "grant"; }
        public void deny() { answer = "deny"; }
    }

    @Test
    public void microphoneIsGrantedToTheSiteAfterThePrompt() throws Exception {
        MainActivity a = Phone.start().get();
        WebChromeClient chrome = shadowOf(Phone.web(a)).getWebChromeClient();
        String[] mic = {Manifest.permission.RECORD_AUDIO};
        for (int answer : new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            Ask ask = new Ask("https://localhost", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
            chrome.onPermissionRequest(ask);
            assertNull(ask.answer);
            assertArrayEquals(mic, shadowOf(a).getLastRequestedPermission().requestedPermissions);
            // the prompt's answer, handed back as Android hands it
            shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", MainActivity.APP_CODE,
                Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, mic)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {answer}));
            assertEquals(answer == PackageManager.PERMISSION_GRANTED ? "grant" : "deny", ask.answer);
        }
        shadowOf(a.getApplication()).grantPermissions(mic);
        Ask ask = new Ask("https://localhost", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(ask);
        assertEquals("grant", ask.answer);
        for (Ask other : new Ask[] {new Ask("https://example.org", PermissionRequest.RESOURCE_AUDIO_CAPTURE),
                new Ask("http://localhost", PermissionRequest.RESOURCE_AUDIO_CAPTURE),
                new Ask("https://localhost", PermissionRequest.RESOURCE_VIDEO_CAPTURE)}) {
            chrome.onPermissionRequest(other);
            assertEquals(other.origin + " " + other.resource, "deny", other.answer);
        }
    }

    @Test
    public void backGoesBackInTheGameElseLeaves() throws Exception {
        MainActivity a = Phone.start().get();
        WebView web = Phone.web(a);
        shadowOf(web).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(web).setCanGoBack(false);
        a.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(a.isFinishing());
    }

    @Test
    public void pauseAndResumeReachTheGameAndHideTheBars() throws Exception {
        ActivityController<MainActivity> c = Phone.start();
        WebView web = Phone.web(c.get());
        c.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        View decor = c.get().getWindow().getDecorView();
        decor.setSystemUiVisibility(0);
        c.resume();
        assertTrue(shadowOf(web).wasOnResumeCalled());
        assertEquals(BARS, decor.getSystemUiVisibility() & BARS);
    }

    @Test
    public void safeRelTakesOnlyPlainRelativeNames() {
        for (String ok : new String[] {"index.html", "img/a.png", "a..b/c"})
            assertTrue(ok, MainActivity.safeRel(ok));
        for (String bad : new String[] {null, "", "/a", "a\\b", "c:x", "a\0b", "a/", "a//b", "img/../x", "./a",
                "x".repeat(401)})
            assertFalse(bad, MainActivity.safeRel(bad));
        assertTrue(MainActivity.safeRel("x".repeat(400)));
    }
}

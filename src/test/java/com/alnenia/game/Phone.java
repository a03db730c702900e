package com.alnenia.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: runs MainActivity as the phone would, against the download server in config.json
 * (README), and prints what it shows. Robolectric's WebView loads nothing, so this plays the
 * engine's part: it asks the activity's WebViewClient for the url that the WebView was told to load.
 * Also the host's steps that the tests share.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        List<TextView> texts = texts(c.get());
        System.out.println("name:   " + texts.get(0).getText());
        print("status: ", texts.get(1));
        print("detail: ", texts.get(2));
        c.start().resume().visible();
        awaitGame();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null) System.out.println("dialog: " + shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage());
        WebView web = web(c.get());
        String url = shadowOf(web).getLastLoadedUrl();
        System.out.println("loads:  " + url);
        WebResourceResponse r = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request("GET", url));
        System.out.println(r == null ? "served: nothing, it goes to the network"
            : "served: " + r.getMimeType() + "; " + r.getEncoding() + "\n"
                + new String(r.getData().readAllBytes(), StandardCharsets.UTF_8));
        System.out.println("splash: " + (texts.get(0).isAttachedToWindow() ? "shown" : "gone"));
    }

    private static void print(String label, TextView v) {
        if (v.length() > 0) System.out.println(label + v.getText());
        v.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int n) { }
            public void onTextChanged(CharSequence s, int a, int b, int n) { }
            public void afterTextChanged(Editable s) { System.out.println(label + s); }
        });
    }

    /** The name, status and detail lines of the last start's splash, kept after it is gone. */
    static List<TextView> splash;

    /** Starts MainActivity as the launcher does and waits until the game is up. */
    static ActivityController<MainActivity> start() throws InterruptedException {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        splash = texts(c.get());
        awaitGame();
        return c;
    }

    /** Waits for the update thread, runs what it handed to the UI thread, then the splash's 1.5 s. */
    static void awaitGame() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("alnenia-update")) t.join();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    /** The splash's name, status and detail lines, in that order. */
    static List<TextView> texts(View v) {
        List<TextView> out = new ArrayList<>();
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    static List<TextView> texts(MainActivity a) {
        return texts(a.findViewById(android.R.id.content));
    }

    static WebView web(MainActivity a) {
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) root.getChildAt(0);
    }

    static WebResourceRequest request(String method, String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}

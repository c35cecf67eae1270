package com.lorvinor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app with Robolectric as its Android host: `mvn -q test -Dtest=Start` launches the
 * manifest's launcher activity and prints what its WebView loaded and which bridges it holds. The
 * host's part is the installed WebView's version (a device has one) and ShadowServiceWorkerController.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.0";
        // This is set before setup() so that a WebView version is in place when the activity
        // starts, as on a device.
        ShadowWebView.setCurrentWebViewPackage(webView);
        Application app = RuntimeEnvironment.getApplication();
        // The launcher is read from the manifest, so this starts whatever activity the manifest
        // marks; with no launcher this is null and the next line throws.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible. The cast is unchecked: if
        // the launcher is not MainActivity, it fails only where the activity is used as one.
        return (ActivityController<MainActivity>) Robolectric.buildActivity(activity, launcher).setup();
    }

    @Test
    public void start() throws Exception {
        ShadowWebView webView = shadowOf(launch().get().getBridge().getWebView());
        System.out.println("Loaded " + webView.getLastLoadedUrl());
        for (String name : new String[] {"LorviNorAndroid", "FlightTaskFiles"}) {
            System.out.println("Bridge " + name + ": " + (webView.getJavascriptInterface(name) != null ? "registered" : "missing"));
        }
    }
}

/*
 * Helpers shared by the tests. start registers a binder under the driver service's action and
 * package so the activity's bindService receives it, then builds the main activity created,
 * started and resumed. webView and client reach the activity's WebView and the WebViewClient
 * installed on it, and request builds a minimal WebResourceRequest.
 */
package ru.ixtebex.business.ixtebex5.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// Plays Android's part (the bound driver service) and the WebView engine's part for the tests
public class Host {
    public static ActivityController<MainActivity> start(IBinder register) {
        Intent intent = new Intent();
        intent.setAction("ru.atol.drivers10.service.SERVICE");
        intent.setPackage("ru.atol.drivers10.service");
        // Robolectric answers a bindService with a matching intent by connecting to this component
        // and handing over the given binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("ru.atol.drivers10.service", "ru.atol.drivers10.service.Service"), register);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.mainView);
    }

    public static WebViewClient client(MainActivity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    public static WebResourceRequest request(String method, String url) {
        return new WebResourceRequest() {
            // The URL string is parsed again on each call.
            public Uri getUrl() { return Uri.parse(url); }
            // Always a subresource request, never a main-frame load, redirect or gesture.
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() {
                // Every request claims the portal origin, which the CORS answers in
                // LocalRegisterApiTest are checked against.
                return Collections.singletonMap("Origin", "https://retail-portal.example");
            }
        };
    }
}

/*
 * Bodies wait in a concurrent map keyed by id between the bridge call from the page and the
 * engine's request callback, and each is removed on first use. shouldInterceptRequest reads the id
 * from the URL and hands the request with its body to shouldInterceptRequest2, which subclasses
 * override. Returning null, as the base does, lets the engine load the resource itself.
 */
package ru.ixtebex.business.ixtebex5.mobile.inject;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

// WebViewClient, которому доходят тела XMLHttpRequest-запросов страницы: встроенный в страницу
// скрипт отдает тело в ajaxInterface под номером, который добавляет к адресу запроса
public class WriteHandlingWebViewClient extends WebViewClient {
    static final String AJAX_ID = "ajaxRequestId";
    /**
     * The ajaxInterfaceReady flag keeps the script from wrapping XMLHttpRequest twice. Ids join
     * the time and a counter, so requests opened in the same millisecond still differ. The body is
     * reported to Java before the real send is called. A request without a body reports nothing
     * and so has no map entry.
     */
    private static final String INJECT_SCRIPT = "(function() { if (window.ajaxInterfaceReady) return;"
            + " window.ajaxInterfaceReady = true; var n = 0;"
            + " var open = XMLHttpRequest.prototype.open, send = XMLHttpRequest.prototype.send;"
            + " XMLHttpRequest.prototype.open = function(method, url) {"
            + " this.ajaxId = Date.now() + '-' + (n++);"
            + " arguments[1] = url + (url.indexOf('?') < 0 ? '?' : '&') + '" + AJAX_ID + "=' + this.ajaxId;"
            + " return open.apply(this, arguments); };"
            + " XMLHttpRequest.prototype.send = function(body) {"
            + " if (body != null) ajaxInterface.customAjax(this.ajaxId, String(body));"
            + " return send.apply(this, arguments); }; })();";

    /**
     * Written from the JavaScript bridge and read from the engine's request callback, which run on
     * different threads.
     */
    private final Map<String, String> ajaxData = new ConcurrentHashMap<String, String>();

    public WriteHandlingWebViewClient(WebView webView) {
        // Registers this object under the name the injected script calls; only methods marked
        // @JavascriptInterface, here customAjax, are visible to the page.
        webView.addJavascriptInterface(this, "ajaxInterface");
    }

    @JavascriptInterface
    public void customAjax(String id, String body) {
        // A repeated id overwrites the earlier body.
        ajaxData.put(id, body);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Run at both start and finish; once a run has taken effect, the flag makes the other
        // return at once.
        view.evaluateJavascript(INJECT_SCRIPT, null);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        view.evaluateJavascript(INJECT_SCRIPT, null);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // getQueryParameter throws on opaque URIs such as data: ones, so those get no id.
        String id = request.getUrl().isHierarchical() ? request.getUrl().getQueryParameter(AJAX_ID) : null;
        // предварительный запрос OPTIONS приходит по тому же адресу раньше самого запроса
        String body = id == null || "OPTIONS".equals(request.getMethod()) ? null : ajaxData.remove(id);
        try {
            // A JSONException from the subclass is logged, and null leaves the request to the
            // engine.
            return shouldInterceptRequest2(view, new WriteHandlingWebResourceRequest(request, body));
        } catch (JSONException e) {
            Log.w("WriteHandling", "shouldInterceptRequest2: " + e.getMessage());
            return null;
        }
    }

    public WebResourceResponse shouldInterceptRequest2(WebView view, WriteHandlingWebResourceRequest request) throws JSONException {
        return null;
    }
}

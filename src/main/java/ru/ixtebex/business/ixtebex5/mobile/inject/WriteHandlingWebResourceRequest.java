/*
 * Wraps a WebView request, passing its URL, method and headers through unchanged and adding the
 * body text captured from the page. A null body means none was captured, which is what hasAjaxData
 * reports.
 */
package ru.ixtebex.business.ixtebex5.mobile.inject;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Map;

// Запрос страницы вместе с телом, которое WebView сам в shouldInterceptRequest не передает
public class WriteHandlingWebResourceRequest {
    private final WebResourceRequest request;
    /**
     * Null when the request carried no body, or when the body for its id was already taken by an
     * earlier request.
     */
    private final String ajaxData;

    public WriteHandlingWebResourceRequest(WebResourceRequest request, String ajaxData) {
        this.request = request;
        this.ajaxData = ajaxData;
    }

    public Uri getUrl() {
        return request.getUrl();
    }

    public String getMethod() {
        return request.getMethod();
    }

    public Map<String, String> getRequestHeaders() {
        return request.getRequestHeaders();
    }

    public boolean hasAjaxData() {
        return ajaxData != null;
    }

    public String getAjaxData() {
        return ajaxData;
    }
}

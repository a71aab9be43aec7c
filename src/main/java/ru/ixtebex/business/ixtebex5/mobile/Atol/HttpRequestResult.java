/*
 * Builds WebResourceResponse objects so that intercepted WebView requests can be answered locally.
 * The JSON responses carry CORS headers that echo the request's Origin, and CreateJavaScript
 * serves a script body with static-file style headers. The request-based overloads lead into one
 * builder: the empty-body versions pass a zero-length stream, and the string version logs the
 * request and result before sending the body.
 */
package ru.ixtebex.business.ixtebex5.mobile.Atol;

import android.icu.text.SimpleDateFormat;
import android.icu.util.TimeZone;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ru.ixtebex.business.ixtebex5.mobile.inject.WriteHandlingWebResourceRequest;

public class HttpRequestResult {
    /**
     * The Date value uses pattern E, dd MMM yyyy HH:mm:ss in GMT with the US locale, so day and
     * month names stay English on any device. Allow-Origin repeats the given origin, since
     * credentialed CORS does not accept a wildcard.
     */
    static Map<String,String> SetupHMRequest(String origin){
        SimpleDateFormat formatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss 'GMT'",Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dateString = formatter.format(new Date());
        Map<String,String> hm= new HashMap<String, String>();
        hm.put("Access-Control-Allow-Credentials","true");
        hm.put("Access-Control-Allow-Origin",origin);
        hm.put("Date",dateString);
        hm.put("Access-Control-Allow-Headers","accept, authorization, Content-Type");
        hm.put("Access-Control-Allow-Methods","GET, POST, DELETE, PUT, OPTIONS");
        return  hm;
    }

    public static WebResourceResponse CreateWebResourceResponse(WriteHandlingWebResourceRequest request,int statusCode,String reasonPhrase, InputStream is)
    {
        Map<String,String> hm= SetupHMRequest(request.getRequestHeaders().get("Origin"));
        return new WebResourceResponse("application/json","UTF-8",statusCode,reasonPhrase,hm,is);
    }
    public static WebResourceResponse CreateWebResourceResponse(WriteHandlingWebResourceRequest request,int statusCode,String reasonPhrase)
    {
        InputStream is = new ByteArrayInputStream(new byte[0]);
        return CreateWebResourceResponse(request,statusCode,reasonPhrase,is);
    }
    /**
     * Same headers and empty body as the request-based overload, for callers that hold only the
     * origin string.
     */
    public static WebResourceResponse CreateWebResourceResponse(String Origin,int statusCode,String reasonPhrase)
    {
        InputStream is = new ByteArrayInputStream(new byte[0]);
        Map<String,String> hm= SetupHMRequest(Origin);
        return new WebResourceResponse("application/json","UTF-8",statusCode,reasonPhrase,hm,is);
    }
    public static WebResourceResponse CreateJavaScript(String data){
        SimpleDateFormat formatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss 'GMT'",Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dateString = formatter.format(new Date());
        Map<String,String> hm= new HashMap<String, String>();
        hm.put("Accept-Ranges","bytes");
        hm.put("Connection","keep-alive");
        // Content-Length counts encoded bytes, not characters, and matches the stream built below
        // with the same encoding.
        hm.put("Content-Length",String.valueOf(data.getBytes().length));
        hm.put("Content-Type","application/javascript");
        hm.put("Date",dateString);
        // The ETag suffix is the character length in hex; a 300-character script gives 12c.
        hm.put("ETag","\"62ee16dd-"+Integer.toString(data.length(),16)+"\"");
        hm.put("Last-Modified",dateString);
        hm.put("Server","nginx/1.16.1");
        InputStream is = new ByteArrayInputStream(data.getBytes());
        return new WebResourceResponse("application/javascript","UTF-8",200,"OK",hm,is);
    }
    /**
     * Logs the URL, posted data and outcome, then sends nstrResult as the response body.
     */
    public static WebResourceResponse CreateWebResourceResponse(WriteHandlingWebResourceRequest request,int statusCode,String reasonPhrase, String nstrResult)  {
        Log.w("HttpRequestResult","  request:      "+request.getUrl().toString());
        Log.w("HttpRequestResult","  request post: "+request.getAjaxData());

        Log.w("HttpRequestResult","  statusCode:   "+statusCode+" reasonPhrase:"+reasonPhrase +" result:  "+nstrResult);
        InputStream is = new ByteArrayInputStream(nstrResult.getBytes());

        return CreateWebResourceResponse(request,statusCode,reasonPhrase,is);
    }

}

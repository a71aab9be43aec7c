/*
 * Sends one HTTP request and leaves the status code and body text in public fields for the caller
 * to read after DoRequest returns. It returns true whenever a response arrived, error statuses
 * included. It returns false only on an IOException, which resets the code to zero but keeps the
 * previous body text.
 */
package ru.ixtebex.business.ixtebex5.mobile;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// Запрос к сервису портала: POST, если передано тело, иначе GET
public class EgHttpRequest {
    /**
     * Zero until a request completes, and set back to zero after a failed one.
     */
    public int iResponce = 0;
    public String strResponce = "";

    public boolean DoRequest(String strUrl, String strPost) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(strUrl).openConnection();
            // strPost must not be null, since isEmpty is called on it directly; an empty string
            // leaves the connection as a GET.
            if (!strPost.isEmpty()) {
                connection.setDoOutput(true);
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(strPost.getBytes(StandardCharsets.UTF_8));
                }
            }
            iResponce = connection.getResponseCode();
            // тело ответа с ошибкой тоже читается: в нем ErrorText
            InputStream is = iResponce < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // getErrorStream can return null when the server sent no body, and then the body text
            // stays empty.
            if (is != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = is.read(buffer)) > 0; ) body.write(buffer, 0, n);
                is.close();
            }
            // Bytes are decoded as UTF-8 whatever charset the server declares.
            strResponce = body.toString("UTF-8");
            connection.disconnect();
            return true;
        } catch (IOException e) {
            Log.w("EgHttpRequest", strUrl + ": " + e);
            iResponce = 0;
            return false;
        }
    }
}

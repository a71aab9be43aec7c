// Stand-in: the retail portal's login API (a sign-in service), served over HTTPS on this machine,
// where stubs/hosts points the portal's host name, with the key in stubs/portal.p12. It knows the
// one account that it is started with.
package example.retailportal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginApiStandIn {
    private static final char[] KEY_PASSWORD = "stand-in".toCharArray();
    private final HttpsServer server;
    private final String login;
    private final String password;
    private volatile boolean shopBound = false;

    public LoginApiStandIn(String login, String password) throws Exception {
        this.login = login;
        this.password = password;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/portal.p12")) {
            keyStore.load(in, KEY_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/projectbeta/evotor/api1/login/index.php", this::login);
        server.createContext("/projectbeta/evotor/api1/shopbind/index.php", this::shopbind);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        if (shopBound) reply(exchange, 200, "token_login", tokenUrl());
        else reply(exchange, 401, "ErrorText", "Магазин не привязан");
    }

    private void shopbind(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            JSONObject request = new JSONObject(body);
            if (login.equals(request.getString("login")) && password.equals(request.getString("password"))) {
                shopBound = true;
                reply(exchange, 200, "token_login", tokenUrl());
            } else {
                reply(exchange, 403, "ErrorText", "Неверный логин или пароль");
            }
        } catch (JSONException e) {
            reply(exchange, 400, "ErrorText", "Неверный запрос");
        }
    }

    private static String tokenUrl() {
        return "https://retail-portal.example/project12work/rmk/index.php?token_login=" + UUID.randomUUID();
    }

    private static void reply(HttpExchange exchange, int status, String name, String value) throws IOException {
        byte[] body;
        try {
            body = new JSONObject().put(name, value).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

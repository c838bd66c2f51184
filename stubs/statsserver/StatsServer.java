// Stand-in for the ad-attribution stats service behind core.jalvato.io and core.dev.jalvato.io,
// which cannot be reached here: http on port 80 (the develop endpoint), https on port 443 with the
// self-signed certificate in stubs/stats-server.p12. stubs/hosts points both names at this machine.
package statsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Prints each request on one line and answers 200 with JSON. A deferred check (eventCategory 104)
 * or a channel-type referrer notice (120) is answered with the deep link given at start and that
 * link's transaction_id.
 */
public class StatsServer {

    private static final char[] PASSWORD = "jalvato-stub".toCharArray();

    private final String deepLink;
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private HttpServer http;
    private HttpsServer https;

    public StatsServer(String deepLink) {
        this.deepLink = deepLink == null ? "" : deepLink;
    }

    public StatsServer start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/stats-server.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", answer("http"));
        https.createContext("/", answer("https"));
        http.start();
        https.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    /**
     * Each request so far as {"scheme", "method", "path", "body"}, body being the JSON sent.
     */
    public List<JSONObject> received() {
        return received;
    }

    private HttpHandler answer(final String scheme) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    InputStream in = exchange.getRequestBody();
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                    String text = body.toString("UTF-8");
                    System.out.println("[stats-server] " + scheme + " " + exchange.getRequestMethod() + " "
                            + exchange.getRequestURI().getPath() + " " + text);
                    JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                    received.add(new JSONObject().put("scheme", scheme).put("method", exchange.getRequestMethod())
                            .put("path", exchange.getRequestURI().getPath()).put("body", json));

                    JSONObject answer = new JSONObject();
                    int category = json.optInt("eventCategory");
                    if (category == 104 || category == 120) {
                        Matcher id = Pattern.compile("[?&]transaction_id=([^&#]*)").matcher(deepLink);
                        answer.put("rawDeeplink", deepLink).put("transactionId", id.find() ? id.group(1) : "");
                    }
                    byte[] bytes = answer.toString().getBytes("UTF-8");
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                    exchange.sendResponseHeaders(200, bytes.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(bytes);
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    exchange.close();
                }
            }
        };
    }
}

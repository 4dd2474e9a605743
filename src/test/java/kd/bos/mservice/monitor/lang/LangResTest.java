/*
 * Runs a local HTTP server whose handler sets LangContext from the exchange and replies with
 * LangRes text for the requested key, then checks that the monitor_language cookie of each request
 * picks the language. Each reply joins the LangRes.get result and a LangSupplier for healthmanage
 * with a "|".
 */
package kd.bos.mservice.monitor.lang;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class LangResTest {

    private static HttpServer server;

    @BeforeClass
    public static void start() throws Exception {
        // An English default makes a request without a usable cookie resolve to English.
        Locale.setDefault(Locale.ENGLISH);
        // Port 0 lets the system pick a free port, read back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            LangContext.setLangContext(exchange);
            // The key is the request path without its leading slash.
            String key = exchange.getRequestURI().getPath().substring(1);
            // "default {0}" is used, filled with Tom, when no text is found; the LangSupplier is
            // turned into text by the concatenation, and in every case here it gives "plain".
            String text = LangRes.get(key, "default {0}", "Tom") + "|"
                    + new LangSupplier(LangRes.healthmanage, key, "plain");
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Test
    public void cookieChoosesTheBundleOfTheRequestThread() throws Exception {
        // zh_CN gives the Chinese greeting; no cookie or "en" gives English; a missing key or
        // zh_TW gives the fallback.
        assertEquals("\u4f60\u597d Tom|plain", get("greeting", "monitor_language=zh_CN"));
        assertEquals("Hello Tom|plain", get("greeting", null));
        assertEquals("Hello Tom|plain", get("greeting", "other=1; monitor_language=en"));
        assertEquals("default Tom|plain", get("missing", "monitor_language=zh_CN"));
        assertEquals("default Tom|plain", get("greeting", "monitor_language=zh_TW"));
    }

    private static String get(String key, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/" + key).openConnection();
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        try (InputStream in = connection.getInputStream()) {
            // With "\\A" as delimiter, the whole response is read as one token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}

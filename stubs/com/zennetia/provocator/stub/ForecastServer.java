/*
 * Stand-in for the forecast server that WeatherService asks (data/2.5/forecast/daily, mode=xml).
 * It serves HTTPS on this machine's loopback address, with a key that the JDK's keytool makes for
 * 127.0.0.1; a setting of the caller's (HttpRequest's connection factory) points the app's request
 * at it and trusts that key. Its days start today, with values computed from the request's lat,
 * lon and the date. A request without lat or lon gets 400, one without an x-api-key header 401.
 */
package com.zennetia.provocator.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class ForecastServer {

    private static final int[] SYMBOL_NUMBERS = { 800, 801, 802, 803, 500, 211, 600, 741, 300 };
    private static final String[] SYMBOL_VARS = { "01", "02", "03", "04", "10", "11", "13", "50", "09" };

    private static final char[] PASSWORD = "forecast".toCharArray();
    private static SSLContext sslContext;

    private final HttpServer server;

    private ForecastServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the server on a free port of the loopback address. */
    public static ForecastServer start() throws IOException, GeneralSecurityException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/data/2.5/forecast/daily", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
        return new ForecastServer(server);
    }

    /** The TLS context of the server's key, made once; it also trusts that key. */
    public static synchronized SSLContext sslContext() throws IOException, GeneralSecurityException {
        if (sslContext == null) {
            File store = File.createTempFile("forecast", ".p12");
            store.delete();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
                    "-alias", "forecast", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                    "-validity", "2").inheritIO().start();
            try {
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(store);
            try {
                keys.load(in, PASSWORD);
            } finally {
                in.close();
                store.delete();
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, PASSWORD);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        }
        return sslContext;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        int status = 200;
        String body;
        if (!query.containsKey("lat") || !query.containsKey("lon")) {
            status = 400;
            body = "<error>lat and lon are required</error>";
        } else if (exchange.getRequestHeaders().getFirst("x-api-key") == null) {
            status = 401;
            body = "<error>x-api-key is required</error>";
        } else {
            try {
                int count = query.containsKey("cnt") ? Integer.parseInt(query.get("cnt")) : 7;
                body = forecast(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")), count);
            } catch (NumberFormatException e) {
                status = 400;
                body = "<error>" + e.getMessage() + "</error>";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The forecast of count days from today, in °C. */
    static String forecast(double lat, double lon, int count) {
        StringBuilder xml = new StringBuilder("<weatherdata><forecast>");
        LocalDate day = LocalDate.now();
        for (int i = 0; i < count; ++i, day = day.plusDays(1)) {
            // warmer towards the equator, with the season of the hemisphere
            double season = Math.cos(2 * Math.PI * (day.getDayOfYear() - 196) / 365.0) * (lat < 0 ? -1 : 1);
            // Values are always °C, whatever units the request asks for; the real service gives
            // kelvin unless units=metric or imperial is sent.
            double temperatureDay = 28 - 0.45 * Math.abs(lat) + 9 * season + (lon % 7) / 2;
            double temperatureNight = temperatureDay - 6 - Math.abs(lat) / 10;
            int symbol = (int) Math.abs(Math.floor(lat * 7 + lon * 3) + day.toEpochDay()) % SYMBOL_NUMBERS.length;
            // var always ends in d, the day form; the real service also sends n forms for night.
            xml.append(String.format(Locale.US,
                    "<time day=\"%s\"><symbol number=\"%d\" var=\"%sd\"/>"
                            + "<temperature day=\"%.2f\" night=\"%.2f\"/></time>",
                    day, SYMBOL_NUMBERS[symbol], SYMBOL_VARS[symbol], temperatureDay, temperatureNight));
        }
        return xml.append("</forecast></weatherdata>").toString();
    }
}

/*
 * Stand-in for the app's backend (NetworkSingleton.API_URL), which can't be reached here: a small
 * server on this machine for the two calls the app makes. Run it by itself with
 *   java stubs/server/BackendStub.java PORT [LATEST_VERSION_CODE [MINIMUM_VERSION_CODE]]
 * and point the app at it with -Dapi.url=http://127.0.0.1:PORT.
 *  - GET /forceupdate/versionCode/{code}/versionName/{name}: the asked code against the latest and
 *    minimum supported codes: forced below the minimum, optional below the latest, neither otherwise.
 *  - POST /sendAnalyticsData: keeps each posted JSON record and prints it.
 */
package in.beltafen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts a loopback HTTP server in the constructor, so each instance is listening once built, and
 * routes the two paths to handlers that share its state. The version codes are volatile so that
 * setVersionCodes can change the answers while the server runs, and the analytics bodies go into a
 * copy-on-write list, which getAnalyticsRecords returns itself rather than a copy.
 */
public class BackendStub {
    private final HttpServer server;
    private final List<String> analyticsRecords = new CopyOnWriteArrayList<>();
    private volatile int latestVersionCode;
    private volatile int minimumVersionCode;

    public BackendStub(int port, int latestVersionCode, int minimumVersionCode) throws IOException {
        setVersionCodes(latestVersionCode, minimumVersionCode);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/forceupdate/", this::forceUpdate);
        server.createContext("/sendAnalyticsData", this::sendAnalyticsData);
        server.start();
    }

    public void setVersionCodes(int latestVersionCode, int minimumVersionCode) {
        this.latestVersionCode = latestVersionCode;
        this.minimumVersionCode = minimumVersionCode;
    }

    public List<String> getAnalyticsRecords() {
        return analyticsRecords;
    }

    private void forceUpdate(HttpExchange exchange) throws IOException {
        // /forceupdate/versionCode/{code}/versionName/{name}
        String[] parts = exchange.getRequestURI().getPath().split("/");
        int askedCode;
        try {
            askedCode = Integer.parseInt(parts[3]);
        } catch (RuntimeException e) {
            answer(exchange, 400, "{\"error\":\"versionCode missing\"}");
            return;
        }
        int latest = latestVersionCode;
        boolean force = askedCode < minimumVersionCode;
        boolean update = askedCode < latest;
        answer(exchange, 200, "{\"isForceUpdate\":" + (force ? 1 : 0)
                + ",\"isLastAppUpdate\":" + (update ? 1 : 0)
                + ",\"latestAppVersionCode\":" + latest
                + ",\"title\":\"" + (force ? "Update required" : "Update available") + "\""
                + ",\"message\":\"Version " + latest + " of the app is out.\""
                + ",\"button\":\"Update now\"}");
    }

    private void sendAnalyticsData(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"error\":\"POST only\"}");
            return;
        }
        String record = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        analyticsRecords.add(record);
        System.out.println("sendAnalyticsData: " + record);
        answer(exchange, 200, "{\"status\":\"ok\"}");
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        int latest = args.length > 1 ? Integer.parseInt(args[1]) : 17;
        int minimum = args.length > 2 ? Integer.parseInt(args[2]) : latest;
        new BackendStub(port, latest, minimum);
        System.out.println("backend stand-in on http://127.0.0.1:" + port
                + " (latest version code " + latest + ", minimum " + minimum + ")");
    }
}

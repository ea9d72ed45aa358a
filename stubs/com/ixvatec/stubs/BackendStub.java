/*
 * Stand-in for the logging and purchase backend that CutListLoggerImpl calls, for the start command
 * and the tests. It listens on a free loopback port and keeps everything in memory: the bodies that
 * arrived, and the purchases and subscriptions recorded and not cancelled.
 */
package com.ixvatec.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class BackendStub {

    // A "key":"value" pair of JSON strings; escapes inside them are kept and undone by unescape.
    private static final Pattern JSON_PAIR =
            Pattern.compile("\"((?:[^\"\\\\]++|\\\\.)*+)\"\\s*:\\s*\"((?:[^\"\\\\]++|\\\\.)*+)\"");
    private static final Pattern JSON_ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");

    private record Arrival(long time, Map<String, String> body) { }

    private record Grant(boolean purchase, String clientId, String deviceId, String sku) { }

    private final HttpServer server;
    private final Map<String, List<Arrival>> arrivals = new HashMap<>();
    private final List<Grant> grants = new ArrayList<>();

    private BackendStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public static BackendStub start() throws IOException {
        BackendStub stub = new BackendStub();
        stub.server.start();
        return stub;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<Map<String, String>> received(String path) {
        return arrivals.getOrDefault(path, List.of()).stream().map(Arrival::body).toList();
    }

    public synchronized boolean awaitReceived(String path, int count, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        try {
            while (arrivals.getOrDefault(path, List.of()).size() < count) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                wait(left);
            }
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String text = null;
            int status = 200;
            try {
                Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
                switch (exchange.getRequestMethod() + " " + path) {
                    case "POST /log", "POST /client", "POST /execution" -> arrived(path, parseForm(body));
                    case "POST /google-play-purchase" -> status = grant(true, arrived(path, parseForm(body)));
                    case "DELETE /google-play-purchase" -> cancel(arrived(path, parseForm(body)));
                    case "POST /subscriptions/google-play" -> {
                        Map<String, String> json = arrived(path, parseJson(body));
                        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
                        status = token.isEmpty() || token.equals("null") ? 401 : grant(false, json);
                    }
                    case "GET /skus" -> text = skus(query.get("clientId"), query.get("deviceId"));
                    case "GET /nbr-executions" -> {
                        long count = countExecutions(query.get("deviceId"), query.get("interval"));
                        text = count > 0 ? Long.toString(count) : null;
                        status = count > 0 ? 200 : 404;
                    }
                    default -> status = 404;
                }
            } catch (IllegalArgumentException e) {
                status = 400;
            }
            if (text == null) {
                exchange.sendResponseHeaders(status, -1);
                return;
            }
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            String type = path.equals("/skus") ? "application/json" : "text/plain";
            exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    private synchronized Map<String, String> arrived(String path, Map<String, String> body) {
        arrivals.computeIfAbsent(path, p -> new ArrayList<>()).add(new Arrival(System.currentTimeMillis(), body));
        notifyAll();
        return body;
    }

    private synchronized int grant(boolean purchase, Map<String, String> body) {
        if (body.get("sku") == null || body.get("sku").isEmpty()) {
            return 400;
        }
        grants.add(new Grant(purchase, body.get("clientId"), body.get("deviceId"), body.get("sku")));
        return 200;
    }

    // Cancels store purchases with the device id and SKU; subscriptions are not touched.
    private synchronized void cancel(Map<String, String> body) {
        grants.removeIf(g -> g.purchase() && same(body.get("deviceId"), g.deviceId())
                && same(body.get("sku"), g.sku()));
    }

    private synchronized String skus(String clientId, String deviceId) {
        return grants.stream()
                .filter(g -> same(clientId, g.clientId()) || same(deviceId, g.deviceId()))
                .map(g -> "\"" + g.sku().replace("\\", "\\\\").replace("\"", "\\\"") + "\"")
                .distinct()
                .collect(Collectors.joining(",", "[", "]"));
    }

    private synchronized long countExecutions(String deviceId, String interval) {
        long window = interval == null ? Long.MAX_VALUE : switch (interval) {
            case "day" -> 86_400_000L;
            case "week" -> 7 * 86_400_000L;
            default -> throw new IllegalArgumentException("Unknown interval: " + interval);
        };
        long now = System.currentTimeMillis();
        return arrivals.getOrDefault("/execution", List.of()).stream()
                .filter(a -> same(deviceId, a.body().get("deviceId")) && now - a.time() <= window)
                .count();
    }

    // A missing or empty value in a request matches nothing.
    private static boolean same(String wanted, String actual) {
        return wanted != null && !wanted.isEmpty() && wanted.equals(actual);
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return Map.copyOf(form);
    }

    private static Map<String, String> parseJson(String text) {
        Map<String, String> json = new HashMap<>();
        Matcher m = JSON_PAIR.matcher(text);
        while (m.find()) {
            json.put(unescape(m.group(1)), unescape(m.group(2)));
        }
        return Map.copyOf(json);
    }

    private static String unescape(String s) {
        return JSON_ESCAPE.matcher(s).replaceAll(m -> {
            String e = m.group(1);
            int simple = "bfnrt".indexOf(e.charAt(0));
            char c = e.length() > 1 ? (char) Integer.parseInt(e.substring(1), 16)
                    : simple >= 0 ? "\b\f\n\r\t".charAt(simple) : e.charAt(0);
            return Matcher.quoteReplacement(String.valueOf(c));
        });
    }
}

/* Stand-in of the game's pay server, purchase server, banner image host and tool-list server,
 * written for this SDK in plain JDK. Start: java stubs/java/com/aldatia/standin/StandInServer.java PORT
 * Every answer is computed from the request: the trades it issued, the SDK's own sign formulas,
 * the purchases and pre-registrations posted to it. */
package com.aldatia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Serves every path from one local HTTP handler: the query string and the body are merged into one
 * map, /banner/ paths get a generated PNG, five fixed paths get JSON and anything else gets 404. A
 * purchase starts at /IAP/MobileCreate, which checks the MD5 sign over GameUID, BillingType,
 * PackageName, ItemID, ts and AppID and then issues a trade id. /IAP/MobileReceipt verifies that
 * trade once and answers -410 to a second receipt for it. Trades, purchases, debug lines and
 * pre-registrations are kept only in memory, so they last until the process stops.
 */
public class StandInServer {
    private final HttpServer server;
    private final AtomicInteger tradeCounter = new AtomicInteger(1000);
    /** trade id -> "issued" or "verified" */
    public final Map<String, String> trades = new ConcurrentHashMap<>();
    public final List<Map<String, String>> ownedPosts = new ArrayList<>();
    public final List<String> debugLog = new ArrayList<>();
    private final Map<String, Set<String>> preRegistrations = new HashMap<>();

    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(Integer.parseInt(args[0]));
        s.start();
        System.out.println("Stand-in server on http://127.0.0.1:" + s.port());
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); }

    public int port() { return server.getAddress().getPort(); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = params(ex);
        System.out.println("stand-in " + ex.getRequestMethod() + " " + path + " " + p);
        if (path.startsWith("/banner/")) {
            send(ex, "image/png", banner(path.substring("/banner/".length())));
            return;
        }
        String answer;
        switch (path) {
            case "/IAP/MobileCreate": answer = create(p); break;
            case "/IAP/MobileReceipt": answer = receipt(p); break;
            case "/api/Google/Purchase": answer = purchase(p); break;
            case "/IAP/DebugLog": answer = debug(p); break;
            case "/ToolList/PreRegistration": answer = preRegistration(p); break;
            default:
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
        }
        send(ex, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    private String create(Map<String, String> p) {
        for (String key : new String[] {"ItemID", "PackageName", "ts", "AppID", "GameUID", "BillingType", "sign"}) {
            if (p.getOrDefault(key, "").isEmpty()) return "{\"Status\":-100,\"Message\":\"" + key + " missing\"}";
        }
        String sign = md5(p.get("GameUID") + p.get("BillingType") + p.get("PackageName") + p.get("ItemID") + p.get("ts") + p.get("AppID"));
        if (!sign.equals(p.get("sign"))) return "{\"Status\":-101,\"Message\":\"sign mismatch\"}";
        String tradeId = "T" + p.get("AppID") + "-" + tradeCounter.incrementAndGet();
        trades.put(tradeId, "issued");
        return "{\"Status\":1,\"TradeID\":\"" + tradeId + "\"}";
    }

    private String receipt(Map<String, String> p) {
        String tradeId = p.getOrDefault("tradeid", "");
        if (!md5(tradeId + p.get("ts") + "buy").equals(p.get("sign"))) return "{\"Status\":-101}";
        String state = trades.get(tradeId);
        if (state == null) return "{\"Status\":-404}";
        if (state.equals("verified")) return "{\"Status\":-410}";
        trades.put(tradeId, "verified");
        return "{\"Status\":1}";
    }

    private synchronized String purchase(Map<String, String> p) {
        for (String key : new String[] {"orderId", "productId", "purchaseToken"}) {
            if (p.getOrDefault(key, "").isEmpty()) return "{\"code\":-1,\"message\":\"" + key + " missing\"}";
        }
        ownedPosts.add(p);
        return "{\"code\":1}";
    }

    private synchronized String debug(Map<String, String> p) {
        debugLog.add(p.get("Function") + " " + p.get("Append") + " " + p.get("Log"));
        return "{\"Status\":1}";
    }

    private synchronized String preRegistration(Map<String, String> p) {
        String appId = p.getOrDefault("AppID", "");
        if (appId.isEmpty()) return "{\"Code\":-100,\"Message\":\"AppID missing\"}";
        Set<String> players = preRegistrations.computeIfAbsent(appId, k -> new HashSet<>());
        boolean added = players.add(p.getOrDefault("UID", ""));
        String data = "{\"AppID\":\"" + appId + "\",\"Title\":\"Pre-registration " + appId + "\",\"Message\":\""
                + (added ? "You are pre-registered" : "You were already pre-registered")
                + ", " + players.size() + " player(s) so far\"}";
        return "{\"Code\":" + (added ? 1 : -103) + ",\"Message\":\"" + (added ? "ok" : "already registered")
                + "\",\"Data\":" + data + "}";
    }

    /** A 640x360 PNG in a colour from the name, with the name written on it. */
    private static byte[] banner(String name) throws IOException {
        BufferedImage img = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.7f));
        g.fillRect(0, 0, 640, 360);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
        g.drawString(name.replace(".png", ""), 40, 200);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> map = new HashMap<>();
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

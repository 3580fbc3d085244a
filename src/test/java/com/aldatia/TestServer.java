package com.aldatia;

import com.aldatia.standin.StandInServer;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/** Starts the stand-in server once per JVM and points the SDK's settings at it. */
public final class TestServer {
    private TestServer() {}

    public static synchronized String url() throws Exception {
        String port = System.getProperty("aldatia.test.port");
        if (port == null) {
            StandInServer server = new StandInServer(0);
            server.start();
            port = String.valueOf(server.port());
            String base = "http://127.0.0.1:" + port;
            System.setProperty("aldatia.purchase.url", base + "/api/Google/Purchase");
            System.setProperty("aldatia.pay.domain", base);
            System.setProperty("aldatia.toollist.url", base);
            System.setProperty("aldatia.test.port", port);
        }
        return "http://127.0.0.1:" + port;
    }

    /** Asks the server for a trade as the purchase activity does and returns its answer. */
    public static JSONObject createTrade(String uid, String pkg, String item, String appId) throws Exception {
        String ts = String.valueOf(System.currentTimeMillis());
        String sign = StandInServer.md5(uid + "GOOGLE" + pkg + item + ts + appId);
        String q = "/IAP/MobileCreate?GameUID=" + uid + "&BillingType=GOOGLE&PackageName=" + pkg + "&ItemID=" + item
                + "&ts=" + ts + "&AppID=" + appId + "&sign=" + sign;
        try (InputStream in = new URL(url() + q).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Runs the main looper until the condition holds, letting background tasks finish. */
    public static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/* Example launcher, not a test: starts the stand-in server of stubs/ and runs the SDK's entries
 * inside Robolectric as a game would, on the input given as -D properties (see README), printing
 * the results, the listener answers and the shown views, and saving one PNG per screen in
 * target/launcher/. */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.adjust.sdk.Adjust;
import com.aldatia.authclient_three.NPPlayGameSDK;
import com.aldatia.niceplaygb.AldaTiaGBillingClient;
import com.aldatia.niceplaygb.AldaTiaGBillingClientHelper;
import com.aldatia.sdk.android.App;
import com.aldatia.standin.StandInServer;
import com.aldatia.toollist_three.main.NPSurveyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * Runs under Robolectric with native graphics, so decor views draw real pixels into each saved
 * PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /**
     * Only log lines with one of these tags are echoed by printLogs; the others are skipped.
     */
    private static final List<String> TAGS = Arrays.asList("Adjust", "AldaTiaAdjustHelp", "NPPlayGameSDK",
            "NicePlayGBilling", "ToolMenusurvey", "NPBitmapUtils");
    private final File out = new File("target/launcher");
    /**
     * Index of the first ShadowLog entry not yet scanned, so each log line prints once across
     * entries and screens.
     */
    private int logged = 0;
    /**
     * ShadowToast keeps returning the last toast; comparing against this one prints each toast
     * only once.
     */
    private Object lastToast;

    @Test
    public void run() throws Exception {
        // -Dport=0, the default, lets the server pick a free port, read back through
        // server.port().
        StandInServer server = new StandInServer(Integer.getInteger("port", 0));
        server.start();
        String base = "http://127.0.0.1:" + server.port();
        System.out.println("stand-in server: " + base);
        // A -D value the user passed wins; otherwise the SDK is pointed at the local server.
        // NPGBServerUtilitiesV3 reads aldatia.pay.domain once, when its class initializes, so this
        // runs before any entry.
        setDefault("aldatia.purchase.url", base + "/api/Google/Purchase");
        setDefault("aldatia.pay.domain", base);
        setDefault("aldatia.toollist.url", base);
        out.mkdirs();
        // Entries run in the order given; -Dentry=buy,restore runs buy then restore, and an
        // unknown name prints a hint and moves on.
        for (String entry : System.getProperty("entry", "app,survey,buy,prices,restore").split(",")) {
            System.out.println("\n=== " + entry);
            switch (entry.trim()) {
                case "app": app(); break;
                case "survey": survey(); break;
                case "buy": buy(); break;
                case "prices": prices(); break;
                case "restore": restore(); break;
                default: System.out.println("unknown entry; use app, survey, buy, prices or restore");
            }
            // Flushes the entry's log lines under its own heading before the next entry starts.
            printLogs();
        }
        server.stop();
    }

    private static void setDefault(String key, String value) {
        if (System.getProperty(key) == null) System.setProperty(key, value);
    }

    /** J4: Robolectric has started the manifest's application as a device would. */
    private void app() {
        // The SDK's name and id print as null unless start-up already called initPlayGameServices.
        System.out.println("App.getIntance(): " + App.getIntance());
        System.out.println("attribution config: " + Adjust.getConfig());
        System.out.println("NPPlayGameSDK: app name " + NPPlayGameSDK.getInstance().getAppName()
                + ", app id " + NPPlayGameSDK.getInstance().getAppId());
    }

    /** J5-J8: the survey with the banners of a JSON file, then the asked taps one by one. */
    private void survey() throws Exception {
        // Each ${server} in the banners file becomes the tool list URL, so banner images load from
        // the local server.
        String json = new String(Files.readAllBytes(Paths.get(System.getProperty("banners", "example/banners.json"))),
                StandardCharsets.UTF_8).replace("${server}", System.getProperty("aldatia.toollist.url"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NPSurveyActivity.class).putExtra("data", json);
        // setup() takes the activity through create, start and resume, as a launch would.
        NPSurveyActivity activity = Robolectric.buildActivity(NPSurveyActivity.class, intent).setup().get();
        // Waits until the pager holds at least one ImageView and every one has a drawable; idle
        // gives up after about 5 s.
        idle(() -> !images(activity).isEmpty() && images(activity).stream().allMatch(v -> v.getDrawable() != null));
        screen("survey-0-start", activity);
        // Taps come from -Dtap. "banner,positive" saves survey-1-banner and survey-2-positive;
        // skipped empty items still use up an index.
        String[] taps = System.getProperty("tap", "").split(",");
        for (int i = 0; i < taps.length; i++) {
            String tap = taps[i].trim();
            if (tap.isEmpty()) continue;
            System.out.println("--- tap " + tap);
            tap(activity, tap);
            screen("survey-" + (i + 1) + "-" + tap, activity);
        }
    }

    private void tap(NPSurveyActivity activity, String tap) {
        View decor = activity.getWindow().getDecorView();
        List<ViewPager> pagers = find(decor, ViewPager.class);
        AlertDialog dialog = dialog(activity);
        switch (tap) {
            case "banner":
                for (ImageView page : images(activity)) {
                    // The shown page is the one whose left edge equals the pager's scroll offset;
                    // with 1080-wide pages and scrollX 1080, the second page is clicked.
                    if (page.getLeft() == pagers.get(0).getScrollX()) page.performClick();
                }
                break;
            case "next":
            case "previous":
                // Buttons are searched in the pager's parent, in tree order: the first is taken as
                // next and the second as previous.
                find((View) pagers.get(0).getParent(), Button.class).get(tap.equals("next") ? 0 : 1).performClick();
                break;
            case "positive":
            case "negative":
                if (dialog == null) System.out.println("no dialog shown");
                else dialog.getButton(tap.equals("positive") ? DialogInterface.BUTTON_POSITIVE
                        : DialogInterface.BUTTON_NEGATIVE).performClick();
                break;
            case "close":
                for (Button button : find(decor, Button.class)) {
                    // the pre-registration page's button has a text; the survey's close button
                    // sits beside the fragment's container
                    ViewGroup parent = (ViewGroup) button.getParent();
                    if (button.getText().length() > 0 || parent.getChildAt(0) instanceof FrameLayout) {
                        button.performClick();
                        // Stops at the first matching button; the break at 156 then leaves the
                        // switch.
                        break;
                    }
                }
                break;
            default:
                System.out.println("unknown tap; use banner, next, previous, positive, negative or close");
        }
    }

    /**
     * Looks up the framework fragment under tag "TAG"; returns null unless its dialog exists and
     * is showing.
     */
    private static AlertDialog dialog(Activity activity) {
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("TAG");
        return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing()
                ? null : (AlertDialog) fragment.getDialog();
    }

    private static List<ImageView> images(Activity activity) {
        List<ViewPager> pagers = find(activity.getWindow().getDecorView(), ViewPager.class);
        // With no pager yet this gives an empty list, which keeps survey's idle condition false.
        return pagers.isEmpty() ? new ArrayList<>() : find(pagers.get(0), ImageView.class);
    }

    /** J1: a game activity starts the purchase for a result with the extras of a properties file. */
    private void buy() throws Exception {
        // The store package com.android.vending is installed unless -Dplaystore=false, so either
        // store state can be exercised.
        if (!"false".equals(System.getProperty("playstore"))) {
            PackageInfo store = new PackageInfo();
            store.packageName = "com.android.vending";
            store.applicationInfo = new ApplicationInfo();
            store.applicationInfo.packageName = store.packageName;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        }
        Properties extras = new Properties();
        try (InputStreamReader in = new InputStreamReader(
                new FileInputStream(System.getProperty("purchase", "example/purchase.properties")), StandardCharsets.UTF_8)) {
            extras.load(in);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AldaTiaGBillingClient.class);
        for (String key : extras.stringPropertyNames()) {
            String value = extras.getProperty(key);
            // "true"/"false" become boolean extras, all else strings: debug=true gives
            // putExtra("debug", true), price=30 gives the string "30".
            if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
            else intent.putExtra(key, value);
        }
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric only records the started intent; it is then taken back and used to build the
        // purchase activity by hand.
        game.startActivityForResult(intent, 1);
        Intent started = shadowOf(game).getNextStartedActivity();
        AldaTiaGBillingClient purchase = Robolectric.buildActivity(AldaTiaGBillingClient.class, started).setup().get();
        // Captured right after setup, before any server answer, to show the first screen.
        screen("buy", purchase);
        // Waits up to about 5 s for the purchase activity to finish itself.
        idle(purchase::isFinishing);
        System.out.println("result code: " + shadowOf(purchase).getResultCode());
        Intent result = shadowOf(purchase).getResultIntent();
        if (result != null) printBundle("result", result.getExtras());
    }

    /** J2: prices of the item ids given. */
    private void prices() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // One-element array, so the lambda can set the flag that idle polls.
        final boolean[] answered = {false};
        new AldaTiaGBillingClientHelper(game).querySkuDetails(
                Arrays.asList(System.getProperty("items", "gas,gem_pack").split(",")),
                (status, result, response) -> {
                    System.out.println("onQueryFinished status " + status + ", result " + result + ", response " + response);
                    answered[0] = true;
                });
        idle(() -> answered[0]);
        // Still false means the listener was not called within about 5 s.
        if (!answered[0]) System.out.println("no answer");
    }

    /** J3: restore the purchases the store holds for this player. */
    private void restore() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] answered = {false};
        new AldaTiaGBillingClientHelper(game).setGBillingclientHelperListener((status, message, data) -> {
            System.out.println("onEvent status " + status + ", message " + message);
            printBundle("data", data);
            answered[0] = true;
        }).checkOwnedItem(System.getProperty("appKey", "base64key"), System.getProperty("uid", "player7"));
        idle(() -> answered[0]);
        if (!answered[0]) System.out.println("no event (nothing to restore)");
    }

    /**
     * Nested bundles are flattened to dotted names; {"item": {"id": "gas"}} under "result" prints
     * "result.item.id = gas".
     */
    private static void printBundle(String name, Bundle bundle) {
        if (bundle == null) return;
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof Bundle) printBundle(name + "." + key, (Bundle) value);
            else System.out.println(name + "." + key + " = " + value);
        }
    }

    private void printLogs() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // Continues from where the last call stopped, so earlier lines are not scanned twice.
        for (; logged < logs.size(); logged++) {
            ShadowLog.LogItem item = logs.get(logged);
            if (TAGS.contains(item.tag)) System.out.println("log " + item.tag + ": " + item.msg);
        }
    }

    /** Prints the shown views and saves the activity window, with its dialog on top, as a PNG. */
    private void screen(String name, Activity activity) throws Exception {
        // Lets about 1 s of looper and thread work finish before the views are read.
        settle();
        printLogs();
        View decor = activity.getWindow().getDecorView();
        System.out.println("views of " + name + ":");
        printViews(decor, "  ");
        Dialog dialog = dialog(activity);
        // Falls back to the latest dialog of any kind, such as a progress or message dialog shown
        // outside a fragment.
        if (dialog == null) dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            printViews(dialog.getWindow().getDecorView(), "  ");
        }
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Drains every started intent, so each one is printed once and the next screen shows only
        // new ones.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started activity: " + started);
        }
        if (activity.isFinishing()) System.out.println("activity finishing");
        // At least 1 pixel each way, since Bitmap.createBitmap rejects a zero width or height for
        // a window not yet laid out.
        int width = Math.max(decor.getWidth(), 1);
        int height = Math.max(decor.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The dark grey background shows any area the window leaves unpainted.
        canvas.drawColor(Color.DKGRAY);
        decor.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            // Centres the dialog: a 900x600 dialog on a 1080x1920 window is shifted by (90, 660).
            canvas.translate((width - top.getWidth()) / 2f, (height - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        File file = new File(out, name + ".png");
        try (FileOutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("saved " + file);
    }

    private static void printViews(View view, String indent) {
        // A view that is not VISIBLE is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName())
                .append(' ').append(view.getWidth()).append('x').append(view.getHeight());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof ImageView) line.append(((ImageView) view).getDrawable() != null ? " image" : " no image");
        if (view instanceof WebView) line.append(" url ").append(shadowOf((WebView) view).getLastLoadedUrl());
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printViews(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }

    /**
     * Depth-first with the root first; tap's next/previous indices rely on this order.
     */
    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    private static void settle() throws InterruptedException {
        // Polls until a deadline 1 s ahead, so the looper keeps running for that second.
        long end = System.currentTimeMillis() + 1000;
        idle(() -> System.currentTimeMillis() > end);
    }

    /** Runs the main looper, letting the SDK's threads and the server answer: until done, for up
     * to 5 s, or for 1 s when nothing is awaited. */
    private static void idle(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 25 ms sleep, about 5 s, with the condition checked before each
        // round.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One last idle runs tasks posted during the final sleep, even when done was already true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

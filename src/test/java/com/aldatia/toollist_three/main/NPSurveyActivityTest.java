package com.aldatia.toollist_three.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.aldatia.TestServer;
import com.aldatia.sdk.android.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NPSurveyActivityTest {
    private String server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.url();
    }

    /** The intent a game starts the survey with: one banner per {LinkType, Url} pair. */
    private Intent intent(Object... banners) throws Exception {
        // Each pair i, i+1 becomes one banner; Sort runs 1, 2, 3 for i = 0, 2, 4, while image
        // paths use i itself: b0, b2, b4.
        JSONArray data = new JSONArray();
        for (int i = 0; i < banners.length; i += 2) {
            data.put(new JSONObject().put("Sort", i / 2 + 1).put("PicUrl", server + "/banner/b" + i + ".png")
                    .put("Url", banners[i + 1]).put("LinkType", banners[i]));
        }
        // The banners travel as a JSON string of the form {"Data": [...]} under the extra named
        // data.
        return new Intent(RuntimeEnvironment.getApplication(), NPSurveyActivity.class)
                .putExtra("data", new JSONObject().put("Data", data).toString());
    }

    private NPSurveyActivity launch(Object... banners) throws Exception {
        return Robolectric.buildActivity(NPSurveyActivity.class, intent(banners)).setup().get();
    }

    /** Starts a carousel and waits for its banner images. */
    private NPSurveyActivity open(Object... banners) throws Exception {
        NPSurveyActivity activity = launch(banners);
        // allMatch is true on an empty list, so the isEmpty check keeps the wait going until the
        // pager exists and every page has a drawable.
        TestServer.idleUntil(() -> !pageImages(activity).isEmpty()
                && pageImages(activity).stream().allMatch(v -> v.getDrawable() != null));
        return activity;
    }

    /**
     * Depth-first search, with each parent listed before its children.
     */
    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    private static View root(NPSurveyActivity activity) {
        return activity.getWindow().getDecorView();
    }

    private static List<ImageView> pageImages(NPSurveyActivity activity) {
        List<ViewPager> pagers = find(root(activity), ViewPager.class);
        // Only the first pager's images count; an empty list means no pager is shown yet.
        return pagers.isEmpty() ? new ArrayList<>() : find(pagers.get(0), ImageView.class);
    }

    /** Taps the banner the pager shows. */
    private static void tapCurrent(NPSurveyActivity activity) {
        ViewPager pager = find(root(activity), ViewPager.class).get(0);
        for (ImageView page : pageImages(activity)) {
            // The page in view is the one whose left edge equals the pager's scroll offset; when
            // none matches, for example mid-scroll, the AssertionError below is thrown.
            if (page.getLeft() == pager.getScrollX()) {
                page.performClick();
                return;
            }
        }
        throw new AssertionError("no page in view");
    }

    /** Scrolls the pager to the page as a swipe does and lets it come to rest. */
    private static void swipeTo(ViewPager pager, int item) {
        // Fifty frames of 20 ms, one second in all, let the smooth scroll finish; computeScroll is
        // called by hand each frame to move the pager forward.
        pager.setCurrentItem(item, true);
        for (int frame = 0; frame < 50; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            pager.computeScroll();
        }
    }

    private static AlertDialog browserDialog(NPSurveyActivity activity) {
        // The browser question is the fragment added under the tag TAG; the result is null until
        // it has been shown.
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("TAG");
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    @Test
    public void oneLinkType1BannerAsksThenOpensTheBrowser() throws Exception {
        // A single LinkType 1 banner shows the dialog right at launch, with no carousel.
        NPSurveyActivity activity = launch(1, "www.example.org/survey");
        AlertDialog dialog = browserDialog(activity);
        assertEquals(activity.getString(R.string.to_browser_dialog_content),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.idleUntil(activity::isFinishing);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.example.org/survey", view.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void threeBannersShowTheCarouselWithImagesDotsAndArrows() throws Exception {
        NPSurveyActivity activity = open(2, "http://a.example/1", 1, "http://a.example/2", 4, "");
        ViewPager pager = find(root(activity), ViewPager.class).get(0);
        // Three banners make 5 pages: a copy of the last banner before them and a copy of the
        // first after them, with the first real banner at position 1.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(pageImages(activity).get(0).getDrawable() != null);
        View layout = (View) pager.getParent();
        // The first LinearLayout found holds 5 children, one per pager page.
        assertEquals(5, find(layout, LinearLayout.class).get(0).getChildCount());
        List<Button> buttons = find(layout, Button.class);
        // buttons.get(0) goes forward: 1 to 2, then 3, then the end copy, which lands on 1.
        // buttons.get(1) goes back: 1 to the front copy, which lands on 3, then 2.
        Button next = buttons.get(0);
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        assertEquals(2, pager.getCurrentItem());
        next.performClick();
        next.performClick();
        assertEquals(1, pager.getCurrentItem());
        buttons.get(1).performClick();
        buttons.get(1).performClick();
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void linkType2TapOpensThatBannersPageInTheWebView() throws Exception {
        NPSurveyActivity activity = open(2, "http://a.example/1", 1, "http://a.example/2", 4, "");
        tapCurrent(activity);
        WebView web = find(root(activity), WebView.class).get(0);
        assertEquals("http://a.example/1", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void swipingOntoAnEndCopyLandsOnTheBannerItCopies() throws Exception {
        NPSurveyActivity activity = open(2, "http://a.example/1", 2, "http://a.example/2", 2, "http://a.example/3");
        ViewPager pager = find(root(activity), ViewPager.class).get(0);
        // Position 4 copies banner 1, so resting there moves the pager to 1; position 0 copies
        // banner 3 and moves it to 3.
        swipeTo(pager, 4);
        assertEquals(1, pager.getCurrentItem());
        swipeTo(pager, 0);
        assertEquals(3, pager.getCurrentItem());
        // Whether the pager stays on the copy or moves, both pages carry banner 1's URL, so the
        // tap loads it.
        pager.setCurrentItem(4, false);
        tapCurrent(activity);
        assertEquals("http://a.example/1", shadowOf(find(root(activity), WebView.class).get(0)).getLastLoadedUrl());
    }

    @Test
    public void recreatingTheSurveyShowsOneFragment() throws Exception {
        // After recreate there is exactly one fragment and one pager, so the restored fragment is
        // not joined by a second one.
        NPSurveyActivity activity = Robolectric.buildActivity(NPSurveyActivity.class,
                intent(2, "http://a.example/1", 1, "http://a.example/2")).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getFragmentManager().getFragments().size());
        assertEquals(1, find(root(activity), ViewPager.class).size());
    }

    @Test
    public void linkType1TapInTheCarouselAsksBeforeTheBrowser() throws Exception {
        NPSurveyActivity activity = open(1, "a.example/1", 2, "http://a.example/2");
        tapCurrent(activity);
        TestServer.idleUntil(() -> browserDialog(activity) != null);
        browserDialog(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("http://a.example/1", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void oneLinkType2BannerOpensTheWebViewAtOnce() throws Exception {
        NPSurveyActivity activity = launch(2, "http://a.example/only");
        WebView web = find(root(activity), WebView.class).get(0);
        assertEquals("http://a.example/only", shadowOf(web).getLastLoadedUrl());
        // The tag ToolMenusurvey logs the event that the single banner fires: code 0, ok, type 2
        // and its URL.
        assertTrue(ShadowLog.getLogsForTag("ToolMenusurvey").stream()
                .anyMatch(log -> log.msg.equals("survey event 0 ok type 2 http://a.example/only")));
    }

    @Test
    public void linkType4TapShowsThePreRegistrationPageThenAlreadyRegistered() throws Exception {
        // Two taps on the LinkType 4 banner: the first finds the player newly registered and the
        // second finds them already registered, so the two page backgrounds must differ.
        int[] colours = new int[2];
        NPSurveyActivity activity = open(4, "", 1, "http://a.example/2");
        for (int run = 0; run < 2; run++) {
            tapCurrent(activity);
            TestServer.idleUntil(() -> find(root(activity), ViewPager.class).isEmpty());
            // Button extends TextView, so buttons are filtered out to reach the title.
            TextView title = find(root(activity), TextView.class).stream().filter(v -> !(v instanceof Button)).findFirst().get();
            assertEquals("Pre-registration 1001", title.getText().toString());
            View page = (View) title.getParent();
            colours[run] = ((ColorDrawable) page.getBackground()).getColor();
            find(page, Button.class).get(0).performClick();
            // Closing detaches the page from its parent, and exactly one pager shows again.
            assertEquals(null, page.getParent());
            assertEquals(1, find(root(activity), ViewPager.class).size());
        }
        assertTrue(colours[0] != colours[1]);
    }

    @Test
    public void serverErrorOnPreRegistrationToastsAndKeepsTheCarousel() throws Exception {
        String url = System.getProperty("aldatia.toollist.url");
        // The extra /nothing path gives no readable answer; the result is code -1, whose message
        // connection failed is toasted.
        System.setProperty("aldatia.toollist.url", server + "/nothing");
        try {
            NPSurveyActivity activity = open(4, "", 1, "http://a.example/2");
            tapCurrent(activity);
            TestServer.idleUntil(() -> ShadowToast.getLatestToast() != null);
            assertEquals("connection failed", ShadowToast.getTextOfLatestToast());
            assertEquals(1, find(root(activity), ViewPager.class).size());
            // After the failure the carousel still takes taps: the first button moves on, and
            // tapping the LinkType 1 banner brings up the browser dialog.
            find(root(activity), Button.class).get(0).performClick();
            tapCurrent(activity);
            TestServer.idleUntil(() -> browserDialog(activity) != null);
            assertTrue(browserDialog(activity) != null);
        } finally {
            // System properties are shared by the whole JVM, so the server address is put back
            // even when the test fails.
            System.setProperty("aldatia.toollist.url", url);
        }
    }

    @Test
    public void noBannerShowsTheEmptyStateWithoutArrows() throws Exception {
        // With no banners the pager is still built, and the layout behind it shows the empty-state
        // picture.
        NPSurveyActivity activity = launch();
        ViewPager pager = find(root(activity), ViewPager.class).get(0);
        View layout = (View) pager.getParent();
        // The background must come from the survey_empty_por drawable, and the first button is
        // GONE.
        assertEquals(R.drawable.survey_empty_por, shadowOf(layout.getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, find(layout, Button.class).get(0).getVisibility());
    }
}

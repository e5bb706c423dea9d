/*
 * Tests the ad screen, reached through create, then save, then the ad button. Nothing answers
 * until the test advances the main looper: after 2000 ms of looper time the ad has loaded and its
 * progress ring hides. Layout child 3 is that ring and child 4 holds the ad view, plus the mosaic
 * at index 1 while the eye button covers the ad. The mosaic is drawn from Obdhak.frontBitmap, a
 * snapshot of the ad box, and its grid alternates between 6×5 and 12×10. Without a network the
 * screen shows a two-child logo layout instead.
 */
package ru.elbetor.cellfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.elbetor.cellfie.Screens.app;
import static ru.elbetor.cellfie.Screens.button;
import static ru.elbetor.cellfie.Screens.content;
import static ru.elbetor.cellfie.Screens.count;
import static ru.elbetor.cellfie.Screens.create;
import static ru.elbetor.cellfie.Screens.idle;
import static ru.elbetor.cellfie.Screens.idleFor;
import static ru.elbetor.cellfie.Screens.next;
import static ru.elbetor.cellfie.Screens.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.Set;

// The ad screen.
@RunWith(RobolectricTestRunner.class)
public class ReklActivityTest {

    /** The ad screen opened by the save screen's ad button, before the ad has answered. */
    private static ActivityController<ReklActivity> ad() throws Exception {
        SozdanieActivity create = create();
        button(create, Obdhak.forwardIcon, 0).performClick();
        SohranActivity save = next(create, SohranActivity.class);
        button(save, Obdhak.adIcon, 0).performClick();
        // Opened without idling, so the ad has not answered yet when the tests get the screen.
        return Screens.open(save, ReklActivity.class);
    }

    private static ViewGroup adContainer(ReklActivity ad) {
        return (ViewGroup) content(ad).getChildAt(4);
    }

    private static void assertEnabled(boolean enabled, View... buttons) {
        for (View button : buttons)
            assertEquals(enabled, button.isEnabled());
    }

    @Test
    public void ringTurnsUntilTheAdLoadsThenEyeAndReloadEnable() throws Exception {
        ReklActivity ad = ad().get();
        // Child 3 is the loading ring; eye and reload are found by their icon bitmaps.
        View ring = content(ad).getChildAt(3), eye = button(ad, Obdhak.eyeIcon, 0), reload = button(ad, Obdhak.refreshIcon, 0);
        assertEquals(View.VISIBLE, ring.getVisibility());
        assertNotNull(ring.getAnimation());
        assertEnabled(false, eye, reload);
        // Two seconds of looper time lets the ad load and the screen react.
        idleFor(2000);
        assertEquals(View.INVISIBLE, ring.getVisibility());
        View adView = adContainer(ad).getChildAt(0);
        assertTrue(adView instanceof AdView);
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertEnabled(true, eye, reload);

        // Reload hides the ad and disables both buttons again until the next load ends.
        reload.performClick();
        assertEquals(View.INVISIBLE, adView.getVisibility());
        assertEquals(View.VISIBLE, ring.getVisibility());
        assertEnabled(false, eye, reload);
        idleFor(2000);
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertEnabled(true, eye, reload);
    }

    @Test
    public void eyeCoversTheAdWithAMosaicOfItAndUncoversIt() throws Exception {
        ReklActivity ad = ad().get();
        idleFor(2000);
        View eye = button(ad, Obdhak.eyeIcon, 0), close = button(ad, Obdhak.backIcon, 0), reload = button(ad, Obdhak.refreshIcon, 0);
        View adView = adContainer(ad).getChildAt(0);
        // The ad view's background is a plain colour, which the checks below look for in bitmaps.
        int adColour = ((ColorDrawable) adView.getBackground()).getColor();
        eye.performClick();
        idle();
        // The snapshot's centre pixel is the ad's colour, so the mosaic is built from the ad
        // itself.
        assertEquals(adColour, Obdhak.frontBitmap.getPixel(Obdhak.frontBitmap.getWidth() / 2, Obdhak.frontBitmap.getHeight() / 2));
        View mosaic = adContainer(ad).getChildAt(1);
        // Counted within 16 per channel, since averaging and anti-aliasing can shift the colour
        // slightly.
        assertTrue(count(render(mosaic), adColour) > 0);
        assertEquals(View.INVISIBLE, adView.getVisibility());
        // Close and reload stay disabled while the mosaic covers the ad.
        assertEnabled(false, close, reload);

        eye.performClick();
        // Uncovering removes the mosaic and leaves only the ad view.
        assertEquals(1, adContainer(ad).getChildCount());
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertEnabled(true, close, reload);
    }

    /**
     * Covers and uncovers the ad fourteen times: every mosaic comes up at both cell counts. The
     * snapshot of the ad box has the ad's colour a few pixels in from each corner.
     */
    private static void coverThroughAllMosaics() throws Exception {
        ReklActivity ad = ad().get();
        idleFor(2000);
        View eye = button(ad, Obdhak.eyeIcon, 0);
        int adColour = ((ColorDrawable) adContainer(ad).getChildAt(0).getBackground()).getColor();
        Set<String> seen = new HashSet<>();
        int columns = 0;
        for (int i = 0; i < 14; i++) {
            eye.performClick();
            // Every cover picks one of the two grid sizes, and the next assertion makes them
            // alternate.
            assertTrue(Obdhak.frontColumns == 6 && Obdhak.frontRows == 5 || Obdhak.frontColumns == 12 && Obdhak.frontRows == 10);
            assertTrue(Obdhak.frontColumns != columns);
            columns = Obdhak.frontColumns;
            // Key is mosaic class plus column count; 14 distinct keys from 14 covers means no
            // combination came up twice.
            seen.add(adContainer(ad).getChildAt(1).getClass().getSimpleName() + columns);
            eye.performClick();
        }
        assertEquals(14, seen.size());
        Bitmap front = Obdhak.frontBitmap;
        // The checked pixels sit 3 px in from each edge: indices 3 and width minus 4.
        int right = front.getWidth() - 4, bottom = front.getHeight() - 4;
        for (int[] corner : new int[][] {{3, 3}, {right, 3}, {3, bottom}, {right, bottom}})
            assertEquals(adColour, front.getPixel(corner[0], corner[1]));
    }

    @Test
    public void everyMosaicCoversTheAdOnSmallAndLargeScreens() throws Exception {
        coverThroughAllMosaics();
        // 800x1280 px at 160 dpi is a 9.4 inch screen, where sizes and the ad grow by 1.3.
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-mdpi");
        coverThroughAllMosaics();
        // The snapshot's base width of 300 px, times 1.3, gives 390 on the large screen.
        assertEquals((int) (300 * 1.3f), Obdhak.frontBitmap.getWidth());
    }

    @Test
    public void failedLoadTurnsToTheLogoScreen() throws Exception {
        ActivityController<ReklActivity> controller = ad();
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is dropped after the screen opened, so the loss is found during the load and
        // the same instance switches to the logo layout.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        idleFor(2000);
        assertFalse(Obdhak.networkConnected);
        ReklActivity logo = controller.get();
        assertEquals(2, content(logo).getChildCount());
        assertTrue(content(logo).getChildAt(1) instanceof ImageView);
    }

    @Test
    public void withoutNetworkTheLogoScreenShowsAndItsCloseFinishes() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network before opening, the logo screen comes straight up.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ReklActivity logo = ad().get();
        assertFalse(Obdhak.networkConnected);
        assertEquals(2, content(logo).getChildCount());
        button(logo, Obdhak.backIcon, 0).performClick();
        assertTrue(logo.isFinishing());
    }
}

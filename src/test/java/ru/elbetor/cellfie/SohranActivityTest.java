/*
 * Drives the save screen under Robolectric, always reaching it through the create screen so that
 * the card or avatar it shows comes from a real build there. Helpers find views by child position.
 * The fifth content child is the main layer, whose first child is the picture. In card mode its
 * next two children are the dim layer and the menu overlay, while in avatar mode the second child
 * is the side label. Tests cover what is shown, the menu overlay, saving to Pictures or the files
 * folder with a counter kept in default shared preferences, sharing through a temporary file, the
 * ad and back buttons, and the network check on start.
 */
package ru.elbetor.cellfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.elbetor.cellfie.Screens.app;
import static ru.elbetor.cellfie.Screens.button;
import static ru.elbetor.cellfie.Screens.content;
import static ru.elbetor.cellfie.Screens.create;
import static ru.elbetor.cellfie.Screens.idleFor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

// The save screen.
@RunWith(RobolectricTestRunner.class)
public class SohranActivityTest {

    /** The save screen opened by the create screen's forward button, for a card or an avatar. */
    private static ActivityController<SohranActivity> save(SozdanieActivity create, boolean avatar) {
        // For an avatar the create screen flips to its zoom side, waits one second for the flip,
        // and steps the side down once from 600, which is why the avatar tests expect 599.
        if (avatar) {
            button(create, Obdhak.chevronIcon, 0).performClick();
            idleFor(1000);
            button(create, Obdhak.minimizeIcon, 0).performClick();
        }
        // Forward builds the picture into Obdhak's fields and starts the save screen, and the
        // returned controller lets tests recreate, pause, stop or destroy it.
        button(create, Obdhak.forwardIcon, 0).performClick();
        return Screens.open(create, SohranActivity.class);
    }

    /**
     * Every lookup below goes by child index, so reordering the save screen's children breaks
     * these helpers, not the screen.
     */
    private static ViewGroup main(SohranActivity save) {
        return (ViewGroup) content(save).getChildAt(4);
    }

    private static ImageButton shareButton(SohranActivity save) {
        return button(save, Obdhak.overlayButtonBitmap, 0);
    }

    private static ImageButton saveButton(SohranActivity save) {
        return button(save, Obdhak.overlayButtonBitmap, 1);
    }

    /**
     * The overlay is the main layer's last child, and the saved mark is its fourth child.
     */
    private static View savedMark(SohranActivity save) {
        ViewGroup overlay = (ViewGroup) main(save).getChildAt(main(save).getChildCount() - 1);
        return overlay.getChildAt(3);
    }

    /**
     * With external storage mounted, the save screen is expected to write into a cellfie folder
     * under the public Pictures directory.
     */
    private static File pictures(String name) {
        return new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "cellfie"), name);
    }

    /**
     * decodeStream gives null for a file that holds no image, so a later sameAs call would throw
     * NullPointerException rather than fail the assertion.
     */
    private static Bitmap decode(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void cardShowsWithItsShadow() throws Exception {
        SohranActivity save = save(create(), false).get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) main(save).getChildAt(0)).getDrawable()).getBitmap();
        Bitmap card = Obdhak.cardBitmap;
        // The card sits inside a margin of twice the text size on every side. For example, a text
        // size of 20 gives a margin of 40, so a 400 px wide card is shown 480 px wide.
        int margin = (int) (2f * Obdhak.textSize);
        assertEquals(card.getWidth() + margin * 2, shown.getWidth());
        // The card's centre pixel reappears shifted by the margin on both axes, so the card is
        // drawn unscaled at (margin, margin).
        assertEquals(card.getPixel(card.getWidth() / 2, card.getHeight() / 2), shown.getPixel(margin + card.getWidth() / 2, margin + card.getHeight() / 2));
        // The pixel just below the card's bottom edge lies in the margin and must be partly opaque
        // and dark, with red under 40, which is how the shadow is recognised.
        int shadow = shown.getPixel(margin + card.getWidth() / 2, margin + card.getHeight());
        assertTrue(Color.alpha(shadow) > 0 && Color.red(shadow) < 40);
    }

    @Test
    public void avatarShowsWithItsSide() throws Exception {
        SohranActivity save = save(create(), true).get();
        // Bitmap does not override equals, so this checks that the very preview object built on
        // the create screen is shown.
        assertEquals(Obdhak.avatarPreviewBitmap, ((BitmapDrawable) ((ImageView) main(save).getChildAt(0)).getDrawable()).getBitmap());
        // The "599² px" text comes from the single minimize step in save(create, true).
        assertEquals("599\u00B2 px", ((TextView) main(save).getChildAt(1)).getText().toString());
    }

    @Test
    public void menuShowsTheOverlayAndCollapseHidesIt() throws Exception {
        SohranActivity save = save(create(), false).get();
        // These indices hold only in card mode, because in avatar mode position 1 is the side
        // label.
        View dim = main(save).getChildAt(1), overlay = main(save).getChildAt(2);
        ImageButton back = button(save, Obdhak.backIcon, 0), ad = button(save, Obdhak.adIcon, 0);
        button(save, Obdhak.menuIcon, 0).performClick();
        assertEquals(View.VISIBLE, dim.getVisibility());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertFalse(back.isEnabled());
        assertFalse(ad.isEnabled());
        // While the overlay is open, back and ad are disabled and tinted with the inactive colour
        // in SRC_ATOP mode.
        PorterDuffColorFilter grey = new PorterDuffColorFilter(Obdhak.inactiveColor, PorterDuff.Mode.SRC_ATOP);
        assertEquals(grey, back.getColorFilter());
        assertEquals(grey, ad.getColorFilter());

        button(save, Obdhak.collapseIcon, 0).performClick();
        assertEquals(View.INVISIBLE, dim.getVisibility());
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        assertTrue(back.isEnabled());
        assertTrue(ad.isEnabled());
    }

    @Test
    public void saveKeepsTheCardInPicturesTellsTheScannerAndCountsOn() throws Exception {
        // Mounted storage sends the save to public Pictures, and the unmounted test checks the
        // files-folder fallback.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SozdanieActivity create = create();
        ActivityController<SohranActivity> controller = save(create, false);
        SohranActivity save = controller.get();
        // The save button lives on the overlay, so the menu is opened first.
        button(save, Obdhak.menuIcon, 0).performClick();
        saveButton(save).performClick();

        // With fresh preferences the first card is numbered 0, and after the save the
        // "fileNameNumber" counter reads 1.
        File file = pictures("card_#0.png");
        assertTrue(decode(file).sameAs(Obdhak.cardBitmap));
        // The save's first recorded broadcast asks the media scanner to index exactly this file's
        // Uri.
        Intent scan = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(file), scan.getData());
        // After a save the save button hides and the saved mark shows in its place.
        assertEquals(View.INVISIBLE, saveButton(save).getVisibility());
        assertEquals(View.VISIBLE, savedMark(save).getVisibility());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app()).getInt("fileNameNumber", 0));

        // Shared after the save, hidden, left and destroyed: the kept file stays.
        shareButton(save).performClick();
        // Collapsing after a share deletes the shared temporary file, but here that name is the
        // kept save and must survive.
        button(save, Obdhak.collapseIcon, 0).performClick();
        // recreate builds a new activity instance, and the saved mark still showing on it means
        // the saved state outlives recreation.
        controller.recreate();
        assertEquals(View.VISIBLE, savedMark(controller.get()).getVisibility());
        // Back and destroy also clean up shared files, yet the kept file still exists afterwards.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        assertTrue(file.exists());

        // The next picture gets the next number.
        SohranActivity again = save(create, false).get();
        // A new save screen from the same create screen starts unsaved, with its save button
        // visible again.
        assertEquals(View.VISIBLE, saveButton(again).getVisibility());
        button(again, Obdhak.menuIcon, 0).performClick();
        saveButton(again).performClick();
        // The counter now at 1 gives the name card_#1.png.
        assertTrue(pictures("card_#1.png").exists());
    }

    @Test
    public void withoutExternalStorageTheAvatarGoesToTheFilesFolder() throws Exception {
        // Unmounted storage routes the file into the app's files folder under cellfie.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        SohranActivity save = save(create(), true).get();
        button(save, Obdhak.menuIcon, 0).performClick();
        saveButton(save).performClick();
        // The avatar's name carries its side, so 599 from the minimize step gives
        // avatar_599px_#0.png.
        File file = new File(new File(app().getFilesDir(), "cellfie"), "avatar_599px_#0.png");
        // The saved file holds the full-size avatar bitmap, not the smaller preview shown on
        // screen.
        assertTrue(decode(file).sameAs(Obdhak.avatarBitmap));
    }

    @Test
    public void shareSendsATemporaryFileThatHideBackAndDestroyDelete() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SozdanieActivity create = create();
        ActivityController<SohranActivity> controller = save(create, false);
        SohranActivity save = controller.get();
        // The temporary share file takes the same name the first save would, because sharing never
        // advances the counter.
        File file = pictures("card_#0.png");
        button(save, Obdhak.menuIcon, 0).performClick();
        shareButton(save).performClick();
        // Sharing starts a chooser that wraps a SEND intent of type image/png with the file's Uri
        // as its stream.
        Intent chooser = shadowOf(save).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(decode(file).sameAs(Obdhak.cardBitmap));
        button(save, Obdhak.collapseIcon, 0).performClick();
        // Collapsing the overlay deletes the temporary file.
        assertFalse(file.exists());

        button(save, Obdhak.menuIcon, 0).performClick();
        shareButton(save).performClick();
        assertTrue(file.exists());
        save.onBackPressed();
        // Sharing recreates the file, and back deletes it again.
        assertFalse(file.exists());
        // The counter stays at 0, which is why every share here reuses #0.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app()).getInt("fileNameNumber", 0));

        controller = save(create, false);
        button(controller.get(), Obdhak.menuIcon, 0).performClick();
        shareButton(controller.get()).performClick();
        assertTrue(file.exists());
        controller.pause().stop().destroy();
        // Destroying the screen alone also deletes the temporary file.
        assertFalse(file.exists());
    }

    @Test
    public void backClosesAndTheAdButtonOpensTheAdScreen() throws Exception {
        SohranActivity save = save(create(), false).get();
        button(save, Obdhak.adIcon, 0).performClick();
        assertEquals(ReklActivity.class.getName(), shadowOf(save).getNextStartedActivity().getComponent().getClassName());
        button(save, Obdhak.backIcon, 0).performClick();
        assertTrue(save.isFinishing());
    }

    @Test
    public void startChecksTheNetwork() throws Exception {
        // The flag starts false, so reading true after start can only come from the screen's own
        // check against Robolectric's connected default network.
        Obdhak.networkConnected = false;
        ActivityController<SohranActivity> controller = save(create(), false);
        assertTrue(Obdhak.networkConnected);
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, running onStart again through restart must store false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertNull(connectivity.getActiveNetworkInfo());
        controller.pause().stop().restart().start();
        assertFalse(Obdhak.networkConnected);
    }
}

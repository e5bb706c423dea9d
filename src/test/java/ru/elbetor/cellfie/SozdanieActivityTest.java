/*
 * Drives the create screen under Robolectric from a crop prepared by Screens whose picture yields
 * red and blue areas. The content's first child is the edit side, holding the edit box, the label
 * and the current variant view. The second child is the zoom side, holding a group with the side
 * label and then the panel. The chevron flips between the two sides, and tests wait for the flip
 * to finish. The eye button steps through seven mosaics and then a preview, the side buttons and
 * pinch set the avatar side, and forward writes results into Obdhak's static fields before
 * starting the save screen. Tests rely on child positions and on the private field currentBitmap
 * as they stand.
 */
package ru.elbetor.cellfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.elbetor.cellfie.Screens.BLUE;
import static ru.elbetor.cellfie.Screens.RED;
import static ru.elbetor.cellfie.Screens.button;
import static ru.elbetor.cellfie.Screens.content;
import static ru.elbetor.cellfie.Screens.count;
import static ru.elbetor.cellfie.Screens.create;
import static ru.elbetor.cellfie.Screens.idle;
import static ru.elbetor.cellfie.Screens.idleFor;
import static ru.elbetor.cellfie.Screens.next;
import static ru.elbetor.cellfie.Screens.render;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

// Mosaic variants, the avatar side and the way to the save screen.
@RunWith(RobolectricTestRunner.class)
public class SozdanieActivityTest {

    /**
     * The order matters: the nth eye click must show the nth class here, the eighth shows
     * PreviewView, and the ninth returns to SquareGridView.
     */
    private static final Class<?>[] MOSAICS = {SquareGridView.class, OffsetTileView.class, TilePathView.class,
            CellGridView.class, CircleGridView.class, TriangleGridView.class, TripleTileView.class};

    private static ViewGroup edit(SozdanieActivity create) {
        return (ViewGroup) content(create).getChildAt(0);
    }

    private static ViewGroup zoom(SozdanieActivity create) {
        return (ViewGroup) content(create).getChildAt(1);
    }

    private static TextView sideLabel(SozdanieActivity create) {
        // The side label is the third child of the zoom side's first group.
        return (TextView) ((ViewGroup) zoom(create).getChildAt(0)).getChildAt(2);
    }

    private static void flip(SozdanieActivity create) {
        button(create, Obdhak.chevronIcon, 0).performClick();
        // One second of idle time is given after each chevron click before any test reads which
        // side is visible.
        idleFor(1000);
    }

    /** Shows each mosaic on the edit side in turn and checks it takes the crop's two colours. */
    private static void cycleMosaics(SozdanieActivity create) {
        View eye = button(create, Obdhak.eyeIcon, 0);
        for (Class<?> mosaic : MOSAICS) {
            eye.performClick();
            idle();
            // Each eye click puts the new variant at the edit side's third position.
            View shown = edit(create).getChildAt(2);
            assertEquals(mosaic, shown.getClass());
            Bitmap seen = render(shown);
            // Each colour must fill more than a tenth of the render. For example, a 400×400 render
            // needs more than 16000 red and 16000 blue pixels.
            int tenth = seen.getWidth() * seen.getHeight() / 10;
            assertTrue(mosaic.getSimpleName(), count(seen, RED) > tenth && count(seen, BLUE) > tenth);
        }
    }

    @Test
    public void eyeCyclesSevenMosaicsOfTheCropThenThePreviewAndRound() throws Exception {
        SozdanieActivity create = create();
        cycleMosaics(create);
        View eye = button(create, Obdhak.eyeIcon, 0);
        eye.performClick();
        assertEquals("PreviewView", edit(create).getChildAt(2).getClass().getSimpleName());
        eye.performClick();
        assertEquals(SquareGridView.class, edit(create).getChildAt(2).getClass());
        // After a full round the edit side still has three children, so each click replaces the
        // variant instead of adding one.
        assertEquals(3, edit(create).getChildCount());
    }

    @Test
    public void everyMosaicBuildsOnEveryGridSizeOfTheCrop() throws Exception {
        SetkaActivity crop = Screens.crop(Screens.picture(200, 200));
        // The grid starts at 5 columns and plus raises it by 2, so thirteen sizes from 5 to 29 are
        // checked. Each size gets a fresh create screen and a full mosaic cycle.
        for (int cells = 5; cells <= 29; cells += 2) {
            button(crop, Obdhak.forwardIcon, 0).performClick();
            assertEquals(cells, Obdhak.baseColumns);
            // next gives the create screen that the forward click just started.
            cycleMosaics(next(crop, SozdanieActivity.class));
            button(crop, Obdhak.plusIcon, 0).performClick();
        }
    }

    @Test
    public void chevronFlipsToTheZoomSideShowingTheSameVariantAndBack() throws Exception {
        SozdanieActivity create = create();
        button(create, Obdhak.eyeIcon, 0).performClick();
        Bitmap square = ((SquareGridView) edit(create).getChildAt(2)).bitmap;
        flip(create);
        assertEquals(View.VISIBLE, zoom(create).getVisibility());
        assertEquals(View.INVISIBLE, edit(create).getVisibility());
        // Flipping keeps the same bitmap object as current and takes the variant view off the edit
        // side, which leaves two children.
        assertSame(square, ReflectionHelpers.getField(create, "currentBitmap"));
        assertEquals(2, edit(create).getChildCount());

        // An eye click on the zoom side swaps in a new bitmap for the next variant and draws it on
        // the panel.
        button(create, Obdhak.eyeIcon, 0).performClick();
        Bitmap swapped = ReflectionHelpers.getField(create, "currentBitmap");
        assertNotSame(square, swapped);
        Bitmap seen = render(zoom(create).getChildAt(1));
        assertTrue(count(seen, RED) > 0 && count(seen, BLUE) > 0);

        flip(create);
        assertEquals(View.VISIBLE, edit(create).getVisibility());
        assertEquals(View.INVISIBLE, zoom(create).getVisibility());
        // Flipping back rebuilds the edit side's variant, an OffsetTileView, around that very
        // swapped bitmap.
        assertSame(swapped, ((OffsetTileView) edit(create).getChildAt(2)).bitmap);
    }

    private static void pinch(View view, float fromSpan, float toSpan) {
        // Both fingers sit on a horizontal line through the view's centre, moving from fromSpan
        // apart to toSpan apart.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        Screens.twoFingers(view, new float[]{x - fromSpan / 2, y, x + fromSpan / 2, y}, new float[]{x - toSpan / 2, y, x + toSpan / 2, y});
    }

    @Test
    public void sideButtonsAndPinchKeepTheSideBetween100And600() throws Exception {
        SozdanieActivity create = create();
        flip(create);
        View minus = button(create, Obdhak.minimizeIcon, 0), plus = button(create, Obdhak.addSmallIcon, 0);
        // The side starts at 600, so plus stays at 600 and minus gives 599. Another 505 minus
        // clicks would reach 94, so the floor holds the side at 100.
        plus.performClick();
        assertEquals("600\u00B2 px", sideLabel(create).getText().toString());
        minus.performClick();
        assertEquals("599\u00B2 px", sideLabel(create).getText().toString());
        for (int i = 0; i < 505; i++)
            minus.performClick();
        assertEquals("100\u00B2 px", sideLabel(create).getText().toString());

        View panel = zoom(create).getChildAt(1);
        // Android takes a pinch only while the fingers stand more than 27 mm (170 px here) apart.
        pinch(panel, 200, 800);
        // The number is taken from the text before the ² sign.
        int grown = Integer.parseInt(sideLabel(create).getText().toString().split("\u00B2")[0]);
        // One 200→800 pinch lifts the side from 100 to a value strictly between 300 and 600, and a
        // second pinch reaches the 600 ceiling.
        assertTrue(String.valueOf(grown), grown > 300 && grown < 600);
        pinch(panel, 200, 800);
        assertEquals("600\u00B2 px", sideLabel(create).getText().toString());
        // Two shrinking pinches bring the side back down to the 100 floor.
        pinch(panel, 1000, 200);
        pinch(panel, 1000, 200);
        assertEquals("100\u00B2 px", sideLabel(create).getText().toString());
    }

    @Test
    public void forwardOnTheEditSideMakesTheCardWithItsLabelAsPlainText() throws Exception {
        SozdanieActivity create = create();
        EditText input = (EditText) edit(create).getChildAt(0);
        TextView label = (TextView) edit(create).getChildAt(1);
        View forward = button(create, Obdhak.forwardIcon, 0);
        // A first forward with the box empty keeps a blank card as a reference for the text check
        // below.
        forward.performClick();
        Bitmap blank = Obdhak.cardBitmap;
        input.setText("Hi");
        forward.performClick();

        assertFalse(Obdhak.avatarMode);
        Bitmap card = Obdhak.cardBitmap;
        // The card has exactly the edit side's size.
        assertEquals(edit(create).getWidth(), card.getWidth());
        assertEquals(edit(create).getHeight(), card.getHeight());
        // The screen's background stands behind the layer, and the crop in it.
        Rect frame = Obdhak.cropFrame, preview = Obdhak.previewRect;
        // The card is in edit-side coordinates while the background spans the whole screen, so the
        // background is read at the crop frame corner shifted down by the status bar height.
        assertEquals(Obdhak.backgroundBitmap.getPixel(frame.left + 1, frame.top + Obdhak.statusBarHeight + 1), card.getPixel(1, 1));
        // A point an eighth of the way across the preview rect, at its middle height, must come
        // out red.
        assertEquals(RED, card.getPixel(preview.left + preview.width() / 8, preview.centerY()));
        // The label is drawn in the paper colour where the edit box stands, with no box around it.
        Rect box = Obdhak.inputRect;
        Bitmap written = Bitmap.createBitmap(card, box.left, box.top, box.width(), box.height());
        Bitmap empty = Bitmap.createBitmap(blank, box.left, box.top, box.width(), box.height());
        // The same input rect holds no paper-coloured pixels on the blank card but more than 20
        // once "Hi" is written, so the text is drawn into the card.
        assertEquals(0, count(empty, Obdhak.paperColor));
        assertTrue(count(written, Obdhak.paperColor) > 20);
        // After forward the edit box shows again and the label is hidden.
        assertEquals(View.VISIBLE, input.getVisibility());
        assertEquals(View.INVISIBLE, label.getVisibility());
        assertEquals(SohranActivity.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forwardOnTheZoomSideMakesTheAvatarAtTheChosenSide() throws Exception {
        SozdanieActivity create = create();
        flip(create);
        // Forward on the zoom side builds the avatar at the chosen side, here 599 after one step
        // down from 600.
        button(create, Obdhak.minimizeIcon, 0).performClick();
        button(create, Obdhak.forwardIcon, 0).performClick();
        assertTrue(Obdhak.avatarMode);
        assertEquals(599, Obdhak.avatarSize);
        Bitmap avatar = Obdhak.avatarBitmap;
        assertEquals(599, avatar.getWidth());
        assertEquals(599, avatar.getHeight());
        // At middle height, a point a quarter of the way across (150) is red and one three
        // quarters across (450) is blue.
        assertEquals(RED, avatar.getPixel(150, 300));
        assertEquals(BLUE, avatar.getPixel(450, 300));
        Bitmap preview = Obdhak.avatarPreviewBitmap;
        // The preview is built smaller than the zoom panel.
        assertTrue(preview.getWidth() < zoom(create).getChildAt(1).getWidth());
        assertTrue(count(preview, RED) > 0 && count(preview, BLUE) > 0);
        assertEquals(SohranActivity.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closeFinishes() throws Exception {
        SozdanieActivity create = create();
        button(create, Obdhak.backIcon, 0).performClick();
        assertTrue(create.isFinishing());
    }
}

/*
 * Tests the crop screen, opened by Screens.crop() on a picture from the picker. Pressing forward
 * writes the square under the grid to Obdhak.baseBitmap and fills the base grid fields. That is
 * why each test applies and then reads Obdhak rather than the next screen. Drags and two-finger
 * gestures on layout child 4 move, turn and zoom the picture, and the effect is checked through
 * the colours captured. A picture with a distinct colour in every column shows whether a crop was
 * resampled.
 */
package ru.elbetor.cellfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.elbetor.cellfie.Screens.BLUE;
import static ru.elbetor.cellfie.Screens.RED;
import static ru.elbetor.cellfie.Screens.button;
import static ru.elbetor.cellfie.Screens.content;
import static ru.elbetor.cellfie.Screens.count;
import static ru.elbetor.cellfie.Screens.crop;
import static ru.elbetor.cellfie.Screens.picture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

// The crop screen.
@RunWith(RobolectricTestRunner.class)
public class SetkaActivityTest {

    private static void apply(SetkaActivity crop) {
        // The click itself fills Obdhak; the started create screen is only checked, never built.
        button(crop, Obdhak.forwardIcon, 0).performClick();
        assertEquals(SozdanieActivity.class.getName(), shadowOf(crop).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void applyCapturesTheSquareUnderTheGrid() throws Exception {
        // Cleared first so the assertions read the bitmap this apply wrote.
        Obdhak.baseBitmap = null;
        SetkaActivity crop = crop(picture(200, 200));
        apply(crop);
        Bitmap base = Obdhak.baseBitmap;
        int side = base.getWidth();
        assertEquals(side, base.getHeight());
        // The picture's two halves stand side by side under the grid.
        assertEquals(RED, base.getPixel(side / 4, side / 2));
        assertEquals(BLUE, base.getPixel(side * 3 / 4, side / 2));
        assertEquals(5, Obdhak.baseColumns);
        assertEquals(5, Obdhak.baseRows);
        // Cell size is a float, so one pixel of rounding is allowed.
        assertEquals(side, Obdhak.baseCellSize * 5, 1f);
        assertEquals(side, Obdhak.previewRect.width());
        assertEquals(side, Obdhak.inputRect.width());
        // The frame adds Obdhak.spacing on both sides of the captured square.
        assertEquals(side + 2 * Obdhak.spacing, Obdhak.cropFrame.width());
    }

    @Test
    public void gridButtonsStepFiveToTwentyNineAndStopAtBothEnds() throws Exception {
        SetkaActivity crop = crop(picture(200, 200));
        View minus = button(crop, Obdhak.minusIcon, 0), plus = button(crop, Obdhak.plusIcon, 0);
        // Minus at the lowest count leaves it at 5, and one plus gives 7, a step of 2.
        minus.performClick();
        apply(crop);
        assertEquals(5, Obdhak.baseColumns);
        plus.performClick();
        apply(crop);
        assertEquals(7, Obdhak.baseColumns);
        // 13 more steps from 7 would reach 33, but the count stops at 29.
        for (int i = 0; i < 13; i++)
            plus.performClick();
        apply(crop);
        assertEquals(29, Obdhak.baseColumns);
        assertEquals(Obdhak.baseBitmap.getWidth(), Obdhak.baseCellSize * 29, 1f);
        // One minus from the top gives 27, so the upper clamp does not stick.
        minus.performClick();
        apply(crop);
        assertEquals(27, Obdhak.baseColumns);
    }

    @Test
    public void dragMovesThePictureUnderTheGrid() throws Exception {
        SetkaActivity crop = crop(picture(200, 200));
        // Child 4 of the layout is the picture view that takes touches.
        View picture = content(crop).getChildAt(4);
        long now = SystemClock.uptimeMillis();
        picture.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // A 60 px drag to the right shifts the red left half further under the grid, so red must
        // outnumber blue by more than 3 to 2.
        picture.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 160, 100, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 160, 100, 0));
        apply(crop);
        Bitmap base = Obdhak.baseBitmap;
        assertTrue(count(base, RED) > count(base, BLUE) * 3 / 2);
    }

    @Test
    public void twoFingersTurnAndZoomThePicture() throws Exception {
        SetkaActivity crop = crop(picture(200, 200));
        View picture = content(crop).getChildAt(4);
        // Turned a quarter clockwise about the centre of the picture and the grid, and zoomed to 0.6.
        float x = 160, y = 164.5f;
        // The fingers start 200 px apart side by side and end 120 px apart one above the other: a
        // scale of 0.6 and a quarter turn.
        Screens.twoFingers(picture, new float[]{x - 100, y, x + 100, y}, new float[]{x, y - 60, x, y + 60});
        apply(crop);
        Bitmap base = Obdhak.baseBitmap;
        int side = base.getWidth();
        // After the turn the red half is on top and the blue half at the bottom.
        assertEquals(RED, base.getPixel(side / 2, side / 4));
        assertEquals(BLUE, base.getPixel(side / 2, side * 3 / 4));
        // Zoomed out to 0.6, the picture no longer reaches the corner, which shows neither colour.
        int corner = base.getPixel(side / 20, side / 20);
        assertTrue(corner != RED && corner != BLUE);
    }

    /** A picture whose every column has its own colour, so that repeated columns show resampling. */
    private static int repeatedColumnsAfterCrop() throws Exception {
        Bitmap columns = Bitmap.createBitmap(1500, 2000, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        Canvas canvas = new Canvas(columns);
        for (int x = 0; x < 1500; x++) {
            // Red is x mod 256 and green steps by 40 every 256 columns, so all 1500 columns
            // differ: x 300 gives rgb(44, 40, 128).
            paint.setColor(Color.rgb(x % 256, x / 256 * 40, 128));
            canvas.drawRect(x, 0, x + 1, 2000, paint);
        }
        SetkaActivity crop = crop(Screens.save(columns, new File(Screens.app().getCacheDir(), "columns.png")));
        apply(crop);
        Bitmap base = Obdhak.baseBitmap;
        int repeated = 0, y = base.getHeight() / 2;
        // Counts neighbouring pixels along the middle row that are equal, which only happens where
        // columns were repeated.
        for (int x = 1; x < base.getWidth(); x++)
            if (base.getPixel(x, y) == base.getPixel(x - 1, y))
                repeated++;
        return repeated;
    }

    @Test
    public void onlyACropOverTheLimitIsResampledToWholeSamplesPerCell() throws Exception {
        // 320x470 px: a 288 px crop, under 524288 px, is taken as it is.
        assertEquals(0, repeatedColumnsAfterCrop());
        // 1080x1920 px: a 936 px crop of 5 cells of 187.2 px goes through 112 samples a cell,
        // 560 in all, and back to 936, so 376 columns repeat their neighbour.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xxhdpi");
        int repeated = repeatedColumnsAfterCrop();
        // The captured bitmap keeps the full 936 px crop width even after resampling.
        assertEquals(936, Obdhak.baseBitmap.getWidth());
        assertEquals(936 - 560, repeated);
    }

    @Test
    public void closeFinishes() throws Exception {
        SetkaActivity crop = crop(picture(200, 200));
        // The close button is found by the shared back icon.
        button(crop, Obdhak.backIcon, 0).performClick();
        assertTrue(crop.isFinishing());
    }
}

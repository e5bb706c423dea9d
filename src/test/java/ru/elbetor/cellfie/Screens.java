/*
 * Helpers that drive the app's screens in Robolectric the way a user would, and read back what
 * they show. Screens are reached in a chain. start() grants storage permission, runs AsyncTasks on
 * the calling thread and idles the looper. crop() picks an image on the start screen, and create()
 * applies the crop. Each step builds the screen its predecessor started, through open() or next().
 * Buttons are found by the identity of their icon Bitmap from Obdhak. Test pictures are PNG files
 * in the cache folder, and bitmaps are read back by counting pixels near a colour.
 */
package ru.elbetor.cellfie;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Walks the app's screens the way a user does, and reads what they show. */
final class Screens {

    /**
     * Two colours far apart in every channel, so that the pixel checks can tell the picture's
     * halves apart.
     */
    static final int RED = Color.rgb(220, 30, 30), BLUE = Color.rgb(30, 60, 220);

    private Screens() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Plays the device's media provider, which Android asks to scan a file:// Uri that an app of
     * target below 30 hands on; it answers with the same Uri.
     */
    static final class MediaProvider extends ContentProvider {
        /**
         * Registers this provider under MediaStore.AUTHORITY, so media calls in the test resolve
         * to it.
         */
        static void install() {
            Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded; the query, type, insert, delete and
            // update methods below answer with null or 0.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    static void idle() {
        // Runs every main-looper task that is due now, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        // Advances the main looper's clock by millis and runs the delayed tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The start screen with the storage permission granted and its background task run. */
    static PoehaliActivity start() {
        // AsyncTasks run on the calling thread, so a screen's background work is done once it is up.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Granted before the build, so the screen does not ask for the permission.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PoehaliActivity start = Robolectric.buildActivity(PoehaliActivity.class).setup().get();
        // Lets the work the screen posted during setup run before the screen is returned.
        idle();
        return start;
    }

    /** A PNG of width x height, left half RED and right half BLUE, in the cache folder. */
    static Uri picture(int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(RED);
        Canvas right = new Canvas(bitmap);
        // Clipped to the right half; an odd width such as 121 gives 60 red columns and 61 blue
        // ones.
        right.clipRect(width / 2, 0, width, height);
        right.drawColor(BLUE);
        // Always the same file name, so each call overwrites the previous picture.
        return save(bitmap, new File(app().getCacheDir(), "picture.png"));
    }

    static Uri save(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the exact colours come back when the app decodes the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** The crop screen opened by the start screen's picker on the given image. */
    static SetkaActivity crop(Uri image) {
        PoehaliActivity start = start();
        // Child 1 of the start layout is the picker button.
        content(start).getChildAt(1).performClick();
        shadowOf(start).receiveResult(shadowOf(start).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(image));
        return next(start, SetkaActivity.class);
    }

    /** The create screen opened by the crop screen's apply on the red and blue picture. */
    static SozdanieActivity create() throws IOException {
        SetkaActivity crop = crop(picture(200, 200));
        button(crop, Obdhak.forwardIcon, 0).performClick();
        return next(crop, SozdanieActivity.class);
    }

    /** Builds and shows the screen that from has just started. */
    static <T extends Activity> ActivityController<T> open(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails the test if from started some other screen.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup() runs the screen's create, start, resume and visible steps.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Builds, shows and lays out the screen that from has just started. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        T activity = open(from, screen).get();
        // Unlike open(), this also runs posted work, so layout and its callbacks have happened.
        idle();
        return activity;
    }

    /** The n-th image button, in drawing order, that shows the given icon. */
    static ImageButton button(Activity activity, Bitmap icon, int n) {
        List<ImageButton> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), icon, found);
        // Throws IndexOutOfBoundsException when fewer than n + 1 buttons show the icon.
        return found.get(n);
    }

    /**
     * Walks depth-first with parent before children, so the list order is drawing order.
     */
    private static void collect(View view, Bitmap icon, List<ImageButton> found) {
        if (view instanceof ImageButton) {
            Drawable drawable = ((ImageButton) view).getDrawable();
            // Compared by identity, so the icon must be the very Bitmap object Obdhak holds.
            if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() == icon)
                found.add((ImageButton) view);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), icon, found);
    }

    /** Two fingers go down at from (x0, y0, x1, y1), move to to in ten steps, and lift. */
    static void twoFingers(View view, float[] from, float[] to) {
        // All event times are offsets from this one down time.
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The first pointer keeps id 0, and the second gets id 1.
        ids[1].id = 1;
        ids[0].toolType = ids[1].toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // Puts pointer index 1 into the action bits, so POINTER_DOWN and POINTER_UP refer to the
        // second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        for (int step = 0; step <= 10; step++) {
            for (int i = 0; i < 4; i++) {
                // Linear in step: going from 60 to 160, step 5 gives 110, and step 10 lands
                // exactly on to.
                float value = from[i] + (to[i] - from[i]) * step / 10;
                if (i % 2 == 0)
                    at[i / 2].x = value;
                else
                    at[i / 2].y = value;
            }
            // Step 0 presses the first finger, then the second 10 ms later; steps 1 to 10 move
            // both, 20 ms apart.
            if (step == 0) {
                // Pointer count 1, so only the first entries of ids and at are read.
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
            } else
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 + step * 20, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The second finger lifts at the last position, then the first finger lifts 10 ms later.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_POINTER_UP | second, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 260, MotionEvent.ACTION_UP, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** The screen's own layout, the one it passed to setContentView. */
    static ViewGroup content(Activity activity) {
        // The first child of android.R.id.content is the view given to setContentView.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static Bitmap render(View view) {
        // Needs a laid-out view, since createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** How many pixels are opaque and within 16 of colour in each channel. */
    static int count(Bitmap bitmap, int colour) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int n = 0;
        for (int p : pixels)
            if (Color.alpha(p) == 255 && Math.abs(Color.red(p) - Color.red(colour)) <= 16
                    && Math.abs(Color.green(p) - Color.green(colour)) <= 16 && Math.abs(Color.blue(p) - Color.blue(colour)) <= 16)
                n++;
        return n;
    }
}

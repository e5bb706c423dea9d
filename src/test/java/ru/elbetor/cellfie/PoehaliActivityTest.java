/*
 * Tests the start screen through Screens.start(), which grants storage permission and runs
 * AsyncTasks inline. The tests cover the Obdhak statics it fills, the permission request and its
 * three answers, the camera flow, and the picker flow. The camera flow uses request code 200 and a
 * clf_photo file in the external cache. It must survive a recreate, and the file is deleted once
 * the crop screen is up. The picker uses request code 100 and a chooser around ACTION_GET_CONTENT
 * for images. Each accepted or cancelled result starts SetkaActivity, and the tests build it to
 * see whether it stays.
 */
package ru.elbetor.cellfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.elbetor.cellfie.Screens.app;
import static ru.elbetor.cellfie.Screens.content;
import static ru.elbetor.cellfie.Screens.next;
import static ru.elbetor.cellfie.Screens.picture;
import static ru.elbetor.cellfie.Screens.start;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

// The start screen, a photo from the camera and an image from the picker.
@RunWith(RobolectricTestRunner.class)
public class PoehaliActivityTest {

    @Test
    public void grantedStartShowsTwoButtonsAndFillsObdhak() {
        // Obdhak's fields are static and outlive earlier tests, so they are first set to values
        // that start() has to overwrite.
        Obdhak.statusBarHeight = -1;
        Obdhak.backIcon = null;
        PoehaliActivity start = start();
        assertEquals(2, content(start).getChildCount());
        Resources res = start.getResources();
        // The height must match the framework's own status_bar_height dimension.
        assertEquals(res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android")), Obdhak.statusBarHeight);
        assertEquals(Obdhak.iconSize, Obdhak.backIcon.getWidth());
        assertNotNull(Obdhak.checkIcon);
        assertNotNull(Obdhak.background);
        // screenWidth is the shorter side of the display, whatever the orientation.
        assertEquals(Math.min(res.getDisplayMetrics().widthPixels, res.getDisplayMetrics().heightPixels), Obdhak.screenWidth);
    }

    @Test
    public void permissionIsAskedAndItsAnswerDecides() {
        // No permission is granted here, so the screen asks for it on setup.
        ActivityController<PoehaliActivity> denied = Robolectric.buildActivity(PoehaliActivity.class).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(denied.get()).getLastRequestedPermission();
        assertEquals(73186, asked.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        denied.get().onRequestPermissionsResult(73186, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(denied.get().isFinishing());

        PoehaliActivity interrupted = Robolectric.buildActivity(PoehaliActivity.class).setup().get();
        // Empty arrays stand for an interrupted request, which finishes the screen like a refusal.
        interrupted.onRequestPermissionsResult(73186, new String[0], new int[0]);
        assertTrue(interrupted.isFinishing());

        PoehaliActivity granted = Robolectric.buildActivity(PoehaliActivity.class).setup().get();
        // A fresh screen given a grant stays open and builds its two buttons.
        granted.onRequestPermissionsResult(73186, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(granted.isFinishing());
        assertEquals(2, content(granted).getChildCount());
    }

    private static void installCamera() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Screens.MediaProvider.install();
    }

    @Test
    public void cameraPhotoOpensCropOnItAndIsDeleted() throws Exception {
        installCamera();
        PoehaliActivity start = start();
        // Child 0 of the layout is the camera button.
        content(start).getChildAt(0).performClick();

        ShadowActivity.IntentForResult asked = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(200, asked.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
        // EXTRA_OUTPUT is a file Uri, so its path is where the camera must write.
        File photo = new File(((Uri) asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(start.getExternalCacheDir(), photo.getParentFile());
        assertTrue(photo.getName().startsWith("clf_photo"));
        // The camera app writes its picture to the file it was given.
        try (InputStream in = app().getContentResolver().openInputStream(picture(120, 90));
             FileOutputStream out = new FileOutputStream(photo)) {
            out.write(in.readAllBytes());
        }
        // A null result intent, as from a camera that only wrote the file, so the screen must rely
        // on the Uri it handed out.
        shadowOf(start).receiveResult(asked.intent, Activity.RESULT_OK, null);

        Intent opened = shadowOf(start).peekNextStartedActivity();
        assertTrue(opened.getBooleanExtra("isCamera", false));
        assertEquals(Uri.fromFile(photo), opened.getData());
        SetkaActivity crop = next(start, SetkaActivity.class);
        assertFalse(crop.isFinishing());
        // The photo file is gone once the crop screen is built and laid out.
        assertFalse(photo.exists());
    }

    @Test
    public void cameraPhotoOpensCropAfterTheStartScreenWasRecreatedMeanwhile() {
        installCamera();
        // Built through a controller rather than start() so that it can be recreated; the grant
        // keeps the permission prompt away.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<PoehaliActivity> start = Robolectric.buildActivity(PoehaliActivity.class).setup();
        content(start.get()).getChildAt(0).performClick();
        Uri photo = shadowOf(start.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The system rebuilds the start screen while the camera app is open, then hands it the result.
        start.recreate();
        PoehaliActivity restored = start.get();
        // Delivered straight to the rebuilt instance, so the photo Uri must have survived the
        // recreate.
        restored.onActivityResult(200, Activity.RESULT_OK, null);
        Intent opened = shadowOf(restored).peekNextStartedActivity();
        assertTrue(opened.getBooleanExtra("isCamera", false));
        assertEquals(photo, opened.getData());
    }

    @Test
    public void cameraButtonWithoutCameraAppStartsNothing() {
        // No installCamera here, so nothing resolves the capture intent and nothing at all is
        // started.
        PoehaliActivity start = start();
        content(start).getChildAt(0).performClick();
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void pickedImageOpensCropOnIt() throws Exception {
        PoehaliActivity start = start();
        content(start).getChildAt(1).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(100, asked.requestCode);
        // The picker is wrapped in a chooser; the real GET_CONTENT intent sits in EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, asked.intent.getAction());
        Intent pick = asked.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        Uri image = picture(120, 90);
        shadowOf(start).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, shadowOf(start).peekNextStartedActivity().getData());
        assertFalse(next(start, SetkaActivity.class).isFinishing());
    }

    @Test
    public void cancelledPickOpensCropThatCloses() {
        PoehaliActivity start = start();
        content(start).getChildAt(1).performClick();
        // A cancelled pick with no data still starts the crop screen, with no data, and that
        // screen finishes itself.
        shadowOf(start).receiveResult(shadowOf(start).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        Intent opened = shadowOf(start).peekNextStartedActivity();
        assertNull(opened.getData());
        assertTrue(next(start, SetkaActivity.class).isFinishing());
    }
}

/*
 * Builds the start screen. It measures the display, sizes everything from the screen diagonal and
 * stores the results in static Obdhak fields that later screens read. It then paints a stretched
 * gradient background and two drawn buttons. On Android M and later the layout is built only once
 * write access to external storage is granted, and a refusal closes the screen. The camera button
 * sends a capture intent that writes into a temp file, the picker button opens a content chooser,
 * and onActivityResult passes the resulting Uri to SetkaActivity. A background task then records
 * the status bar height and calls Obdhak.setupLayout with the layout direction.
 */
package ru.elbetor.cellfie;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.io.File;

public class PoehaliActivity extends AppCompatActivity {

    /**
     * Defaults to left-to-right. createLayout replaces it from the decor view only on API 17 and
     * later, and StatusBarHeightTask reads it afterwards.
     */
    private boolean isLtr = true;

    /**
     * Temp file the camera is asked to write into. It stays null until launchCamera creates one,
     * and launchCamera sends no intent while it is null.
     */
    File photoFile = null;
    /**
     * Uri of photoFile. It is kept across recreation through the saved state and handed to
     * SetkaActivity when a capture succeeds.
     */
    private Uri photoUri;

    /**
     * Runs off the main thread. It stores the status bar height and then calls Obdhak.setupLayout
     * with the direction resolved in createLayout.
     */
    private class StatusBarHeightTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Looked up by name in the platform package because android.R has no public constant
            // for it. The pixel size follows the current density.
            int statusBarHeightID = getResources().getIdentifier("status_bar_height", "dimen", "android");
            Obdhak.statusBarHeight = getResources().getDimensionPixelSize(statusBarHeightID);
            // Called only after statusBarHeight is stored, so any use of that height inside
            // setupLayout sees the new value.
            Obdhak.setupLayout(isLtr);
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera app may outlive this screen, so the photo's Uri comes back from the saved state.
        if (savedInstanceState != null)
            photoUri = savedInstanceState.getParcelable("photoUri");
        // Runtime permissions exist only from API 23. Below that the manifest grant applies and
        // the layout is built at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without the grant no content view is set here; onRequestPermissionsResult later
            // builds it or finishes.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 73186);
            else
                setContentView(createLayout());
        } else
            setContentView(createLayout());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even when null, so a screen recreated after a capture still knows which file the
        // camera wrote.
        outState.putParcelable("photoUri", photoUri);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 73186: {
                // An empty results array, which the framework passes when the request is
                // interrupted, is treated like a denial and ends the activity.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setContentView(createLayout());
                else
                    finish();
                break;
            }
        }
    }

    /**
     * Derives every size from the display, publishes the sizes to Obdhak, paints the background
     * and button icons, and starts StatusBarHeightTask. It returns the root layout holding the two
     * buttons.
     */
    private FrameLayout createLayout() {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        float density = metrics.density;
        float densityDpi = metrics.densityDpi;

        // Short and long sides are taken regardless of orientation, so portrait and landscape
        // produce the same sizes.
        int width = Math.min(screenWidth, screenHeight);
        int height = Math.max(screenWidth, screenHeight);
        // Sides in inches are pixels divided by dots per inch. For 1080x1920 at 480 dpi this gives
        // 2.25 and 4.0, a diagonal of about 4.59, which selects the smaller-screen branch.
        float widthDpi = screenWidth / densityDpi;
        float heightDpi = screenHeight / densityDpi;
        // screen diagonal in inches
        double screenInches = Math.sqrt(widthDpi * widthDpi + heightDpi * heightDpi);

        int iconSize;
        int buttonSize;
        float strokeScale;

        // Screens over 6.8 inches get icons smaller relative to the long side, wider spacing and
        // margins, and thicker strokes. Example: 1600x2560 at 320 dpi is about 9.43 inches, so
        // iconSize is 2560 / 11 = 232 and buttonSize is max(464, 400) = 464.
        if (screenInches > 6.8) {
            iconSize = height / 11;
            // At least two icons wide, and never under a quarter of the short side.
            buttonSize = Math.max(iconSize * 2, width / 4);
            Obdhak.spacing = (int) (iconSize * 0.24f);
            Obdhak.margin = (int) (iconSize * 0.30f);
            // Cell size comes from the short side less 0.4 icon. Dividing by density makes
            // textSize density-independent rather than pixels.
            float cellSize = (width - iconSize * 0.40f) * 0.19f;
            Obdhak.textBoxUnit = (int) cellSize;
            Obdhak.textSize = cellSize * 0.28f / density;
            Obdhak.cellCols = iconSize;
            Obdhak.largeScreen = true;
            // Strokes are 30 percent thicker than the density here. ReklActivity uses strokeScale
            // as its density, so its ad area grows by the same factor.
            strokeScale = density * 1.3f;

            Obdhak.screenWidth = width;
            // ReklActivity subtracts the icon size from the long side to get the ad area height.
            Obdhak.screenHeight = height;
            Obdhak.iconSize = iconSize;
            Obdhak.radiusScale = iconSize * 0.1667f;
            Obdhak.strokeScale = strokeScale;
            // The real density. ReklActivity divides by it to get the ad view scale.
            Obdhak.screenDensity = density;
            Obdhak.buttonBottomMargin = (int) (iconSize * 0.10f);
        } else {
            // Example for 1080x1920 at density 3: iconSize 213, buttonSize 426, cellSize (1080 -
            // 85.2) * 0.22 = 218.86, textBoxUnit 218, textSize about 21.9, cellCols 71.
            iconSize = height / 9;
            buttonSize = Math.max(iconSize * 2, width / 4);
            Obdhak.spacing = (int) (iconSize * 0.17f);
            Obdhak.margin = (int) (iconSize * 0.10f);
            float cellSize = (width - iconSize * 0.40f) * 0.22f;
            Obdhak.textBoxUnit = (int) cellSize;
            Obdhak.textSize = cellSize * 0.30f / density;
            Obdhak.cellCols = iconSize / 3;
            Obdhak.largeScreen = false;
            strokeScale = density;

            Obdhak.screenWidth = width;
            Obdhak.screenHeight = height;
            Obdhak.iconSize = iconSize;
            Obdhak.radiusScale = iconSize * 0.1667f;
            Obdhak.strokeScale = strokeScale;
            Obdhak.screenDensity = density;
            Obdhak.buttonBottomMargin = (int) (iconSize * 0.10f);
        }

        // the gradient is drawn small and then stretched to the screen size
        int backWidth = height / iconSize;
        // The bitmap keeps the screen's aspect ratio. With 1080x1920 and iconSize 213 it is 9 by
        // 16 pixels.
        int backHeight = backWidth * height / width;
        Rect backRect = new Rect(0, 0, backWidth, backHeight);
        int colorStart = Color.rgb(37, 122, 131);
        int colorEnd = Color.rgb(3, 75, 80);
        // Runs from the top right corner toward the bottom middle; CLAMP holds the end colors
        // beyond those points.
        LinearGradient gradient = new LinearGradient(backWidth, 0, backWidth * 0.5f, backHeight, colorStart, colorEnd, Shader.TileMode.CLAMP);
        Paint backPaint = new Paint();
        backPaint.setShader(gradient);
        backPaint.setStyle(Paint.Style.FILL);
        Bitmap backDrawable = Bitmap.createBitmap(backWidth, backHeight, Bitmap.Config.ARGB_8888);
        Canvas backCanvas = new Canvas(backDrawable);
        backCanvas.drawRect(backRect, backPaint);
        // Scales up without filtering, so each source pixel becomes a solid block of the full-size
        // bitmap.
        backDrawable = Bitmap.createScaledBitmap(backDrawable, width, height, false);

        BitmapDrawable background = new BitmapDrawable(getResources(), backDrawable);
        getWindow().setBackgroundDrawable(background);
        // Both are kept in Obdhak so other screens can reuse the same background; ReklActivity
        // sets Obdhak.background on its own window.
        Obdhak.backgroundBitmap = backDrawable;
        Obdhak.background = background;

        // Icon geometry below is in hundredths of the button size. With buttonSize 426, one unit
        // is 4.26 pixels.
        float scaleFactor = buttonSize * 0.01f;

        // The ring is inset one unit at the top left and two at the bottom right. This leaves room
        // for the stroke and for the shadow, which is offset left and down.
        RectF ringRect = new RectF(
                scaleFactor,
                scaleFactor,
                buttonSize - scaleFactor * 2,
                buttonSize - scaleFactor * 2
        );

        RectF frameRect = new RectF(
                scaleFactor * 24,
                scaleFactor * 31,
                scaleFactor * 78,
                scaleFactor * 70
        );

        RectF dotRect = new RectF(
                scaleFactor * 64,
                scaleFactor * 38,
                scaleFactor * 71,
                scaleFactor * 45
        );

        RectF lensRect = new RectF(
                scaleFactor * 37,
                scaleFactor * 40,
                scaleFactor * 62,
                scaleFactor * 65
        );

        Paint strokePaint = new Paint();
        strokePaint.setColor(Obdhak.paperColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        // One paint serves both icons. Its stroke width is switched before each path, so the ring
        // gets a single stroke and each glyph a double one.
        strokePaint.setShadowLayer(strokeScale * 1.4f, -strokeScale * 0.3f, strokeScale * 0.5f, Obdhak.shadowColor);

        Path ringPath = new Path();
        ringPath.addOval(ringRect, Path.Direction.CW);

        Path cameraPath = new Path();
        cameraPath.addRoundRect(frameRect, scaleFactor * 4, scaleFactor * 4, Path.Direction.CW);
        cameraPath.addOval(lensRect, Path.Direction.CW);
        cameraPath.addOval(dotRect, Path.Direction.CW);

        // Same frame and dot as the camera, but with square corners and no lens. It adds a curve
        // from the frame's left edge at 55 to its right edge at 56.
        Path picturePath = new Path();
        picturePath.addRect(frameRect, Path.Direction.CW);
        picturePath.addOval(dotRect, Path.Direction.CW);
        picturePath.moveTo(scaleFactor * 24, scaleFactor * 55);
        picturePath.cubicTo(scaleFactor * 60, scaleFactor * 34, scaleFactor * 48, scaleFactor * 68, scaleFactor * 78, scaleFactor * 56);

        Bitmap cameraIcon = Bitmap.createBitmap(buttonSize, buttonSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cameraIcon);
        strokePaint.setStrokeWidth(strokeScale);
        canvas.drawPath(ringPath, strokePaint);
        strokePaint.setStrokeWidth(strokeScale * 2);
        canvas.drawPath(cameraPath, strokePaint);

        Bitmap pickerIcon = Bitmap.createBitmap(buttonSize, buttonSize, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(pickerIcon);
        strokePaint.setStrokeWidth(strokeScale);
        canvas.drawPath(ringPath, strokePaint);
        strokePaint.setStrokeWidth(strokeScale * 2);
        canvas.drawPath(picturePath, strokePaint);

        // The camera button ends offset above the middle and the picker starts offset below it.
        // With button 426: offset 53, tops at 481 and 1013, a gap of 106.
        int middle = height / 2;
        int offset = buttonSize / 8;

        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        ImageButton cameraButton = new ImageButton(this);
        cameraButton.setLayoutParams(new FrameLayout.LayoutParams(buttonSize, buttonSize));
        ((FrameLayout.LayoutParams)cameraButton.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
        ((FrameLayout.LayoutParams)cameraButton.getLayoutParams()).setMargins(0, middle - buttonSize - offset, 0, 0);
        cameraButton.setBackgroundColor(Color.TRANSPARENT);
        cameraButton.setImageBitmap(cameraIcon);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchCamera();
            }
        });

        ImageButton pickerButton = new ImageButton(this);
        pickerButton.setLayoutParams(new FrameLayout.LayoutParams(buttonSize, buttonSize));
        ((FrameLayout.LayoutParams)pickerButton.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
        ((FrameLayout.LayoutParams)pickerButton.getLayoutParams()).setMargins(0, middle + offset, 0, 0);
        pickerButton.setBackgroundColor(Color.TRANSPARENT);
        pickerButton.setImageBitmap(pickerIcon);
        pickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });

        frameLayout.addView(cameraButton);
        frameLayout.addView(pickerButton);

        // getLayoutDirection exists from API 17; earlier devices keep the left-to-right default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            isLtr = getWindow().getDecorView().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR;

        // Started only after isLtr is resolved, because the task passes it to setupLayout.
        // createLayout returns without waiting for the task.
        new StatusBarHeightTask().execute();

        return frameLayout;
    }

    private void launchCamera() {
        try {
            // The temp file goes in the app's external cache directory. On failure the stack trace
            // is printed and photoFile keeps its previous value.
            photoFile = File.createTempFile("clf_photo", null, getExternalCacheDir());
            photoUri = Uri.fromFile(photoFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The intent is sent only if some app can handle it and a target file exists; otherwise
        // the click does nothing.
        if (cameraIntent.resolveActivity(getPackageManager()) != null && photoFile != null) {
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // Request code 200 identifies the camera in onActivityResult.
            startActivityForResult(cameraIntent, 200);
        }
    }

    private void pickImage() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        // Request code 100 identifies the picker; the chooser gets an empty title.
        startActivityForResult(Intent.createChooser(pick, ""), 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // getUri stays null for a cancelled or unknown request, yet SetkaActivity is still
        // started. In that case it receives no data and isCamera is false.
        Uri getUri = null;
        boolean photoResult = false;
        if (requestCode == 200) {
            if (resultCode == Activity.RESULT_OK) {
                // The photo is taken from the Uri passed as EXTRA_OUTPUT, not from data, which may
                // be null for a capture.
                getUri = photoUri; photoResult = true;
            }
        } else if (requestCode == 100) {
            // For the picker, the chosen content Uri arrives in the result intent.
            if (resultCode == Activity.RESULT_OK) getUri = data.getData();
        }
        Intent setkaIntent = new Intent(this, SetkaActivity.class);
        setkaIntent.setData(getUri);
        setkaIntent.putExtra("isCamera", photoResult);
        startActivity(setkaIntent);
        // These animations come from Obdhak; ReklActivity uses the backward pair when it closes.
        overridePendingTransition(Obdhak.slideInForward, Obdhak.slideOutForward);
    }
}

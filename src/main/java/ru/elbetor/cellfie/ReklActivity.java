/*
 * Shows an ad centered above a row of bottom buttons, or a drawn logo screen when the network is
 * flagged as down. Sizes, icons, colors and the background come from static Obdhak fields that
 * PoehaliActivity fills. onCreate builds the shared close button once, each onStart rebuilds the
 * whole layout, and onStop destroys the ad view. A successful load enables the eye and reload
 * buttons and marks a new snapshot as due. The eye button then alternates between the ad and a
 * generated view built from that snapshot, cycling through seven view types and two grid sizes. A
 * failed load clears Obdhak.networkConnected and recreates the screen.
 */
package ru.elbetor.cellfie;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Random;

/**
 * Shows a 300x250 ad with a button that swaps a generated view over it. When
 * Obdhak.networkConnected is false it shows a static logo screen instead.
 */
public class ReklActivity extends AppCompatActivity {

    /**
     * screenWidth is the short side, and adAreaHeight is the long side minus one icon; both come
     * from Obdhak.
     */
    private int screenWidth, buttonSize, adAreaHeight;
    /**
     * Holds Obdhak.strokeScale, not the display density. It equals the density on smaller screens
     * and 1.3 times it on large ones, which scales the ad area and stroke widths together.
     */
    private float density;

    private FrameLayout adContainer;
    /**
     * closeButton is created once in onCreate and moved between layouts. eyeButton and
     * reloadButton are rebuilt with each ad layout.
     */
    private ImageButton eyeButton, closeButton, reloadButton;
    private ImageView loadingIcon;
    private View currentView;
    private AdView adView;
    AdRequest adRequest;

    private Animation spinAnimation, fadeAnimation;
    /**
     * needsReload is true after each load until createView takes the snapshot. showingAd is true
     * while the ad, rather than a generated view, is in the container.
     */
    private boolean needsReload, showingAd;

    /**
     * adWidth and adHeight are the ad's pixel size. modeIndex picks the grid size and viewIndex
     * the view type for the next toggle.
     */
    private int adWidth, adHeight, modeIndex, viewIndex;
    private float adScale;

    Random random;

    /**
     * Obdhak.useFront stays true while the view is built. A fresh snapshot of the ad container goes
     * to Obdhak.frontBitmap only once per loaded ad. An index outside 0..6 returns null.
     */
    private synchronized View createView(int viewIndex) {
        Obdhak.useFront = true;
        if (needsReload) {
            Bitmap bmp = Bitmap.createBitmap(adWidth, adHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            // The container is drawn while the ad is still visible, because toggleView calls this
            // before hiding the ad. The container's extra 2 * density rows fall outside the
            // bitmap.
            adContainer.draw(canvas);
            Obdhak.frontBitmap = Bitmap.createBitmap(bmp, 0, 0, adWidth, adHeight);
            needsReload = false;
        }
        View result = null;
        switch (viewIndex) {
            // Case order matches viewIndex, which toggleView steps down from 6 to 0 and then
            // wraps.
            case 0: result = new SquareGridView(this); break;
            case 1: result = new TilePathView(this); break;
            case 2: result = new CellGridView(this); break;
            case 3: result = new OffsetTileView(this); break;
            case 4: result = new TriangleGridView(this); break;
            case 5: result = new CircleGridView(this); break;
            case 6: result = new TripleTileView(this); break;
        }
        Obdhak.useFront = false;
        return result;
    }

    private FrameLayout createLogoLayout() {
        // Logo geometry is in fiftieths of the icon size. The bitmap is 240 by 72 units, so with
        // iconSize 213 it is 1022 by 306 pixels.
        float scale = buttonSize / 50f;

        Paint strokePaint = new Paint();
        strokePaint.setColor(Obdhak.paperColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density * 1.4f);
        strokePaint.setAntiAlias(true);
        strokePaint.setShadowLayer(density * 1.4f, -density * 0.3f, density * 0.5f, Obdhak.shadowColor);
        Paint crossPaint = new Paint();
        crossPaint.setColor(Color.RED);
        crossPaint.setStyle(Paint.Style.STROKE);
        crossPaint.setStrokeWidth(density * 2.6f);
        crossPaint.setAntiAlias(true);
        crossPaint.setShadowLayer(density * 1.4f, -density * 0.3f, density * 0.5f, Obdhak.shadowColor);
        Bitmap bitmap = Bitmap.createBitmap((int)(240 * scale), (int)(72 * scale), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Left part: a rounded outline with an inner rectangle and a small rounded bar near its
        // bottom.
        canvas.drawRoundRect(new RectF(14 * scale, 6 * scale, 48 * scale, 66 * scale), 4 * scale, 4 * scale, strokePaint);
        canvas.drawRect(new RectF(17 * scale, 12 * scale, 45 * scale, 54 * scale), strokePaint);
        canvas.drawRoundRect(new RectF(25 * scale, 58 * scale, 37 * scale, 61 * scale), scale, scale, strokePaint);
        Path path = new Path();
        path.moveTo(224 * scale, 62 * scale);
        path.lineTo(164 * scale, 62 * scale);
        // Four arcs form a bumpy outline on the right, closed by the straight baseline from 224 to
        // 164 at height 62.
        path.addArc(new RectF(150 * scale, 34 * scale, 178 * scale, 62 * scale), 90, 170);
        path.addArc(new RectF(161 * scale, 17 * scale, 191 * scale, 47 * scale), 170, 140);
        path.addArc(new RectF(182 * scale, 10 * scale, 226 * scale, 54 * scale), 210, 158);
        path.addArc(new RectF(210 * scale, 34 * scale, 238 * scale, 62 * scale), 280, 170);
        canvas.drawPath(path, strokePaint);
        Paint textPaint = new Paint();
        textPaint.setTextSize(16 * scale);
        textPaint.setColor(Obdhak.paperColor);
        textPaint.setTypeface(null);
        textPaint.setShadowLayer(density * 1.6f, -density * 0.3f, density * 0.5f, Obdhak.shadowColor);
        canvas.drawText("//www.", 166 * scale, 51 * scale, textPaint);
        // A left-pointing arrow runs from the right part to the left part, crossed by a red X
        // between units 98 and 118.
        canvas.drawLine(143 * scale, 36 * scale, 68 * scale, 36 * scale, strokePaint);
        canvas.drawLine(78 * scale, 26 * scale, 68 * scale, 36 * scale, strokePaint);
        canvas.drawLine(78 * scale, 46 * scale, 68 * scale, 36 * scale, strokePaint);
        canvas.drawLine(98 * scale, 26 * scale, 118 * scale, 46 * scale, crossPaint);
        canvas.drawLine(118 * scale, 26 * scale, 98 * scale, 46 * scale, crossPaint);

        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // onStart has already detached closeButton from any earlier parent, so adding it here does
        // not throw.
        frameLayout.addView(closeButton);

        ImageView logoView = new ImageView(this);
        logoView.setLayoutParams(new FrameLayout.LayoutParams((int)(240 * scale), (int)(72 * scale)));
        ((FrameLayout.LayoutParams)logoView.getLayoutParams()).gravity = Gravity.CENTER;
        logoView.setImageBitmap(bitmap);

        frameLayout.addView(logoView);

        return frameLayout;
    }

    private FrameLayout createAdLayout() {

        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        frameLayout.addView(closeButton);

        int margin = Obdhak.buttonBottomMargin;
        eyeButton = new ImageButton(this);
        eyeButton.setLayoutParams(new FrameLayout.LayoutParams(buttonSize, buttonSize));
        ((FrameLayout.LayoutParams)eyeButton.getLayoutParams()).setMargins(
                (screenWidth - buttonSize) / 2, 0, 0, margin);
        ((FrameLayout.LayoutParams)eyeButton.getLayoutParams()).gravity = Gravity.BOTTOM;
        eyeButton.setBackgroundColor(Color.TRANSPARENT);
        eyeButton.setImageBitmap(Obdhak.eyeIcon);
        eyeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleView();
            }
        });
        // Both the eye and reload buttons stay disabled and tinted until onAdLoaded enables them.
        eyeButton.setEnabled(false);
        eyeButton.setColorFilter(Obdhak.inactiveColor);

        frameLayout.addView(eyeButton);

        reloadButton = new ImageButton(this);
        reloadButton.setLayoutParams(new FrameLayout.LayoutParams(buttonSize, buttonSize));
        ((FrameLayout.LayoutParams)reloadButton.getLayoutParams()).setMargins(
                Obdhak.forwardOffset, 0, 0, margin);
        ((FrameLayout.LayoutParams)reloadButton.getLayoutParams()).gravity = Gravity.BOTTOM;
        reloadButton.setBackgroundColor(Color.TRANSPARENT);
        reloadButton.setImageBitmap(Obdhak.refreshIcon);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadAd();
            }
        });
        reloadButton.setEnabled(false);
        reloadButton.setColorFilter(Obdhak.inactiveColor);

        frameLayout.addView(reloadButton);

        loadingIcon = new ImageView(this);
        loadingIcon.setLayoutParams(new FrameLayout.LayoutParams(buttonSize, buttonSize));
        ((FrameLayout.LayoutParams)loadingIcon.getLayoutParams()).gravity = Gravity.CENTER;
        loadingIcon.setImageBitmap(Obdhak.progressRingIcon);
        // Spins until onAdLoaded hides it. spinAnimation must be loaded before this method runs,
        // which onStart does.
        loadingIcon.startAnimation(spinAnimation);

        frameLayout.addView(loadingIcon);

        adScale = 1f;
        // 300x250 dp times density, here Obdhak.strokeScale. At density 3 on a 1080x1920 screen
        // this gives 900x750, adx 90, adAreaHeight 1707 and ady 478.
        adWidth = (int)(300f * density);
        adHeight = (int)(250f * density);
        int adx = (screenWidth - adWidth) / 2;
        int ady = (adAreaHeight - adHeight) / 2;
        adContainer = new FrameLayout(this);
        adContainer.setLayoutParams(new FrameLayout.LayoutParams(
                adWidth, adHeight + (int)(2f * density)));
        ((FrameLayout.LayoutParams)adContainer.getLayoutParams()).setMargins(adx, ady, 0, 0);
        adContainer.setBackgroundColor(Color.TRANSPARENT);

        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        adRequest = new AdRequest.Builder().build();

        // The ratio of strokeScale to the real density is 1.0 on smaller screens and 1.3 on large
        // ones, so the AdView, laid out in real dp, is enlarged to match adWidth and adHeight. At
        // real density 2 on a large screen, 600x500 pixels scale by 1.3 to 780x650, equal to 300
        // and 250 times 2.6.
        float scaleRel = adScale * density / Obdhak.screenDensity;

        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setScaleX(scaleRel);
        adView.setScaleY(scaleRel);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                loadingIcon.setVisibility(View.INVISIBLE);
                loadingIcon.clearAnimation();
                // On a reload the view is already a child, and removing it first avoids adding a
                // view that still has a parent. On the first load, removeView finds nothing to
                // remove.
                if (adView != null) adContainer.removeView(adView);
                adContainer.addView(adView);
                adView.setVisibility(View.VISIBLE);
                adView.startAnimation(fadeAnimation);
                eyeButton.setEnabled(true);
                eyeButton.setColorFilter(Color.TRANSPARENT);
                reloadButton.setEnabled(true);
                reloadButton.setColorFilter(Color.TRANSPARENT);
                // Marks the new ad for snapshotting at the next toggle.
                needsReload = true;
            }
            @Override
            public void onAdFailedToLoad(int code) {
                // recreate runs onCreate and onStart again, and with this flag false onStart
                // builds the logo layout.
                Obdhak.networkConnected = false;
                recreate();
            }
        });

        adView.loadAd(adRequest);

        frameLayout.addView(adContainer);

        return frameLayout;
    }

    private void toggleView() {
        if (showingAd) {
            switch (modeIndex) {
                // Mode 0 uses 6 by 5 cells, each a fifth of the ad height less 3.6 units. At
                // density 3 each cell is (250 - 3.6) * 3 * 0.2 = 147.84 px, so five rows take
                // 739.2 of an adHeight of 750. Mode 1 halves the cell and doubles both counts.
                case 0: Obdhak.frontColumns = 6; Obdhak.frontRows = 5; Obdhak.frontCellSize = ((adScale * 250f) - 3.6f) * density * 0.2f; break;
                case 1: Obdhak.frontColumns = 12; Obdhak.frontRows = 10; Obdhak.frontCellSize = ((adScale * 250f) - 3.6f) * density * 0.1f; break;
            }
            // Built before the ad is hidden, so the snapshot in createView still captures the ad.
            currentView = createView(viewIndex);
            adContainer.addView(currentView);
            adView.setVisibility(View.INVISIBLE);
            // While a generated view covers the ad, close and reload are disabled; only the eye
            // button stays active to return.
            closeButton.setEnabled(false);
            closeButton.setColorFilter(Obdhak.inactiveColor);
            reloadButton.setEnabled(false);
            reloadButton.setColorFilter(Obdhak.inactiveColor);
            // Modes alternate and view types count down, wrapping from 0 to 6, so each toggle
            // shows the next type with the other grid size.
            if (modeIndex == 0) modeIndex = 1; else modeIndex = 0;
            if (viewIndex == 0) viewIndex = 6; else viewIndex--;
            showingAd = false;
        } else {
            // Drops the generated view; the next toggle builds a new one.
            adContainer.removeView(currentView);
            adView.setVisibility(View.VISIBLE);
            closeButton.setEnabled(true);
            closeButton.setColorFilter(Color.TRANSPARENT);
            reloadButton.setEnabled(true);
            reloadButton.setColorFilter(Color.TRANSPARENT);
            showingAd = true;
        }
    }

    private void reloadAd() {
        adView.setVisibility(View.INVISIBLE);
        eyeButton.setEnabled(false);
        eyeButton.setColorFilter(Obdhak.inactiveColor);
        reloadButton.setEnabled(false);
        reloadButton.setColorFilter(Obdhak.inactiveColor);
        // onAdLoaded sets this again. The eye button stays disabled until then, so no snapshot is
        // taken of a hidden ad.
        needsReload = true;
        loadingIcon.setVisibility(View.VISIBLE);
        loadingIcon.startAnimation(spinAnimation);
        // Reuses the request built in createAdLayout.
        adView.loadAd(adRequest);
    }

    private void closeActivity() {
        finish();
        overridePendingTransition(Obdhak.slideInBackward, Obdhak.slideOutBackward);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reuses the gradient background that PoehaliActivity stored, so Obdhak must be filled
        // before this screen opens.
        getWindow().setBackgroundDrawable(Obdhak.background);

        screenWidth = Obdhak.screenWidth;
        buttonSize = Obdhak.iconSize;
        // The ad area is the long side less one icon row for the bottom buttons.
        adAreaHeight = Obdhak.screenHeight - buttonSize;
        density = Obdhak.strokeScale;

        showingAd = true;

        // Created once and kept for the life of the activity; onStart moves it into each new
        // layout.
        closeButton = new ImageButton(this);
        closeButton.setLayoutParams(new FrameLayout.LayoutParams(buttonSize, buttonSize));
        ((FrameLayout.LayoutParams)closeButton.getLayoutParams()).setMargins(
                Obdhak.backOffset, 0, 0, Obdhak.buttonBottomMargin);
        ((FrameLayout.LayoutParams)closeButton.getLayoutParams()).gravity = Gravity.BOTTOM;
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setImageBitmap(Obdhak.backIcon);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // the close button is shared by both layouts and may still sit in the previous one
        if (closeButton.getParent() != null)
            ((ViewGroup) closeButton.getParent()).removeView(closeButton);
        // The layout is built anew with the ad uncovered, so the overlay state and close start over.
        showingAd = true;
        closeButton.setEnabled(true);
        closeButton.setColorFilter(Color.TRANSPARENT);
        // A failed load clears this flag and recreates the activity, so the next onStart takes the
        // logo branch.
        if (Obdhak.networkConnected) {
            // Loaded before createAdLayout, which starts spinAnimation on the loading icon
            // straight away.
            spinAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
            fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.adv);

            setContentView(createAdLayout());

            random = new Random();
            // Chosen after the layout is set; toggleView first reads these values once an ad has
            // loaded. viewIndex starts within 0..3 and then steps down through all seven types.
            modeIndex = random.nextInt(2);
            viewIndex = random.nextInt(4);
        } else {
            setContentView(createLogoLayout());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart builds a new ad view each time, so the old one is released with its load.
        if (adView != null) adView.destroy();
    }
}

/*
 * Keeps process-wide drawing state in static fields and builds shared paints, icon bitmaps and
 * shape paths from it. setupLayout must run first, once iconSize, strokeScale, screenWidth and
 * margin are set. It derives unitSize, creates the three paints, picks direction-dependent
 * offsets, arrows and slide animations, and then calls buildIcons. buildIcons keeps changing
 * linePaint's width and accentPaint's colour as it draws, so each icon depends on drawing order.
 * The path helpers place shapes at the origin using only a bounds' size, and computeAverageColors
 * reduces a grid of cells over frontBitmap or baseBitmap to one colour each.
 */
package ru.elbetor.cellfie;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;

public final class Obdhak extends Application {

    static float frontCellSize;
    static boolean imageSaved = false, largeScreen = false, avatarMode = false, useFront, networkConnected = false;

    static Bitmap avatarBitmap, backgroundBitmap, frontBitmap, baseBitmap, cardBitmap, avatarPreviewBitmap;
    static Bitmap minusIcon, plusIcon, menuIcon, collapseIcon, refreshIcon, eyeIcon, chevronIcon, minimizeIcon, addSmallIcon, progressRingIcon, overlayBackground, overlayButtonBitmap, checkIcon, forwardIcon, backIcon, adIcon;
    static int inset, margin, spacing, forwardOffset, backOffset, statusBarHeight, textBoxUnit, cellCols, buttonBottomMargin, baseColumns, baseRows, frontColumns, frontRows, iconSize, slideInForward, slideOutForward, slideInBackward, slideOutBackward, screenHeight, avatarSize, screenWidth;
    static float baseCellSize, screenDensity, unitSize, strokeScale, textSize, radiusScale, textOffsetFactor;
    static Rect previewRect, cropFrame, inputRect;
    static Paint linePaint, strokePaint, accentPaint;
    static Drawable background;
    /**
     * paperColor is the stroke colour of every shared paint and of the chevron paint, and the end
     * colour of the progress ring gradient; shadowColor tints the shadow layer of the shared
     * paints, the chevron paint and the overlay cell paint.
     */
    static int paperColor = Color.rgb(255, 253, 247), shadowColor = Color.argb(230, 18, 16, 0), inactiveColor = Color.GRAY;

    /**
     * Puts vertices at the top and bottom centres, with the side corners 24.5% of the height from
     * each end; 100x100 bounds give (50,0), (100,24.5), (100,75.5), (50,100), (0,75.5), (0,24.5).
     */
    static Path hexagonPath(RectF bounds) {
        float sideHalf = bounds.width() * 0.5F;
        float cornerY = bounds.height() * 0.245F;
        float width = bounds.width();
        float height = bounds.height();
        Path path = new Path();
        path.moveTo(sideHalf, 0);
        path.lineTo(width, cornerY);
        path.lineTo(width, height - cornerY);
        path.lineTo(sideHalf, height);
        path.lineTo(0, height - cornerY);
        path.lineTo(0, cornerY);
        path.close();
        return path;
    }

    /**
     * shape 0 gives a diamond and 1 a quadrilateral whose bottom-left corner is raised by half
     * the width. Any other value gives the same shape with the bottom-right corner raised. For
     * 40x100 bounds the raised corner sits at y 80. Coordinates start at the origin, not at
     * bounds.left/top.
     */
    static Path polygonPath(RectF bounds, int shape) {
        float width = bounds.width();
        float height = bounds.height();
        // right and bottom are the half-width and half-height; shape 0 uses both as the diamond's
        // middle points, while the other shapes reuse right as the vertical lift of one bottom
        // corner.
        float right = width * 0.5F;
        float bottom = height * 0.5F;
        if (shape == 0) {
            Path path = new Path();
            path.moveTo(right, 0);
            path.lineTo(width, bottom);
            path.lineTo(right, height);
            path.lineTo(0, bottom);
            path.close();
            return path;
        } else if (shape == 1) {
            Path path = new Path();
            path.moveTo(0, 0);
            path.lineTo(width, 0);
            path.lineTo(width, height);
            path.lineTo(0, height - right);
            path.close();
            return path;
        } else {
            Path path = new Path();
            path.moveTo(0, 0);
            path.lineTo(width, 0);
            path.lineTo(width, height - right);
            path.lineTo(0, height);
            path.close();
            return path;
        }
    }

    // Coordinates are given on a 48-unit grid scaled by unitSize.
    static void buildIcons() {
        // Needs setupLayout to have created strokePaint, linePaint and accentPaint and set
        // unitSize. Each round icon gets the same outline circle of radius iconSize/2 minus 4
        // units, i.e. 20 of 48 units: iconSize 96 gives unitSize 2 and a 40 px radius.
        minusIcon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        new Canvas(minusIcon).drawCircle(iconSize * 0.5F, iconSize * 0.5F, iconSize * 0.5F - unitSize * 4F, strokePaint);
        // A stroke width set on linePaint carries over to every later drawing until it is set
        // again, so this 2.7 also applies to the plus strokes, 2.5 applies to menu and collapse,
        // 2.2 to refresh, and so on down the method.
        linePaint.setStrokeWidth(strokeScale * 2.7F);
        new Canvas(minusIcon).drawLine(unitSize * 15F, unitSize * 24F, unitSize * 33F, unitSize * 24F, linePaint);
        plusIcon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        new Canvas(plusIcon).drawCircle(iconSize * 0.5F, iconSize * 0.5F, iconSize * 0.5F - unitSize * 4F, strokePaint);
        new Canvas(plusIcon).drawLine(unitSize * 15F, unitSize * 24F, unitSize * 33F, unitSize * 24F, linePaint);
        new Canvas(plusIcon).drawLine(unitSize * 24F, unitSize * 15F, unitSize * 24F, unitSize * 33F, linePaint);
        menuIcon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        new Canvas(menuIcon).drawCircle(iconSize * 0.5F, iconSize * 0.5F, iconSize * 0.5F - unitSize * 4F, strokePaint);
        linePaint.setStrokeWidth(strokeScale * 2.5F);
        new Canvas(menuIcon).drawLine(unitSize * 15F, unitSize * 18F, unitSize * 33F, unitSize * 18F, linePaint);
        new Canvas(menuIcon).drawLine(unitSize * 15F, unitSize * 24F, unitSize * 33F, unitSize * 24F, linePaint);
        new Canvas(menuIcon).drawLine(unitSize * 15F, unitSize * 30F, unitSize * 33F, unitSize * 30F, linePaint);
        collapseIcon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        new Canvas(collapseIcon).drawCircle(iconSize * 0.5F, iconSize * 0.5F, iconSize * 0.5F - unitSize * 4F, strokePaint);
        new Canvas(collapseIcon).drawLine(unitSize * 15F, unitSize * 18F, unitSize * 24.5F, unitSize * 24F, linePaint);
        new Canvas(collapseIcon).drawLine(unitSize * 23.5F, unitSize * 24F, unitSize * 33F, unitSize * 18F, linePaint);
        new Canvas(collapseIcon).drawLine(unitSize * 15F, unitSize * 30F, unitSize * 33F, unitSize * 30F, linePaint);
        refreshIcon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        new Canvas(refreshIcon).drawCircle(iconSize * 0.5F, iconSize * 0.5F, iconSize * 0.5F - unitSize * 4F, strokePaint);
        linePaint.setStrokeWidth(strokeScale * 2.2F);
        // The two 150° arcs lie on a circle of radius 10 units centred at (24,24) and leave 30°
        // gaps. Each pair of short lines draws an arrowhead at one arc's starting point, near
        // (14,24) and (34,24).
        new Canvas(refreshIcon).drawArc(new RectF(unitSize * 14F, unitSize * 14F, unitSize * 34F, unitSize * 34F), 0F, 150F, false, linePaint);
        new Canvas(refreshIcon).drawLine(unitSize * 10F, unitSize * 19F, unitSize * 14F, unitSize * 24.5F, linePaint);
        new Canvas(refreshIcon).drawLine(unitSize * 13.5F, unitSize * 24.5F, unitSize * 20F, unitSize * 21F, linePaint);
        new Canvas(refreshIcon).drawArc(new RectF(unitSize * 14F, unitSize * 14F, unitSize * 34F, unitSize * 34F), 180F, 150F, false, linePaint);
        new Canvas(refreshIcon).drawLine(unitSize * 28.5F, unitSize * 26.5F, unitSize * 34.5F, unitSize * 23.5F, linePaint);
        new Canvas(refreshIcon).drawLine(unitSize * 34F, unitSize * 23.5F, unitSize * 38.5F, unitSize * 28F, linePaint);
        linePaint.setStrokeWidth(strokeScale * 2F);
        eyeIcon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        new Canvas(eyeIcon).drawCircle(iconSize * 0.5F, iconSize * 0.5F, iconSize * 0.5F - unitSize * 4F, strokePaint);
        new Canvas(eyeIcon).drawOval(new RectF(unitSize * 18F, unitSize * 15F, unitSize * 21F, unitSize * 22F), linePaint);
        new Canvas(eyeIcon).drawOval(new RectF(unitSize * 28F, unitSize * 15F, unitSize * 31F, unitSize * 22F), linePaint);
        new Canvas(eyeIcon).drawArc(new RectF(unitSize * 8F, 0, unitSize * 40F, unitSize * 36F), 26F, 127F, false, linePaint);
        // The chevron uses its own half-transparent paint (alpha 130, width 10 strokeScale); the
        // shared paints are not touched by it.
        Paint paint = new Paint();
        paint.setColor(paperColor);
        paint.setAlpha(130);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeScale * 10F);
        paint.setAntiAlias(true);
        paint.setShadowLayer(strokeScale * 1.6F, -strokeScale * 0.3F, strokeScale * 0.5F, shadowColor);
        chevronIcon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(chevronIcon);
        Path path = new Path();
        // The path is left open: it runs from (11,4) to the tip at (30,24) and back to (11,44), so
        // only two strokes are drawn.
        path.moveTo(unitSize * 11F, unitSize * 4F);
        path.lineTo(unitSize * 30F, unitSize * 24F);
        path.lineTo(unitSize * 11F, unitSize * 44F);
        canvas.drawPath(path, paint);
        // These small bitmaps are 0.6 of iconSize, truncated to int. iconSize 96 gives 57 px,
        // about 28.5 units, so lines between 8 and 22 units fit inside.
        minimizeIcon = Bitmap.createBitmap((int)(iconSize * 0.6F), (int)(iconSize * 0.6F), Bitmap.Config.ARGB_8888);
        Canvas canvas1 = new Canvas(minimizeIcon);
        linePaint.setStrokeWidth(strokeScale * 2F);
        canvas1.drawLine(unitSize * 8F, unitSize * 15F, unitSize * 22F, unitSize * 15F, linePaint);
        addSmallIcon = Bitmap.createBitmap((int)(iconSize * 0.6F), (int)(iconSize * 0.6F), Bitmap.Config.ARGB_8888);
        Canvas small = new Canvas(addSmallIcon);
        small.drawLine(unitSize * 8F, unitSize * 15F, unitSize * 22F, unitSize * 15F, linePaint);
        small.drawLine(unitSize * 15F, unitSize * 8F, unitSize * 15F, unitSize * 22F, linePaint);
        progressRingIcon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas progressCanvas = new Canvas(progressRingIcon);
        int color = Color.rgb(37, 122, 131);
        // With two colours the sweep gradient fades from teal to paperColor over one full turn
        // around the icon centre; ringPaint has no shadow layer.
        SweepGradient gradient = new SweepGradient(iconSize * 0.5F, iconSize * 0.5F, color, paperColor);
        Paint ringPaint = new Paint();
        ringPaint.setShader(gradient);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeScale * 1.8F);
        ringPaint.setAntiAlias(true);
        progressCanvas.drawCircle(iconSize * 0.5F, iconSize * 0.5F, iconSize * 0.5F - unitSize * 4F, ringPaint);
        // The overlay background is four times iconSize while unit is one eighth of iconSize, so it
        // spans 32 units. With iconSize 96 that is 384 px and a unit of 12.
        int iconSizeScaled = iconSize * 4;
        float half = iconSizeScaled * 0.5F;
        float unit = iconSize * 0.125F;
        overlayBackground = Bitmap.createBitmap(iconSizeScaled, iconSizeScaled, Bitmap.Config.ARGB_8888);
        Canvas overlayCanvas = new Canvas(overlayBackground);
        Paint cellPaint = new Paint();
        cellPaint.setColor(Color.rgb(13, 89, 95));
        cellPaint.setShadowLayer(strokeScale * 1.4F, -strokeScale * 0.3F, strokeScale * 0.5F, shadowColor);
        cellPaint.setAntiAlias(true);
        overlayCanvas.drawRoundRect(new RectF(strokeScale * 2F, strokeScale * 1F, iconSizeScaled - strokeScale * 4F, iconSizeScaled - strokeScale * 3F), strokeScale * 3F, strokeScale * 3F, cellPaint);
        // The divider, 2 units in from each side, splits the overlay into an upper half holding
        // clockPath (y 3 to 13) and a lower half holding wheelPath (y 20.2 to 27.8).
        overlayCanvas.drawLine(unit * 2F, half, iconSizeScaled - unit * 2F, half, strokePaint);
        linePaint.setStrokeWidth(strokeScale * 1.8F);
        Path clockPath = new Path();
        // clockPath is an oval crossed by its horizontal and vertical diameters, plus two
        // quadratic curves bending towards the centre at (9.5, 8).
        clockPath.addOval(new RectF(unit * 3.5F, unit * 3F, unit * 15.5F, unit * 13F), Path.Direction.CW);
        clockPath.moveTo(unit * 3.5F, unit * 8F);
        clockPath.lineTo(unit * 15.5F, unit * 8F);
        clockPath.moveTo(unit * 9.5F, unit * 3F);
        clockPath.lineTo(unit * 9.5F, unit * 13F);
        clockPath.moveTo(unit * 5F, unit * 4.6F);
        clockPath.quadTo(unit * 9.5F, unit * 8F, unit * 14F, unit * 4.6F);
        clockPath.moveTo(unit * 5F, unit * 11.4F);
        clockPath.quadTo(unit * 9.5F, unit * 8F, unit * 14F, unit * 11.4F);
        overlayCanvas.drawPath(clockPath, linePaint);
        Path wheelPath = new Path();
        wheelPath.addRect(new RectF(unit * 4.5F, unit * 20.2F, unit * 14.5F, unit * 27.8F), Path.Direction.CW);
        wheelPath.addCircle(unit * 12.5F, unit * 22.2F, unit * 0.6F, Path.Direction.CW);
        wheelPath.moveTo(unit * 4.5F, unit * 24.5F);
        wheelPath.cubicTo(unit * 10F, unit * 21F, unit * 10F, unit * 27F, unit * 14.5F, unit * 25F);
        overlayCanvas.drawPath(wheelPath, linePaint);
        linePaint.setStrokeWidth(strokeScale * 2F);
        overlayButtonBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas buttonCanvas = new Canvas(overlayButtonBitmap);
        buttonCanvas.drawCircle(iconSize * 0.5F, iconSize * 0.5F, iconSize * 0.5F - unitSize * 4F, strokePaint);
        // Button and check marks use unit, an 8-unit grid over iconSize, not the 48-unit grid of
        // unitSize. For example, 2.8 unit equals 16.8 unitSize.
        buttonCanvas.drawLine(unit * 2.8F, unit * 4F, unit * 5.5F, unit * 4F, linePaint);
        buttonCanvas.drawLine(unit * 4F, unit * 2.5F, unit * 2.5F, unit * 4.1F, linePaint);
        buttonCanvas.drawLine(unit * 2.5F, unit * 3.9F, unit * 4F, unit * 5.5F, linePaint);
        // From here on accentPaint is green with a 3.3 stroke and stays that way after buildIcons
        // returns. adIcon, drawn earlier in setupLayout, keeps the red 3.2 style.
        accentPaint.setStrokeWidth(strokeScale * 3.3F);
        accentPaint.setColor(Color.rgb(19, 195, 69));
        checkIcon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas checkCanvas = new Canvas(checkIcon);
        // The check box is a rounded square inset 9 of 48 units on every side, with a 5
        // strokeScale corner radius.
        checkCanvas.drawRoundRect(new RectF(unitSize * 9F, unitSize * 9F, iconSize - unitSize * 9F, iconSize - unitSize * 9F), strokeScale * 5F, strokeScale * 5F, strokePaint);
        checkCanvas.drawLine(unit * 2.3F, unit * 3.7F, unit * 3.8F, unit * 5.3F, accentPaint);
        checkCanvas.drawLine(unit * 3.6F, unit * 5.3F, unit * 5.7F, unit * 2.8F, accentPaint);
    }

    static void setupLayout(boolean isLtr) {
        // unitSize maps the 48-unit icon grid to pixels, so iconSize 96 gives 2. Both arrow
        // factories and buildIcons read it, so it is set before any drawing.
        unitSize = iconSize / 48F;
        // All three paints are created afresh on each call with the same shadow, so calling
        // setupLayout again discards the width and colour changes buildIcons made.
        strokePaint = new Paint();
        strokePaint.setColor(paperColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeScale);
        strokePaint.setAntiAlias(true);
        strokePaint.setShadowLayer(strokeScale * 1.4F, -strokeScale * 0.3F, strokeScale * 0.5F, shadowColor);
        linePaint = new Paint();
        linePaint.setColor(paperColor);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(strokeScale * 2.8F);
        linePaint.setAntiAlias(true);
        linePaint.setShadowLayer(strokeScale * 1.4F, -strokeScale * 0.3F, strokeScale * 0.5F, shadowColor);
        accentPaint = new Paint();
        accentPaint.setColor(Color.rgb(178, 24, 72));
        accentPaint.setStyle(Paint.Style.STROKE);
        accentPaint.setStrokeWidth(strokeScale * 3.2F);
        accentPaint.setAntiAlias(true);
        accentPaint.setShadowLayer(strokeScale * 1.4F, -strokeScale * 0.3F, strokeScale * 0.5F, shadowColor);
        if (isLtr) {
            // Left to right, the forward slot sits at the far edge, e.g. screenWidth 1080,
            // iconSize 96 and margin 16 give 968. The arrows and slide animations swap with the
            // direction.
            forwardOffset = (screenWidth - iconSize) - margin;
            backOffset = margin;
            forwardIcon = createForwardIcon(false);
            backIcon = createBackwardIcon(false);
            adIcon = createForwardIcon(true);
            slideInForward = R.anim.in_from_right;
            slideOutForward = R.anim.out_to_left;
            slideInBackward = R.anim.in_from_left;
            slideOutBackward = R.anim.out_to_right;
        } else {
            // Right to left mirrors the slots: forward sits at margin and back at the far edge,
            // forwardIcon and adIcon point left, and the slide animations swap sides.
            forwardOffset = margin;
            backOffset = (screenWidth - iconSize) - margin;
            forwardIcon = createBackwardIcon(false);
            backIcon = createForwardIcon(false);
            adIcon = createBackwardIcon(true);
            slideInForward = R.anim.in_from_left;
            slideOutForward = R.anim.out_to_right;
            slideInBackward = R.anim.in_from_right;
            slideOutBackward = R.anim.out_to_left;
        }
        // buildIcons runs after the arrow icons are drawn; had it run before them, they would pick
        // up its final linePaint width and the green accentPaint.
        buildIcons();
    }

    // Averages the pixel colour of each cell, shrunk by the inset on every side.
    static int[][] computeAverageColors(RectF[][] rects) {
        int cols, rows;
        Bitmap bitmap;
        // useFront selects which bitmap and grid size are sampled. rects must have at least that
        // many rows and columns.
        if (useFront) {
            bitmap = frontBitmap;
            cols = frontColumns;
            rows = frontRows;
        } else {
            bitmap = baseBitmap;
            cols = baseColumns;
            rows = baseRows;
        }
        Bitmap[][] bitmaps = new Bitmap[rows][cols];
        int[][] colors = new int[rows][cols];
        // Every crop takes its size from rects[1][1], so rects[1][1] must be non-null and all
        // cells are cut to that size. A 60x60 cell with inset 5 gives 50x50 crops.
        int h = (int) rects[1][1].height() - inset * 2;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (rects[i][j] == null) {
                    bitmaps[i][j] = null;
                    continue;
                }
                int w = (int) rects[1][1].width() - inset * 2;
                // Each crop starts at the cell's truncated left and top plus inset.
                // Bitmap.createBitmap throws IllegalArgumentException if the crop reaches past the
                // source bitmap.
                bitmaps[i][j] = Bitmap.createBitmap(bitmap, (int) rects[i][j].left + inset, (int) rects[i][j].top + inset, w, h);
            }
        }
        int w = bitmaps[1][1].getWidth();
        int h1 = bitmaps[1][1].getHeight();
        // count is shared because all crops are the same size. The int channel sums stay in range
        // for up to 8,421,504 pixels per cell at 255 each.
        int count = w * h1;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (bitmaps[i][j] != null) {
                    int totalR = 0, totalG = 0, totalB = 0;
                    for (int x = 0; x < w; x++) {
                        for (int y = 0; y < h1; y++) {
                            int pixel = bitmaps[i][j].getPixel(x, y);
                            totalR = totalR + Color.red(pixel);
                            totalG = totalG + Color.green(pixel);
                            totalB = totalB + Color.blue(pixel);
                        }
                    }
                    // Integer division truncates, so a 50x50 crop (count 2500) with a red sum of
                    // 400,000 gives 160. Alpha is ignored and Color.rgb makes the result opaque.
                    int r = totalR / count;
                    int g = totalG / count;
                    int b = totalB / count;
                    colors[i][j] = Color.rgb(r, g, b);
                } else {
                    // 0 is transparent black, so a skipped cell differs from every sampled colour,
                    // which always has alpha 255.
                    colors[i][j] = 0;
                }
            }
        }
        return colors;
    }

    /**
     * accent chooses accentPaint over linePaint.
     */
    static Bitmap createForwardIcon(boolean accent) {
        // Draws the common outline circle and a right-pointing chevron whose tip is at x 31 on the
        // 48-unit grid. The two strokes overlap by one unit (y 23.5 to 24.5) at the tip. Width and
        // colour come from the paints' state at call time.
        Bitmap icon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        canvas.drawCircle(iconSize * 0.5F, iconSize * 0.5F, iconSize * 0.5F - unitSize * 4F, strokePaint);
        if (accent) {
            canvas.drawLine(unitSize * 20F, unitSize * 13F, unitSize * 31F, unitSize * 24.5F, accentPaint);
            canvas.drawLine(unitSize * 31F, unitSize * 23.5F, unitSize * 20F, unitSize * 35F, accentPaint);
        } else {
            canvas.drawLine(unitSize * 20F, unitSize * 13F, unitSize * 31F, unitSize * 24.5F, linePaint);
            canvas.drawLine(unitSize * 31F, unitSize * 23.5F, unitSize * 20F, unitSize * 35F, linePaint);
        }
        return icon;
    }

    /**
     * Gives the same diamond as polygonPath with shape 0, at the origin: 40x20 bounds give (20,0),
     * (40,10), (20,20), (0,10).
     */
    static Path diamondPath(RectF bounds) {
        float centerX = bounds.width() * 0.5F;
        float centerY = bounds.height() * 0.5F;
        Path path = new Path();
        path.moveTo(centerX, 0);
        path.lineTo(bounds.width(), centerY);
        path.lineTo(centerX, bounds.height());
        path.lineTo(0, centerY);
        path.close();
        return path;
    }

    static Bitmap createBackwardIcon(boolean accent) {
        // Mirrors createForwardIcon about the grid's centre line x 24, so the tip moves from 31 to
        // 17 and the open ends from 20 to 28.
        Bitmap icon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        canvas.drawCircle(iconSize * 0.5F, iconSize * 0.5F, iconSize * 0.5F - unitSize * 4F, strokePaint);
        if (accent) {
            canvas.drawLine(unitSize * 28F, unitSize * 13F, unitSize * 17F, unitSize * 24.5F, accentPaint);
            canvas.drawLine(unitSize * 17F, unitSize * 23.5F, unitSize * 28F, unitSize * 35F, accentPaint);
        } else {
            canvas.drawLine(unitSize * 28F, unitSize * 13F, unitSize * 17F, unitSize * 24.5F, linePaint);
            canvas.drawLine(unitSize * 17F, unitSize * 23.5F, unitSize * 28F, unitSize * 35F, linePaint);
        }
        return icon;
    }

    /**
     * Builds a right triangle with its right angle at the bottom-right, reaching one unit past the
     * width and height: 40x30 bounds give (41,0), (41,31), (0,31).
     */
    static Path trianglePath(RectF bounds) {
        float right = bounds.width() + 1F;
        float bottom = bounds.height() + 1F;
        Path path = new Path();
        path.moveTo(right, 0);
        path.lineTo(right, bottom);
        path.lineTo(0, bottom);
        path.close();
        return path;
    }
}

/*
 * Builds a mosaic grid: for each cell it averages colour over two overlapping regions, then draws
 * the cell as a filled square with a triangle mark over it. Grid size and cell size come from
 * Obdhak's static fields, chosen by Obdhak.useFront. The constructor runs in a fixed order: cell
 * bounds, Obdhak.inset, both colour arrays from Obdhak.computeAverageColors, the shared triangle
 * path, the paints, and then cachedBitmap from renderBitmap. renderBitmap draws all shadows before
 * all fills. onDraw draws the same cells straight onto the view with the shadow paint, so there
 * each shape casts its own shadow.
 */
package ru.elbetor.cellfie;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * Draws a grid of cells. Each cell has a fill colour and a triangle mark in its inner colour, both
 * averaged from regions of the cell.
 */
final class TriangleGridView extends View {

    /**
     * Rendered once at the end of the constructor and never refreshed here, so it shows the
     * colours computed at construction.
     */
    Bitmap cachedBitmap;

    /**
     * Side of one square cell in pixels, and also the step between neighbouring cells, so cells
     * touch with no gap.
     */
    private final float cellSize;
    private final Path markPath;

    /**
     * Indexed [row][column], averaged over each cell's outerBounds; used for the square.
     */
    private final int[][] fillColors;

    /**
     * Indexed [row][column], averaged over innerBounds and used for the triangle;
     * Color.TRANSPARENT in an entry makes every draw skip that cell.
     */
    private final int[][] innerColors;

    private final int columns;

    private final int rows;

    private final Paint fillPaint;

    private final Paint shadowPaint;

    /**
     * Top-left 60% square of each cell; its left and top are also the cell's grid origin, which
     * every draw translates to.
     */
    private final RectF[][] outerBounds;

    private final RectF[][] innerBounds;

    private final RectF cellRect;

    /**
     * Starts at Obdhak.strokeScale and scales the shadow's blur, offset and the bitmap margin.
     */
    private float shadowSize = Obdhak.strokeScale;

    public TriangleGridView(final Context context) {
        super(context);

        if (Obdhak.useFront) {
            columns = Obdhak.frontColumns;
            rows = Obdhak.frontRows;
            cellSize = Obdhak.frontCellSize;
        } else {
            columns = Obdhak.baseColumns;
            // This branch always gives a square grid.
            rows = columns;
            cellSize = Obdhak.baseCellSize;
        }

        outerBounds = new RectF[rows][columns];
        innerBounds = new RectF[rows][columns];
        // One rect at the origin is shared by all cells. Each draw translates the canvas to the
        // cell's outerBounds corner instead.
        cellRect = new RectF(0, 0, cellSize, cellSize);

        // With cellSize 50 the outer region is 30 px wide and the inner one starts 20 px in.
        final float outerSize = cellSize * 0.6f;
        final float borderOffset = cellSize * 0.4f;
        for (int row = 0; row < rows; row++) {
            final float cellY = row * cellSize;
            for (int column = 0; column < columns; column++) {
                final float cellX = column * cellSize;
                outerBounds[row][column] = new RectF(cellX, cellY, cellX + outerSize, cellY + outerSize);
                // Inner bounds start at 40% of the cell and run 1 px past its right and bottom
                // edges, so they overlap the outer bounds by a band. With cellSize 50, outer is
                // 0..30 and inner is 20..51.
                innerBounds[row][column] = new RectF(cellX + borderOffset, cellY + borderOffset,
                        cellX + cellSize + 1, cellY + cellSize + 1);
            }
        }

        // Written to shared Obdhak state just before the colour averages are computed; truncated,
        // so cellSize 50 gives 5 and cellSize 8 gives 0.
        Obdhak.inset = (int) (cellSize * 0.1f);

        fillColors = Obdhak.computeAverageColors(outerBounds);
        innerColors = Obdhak.computeAverageColors(innerBounds);
        // Built once around the origin rect and shared by every cell, since each draw moves the
        // canvas to the cell instead of moving the path.
        markPath = Obdhak.trianglePath(cellRect);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        shadowPaint = new Paint();
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setAntiAlias(true);
        // Blur radius 1.4 times shadowSize, offset 0.3 left and 0.5 down: shadowSize 10 gives
        // radius 14, dx -3, dy 5.
        shadowPaint.setShadowLayer(
                shadowSize * 1.4f,
                    -shadowSize * 0.3f, shadowSize * 0.5f, Obdhak.shadowColor
        );
        // Shadow layers need software rendering
        setLayerType(View.LAYER_TYPE_SOFTWARE, shadowPaint);

        // Must come last: it reads both colour arrays, the path and the paints set up above.
        cachedBitmap = renderBitmap();
    }
    
    public Bitmap renderBitmap() {
        // Margin on every side for shadow spill past the grid. With shadowSize 10 it is 16 px, so
        // 5×5 cells of 40 px give a 232×232 bitmap.
        final int padding = (int) (shadowSize * 1.6f);
        // Grid span plus both margins, truncated to whole pixels.
        final int bmWidth = (int)(cellSize * columns + padding * 2);
        final int bmHeight = (int)(cellSize * rows + padding * 2);
        final Bitmap bitmap = Bitmap.createBitmap(bmWidth, bmHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);
        canvas.save();
        canvas.translate(padding, padding);
        // Shadows first so that no cell is covered by a neighbour's shadow
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                // A transparent inner colour marks an empty cell. The shadow pass and the fill
                // pass use the same test, so no shadow is drawn without its cell.
                if (innerColors[row][column] != Color.TRANSPARENT) {
                    canvas.save();
                    // Moves the canvas to the cell's corner (column × cellSize, row × cellSize) so
                    // the shared cellRect lands on this cell.
                    canvas.translate(outerBounds[row][column].left, outerBounds[row][column].top);
                    canvas.drawRect(cellRect, shadowPaint);
                    canvas.restore();
                }
            }
        }
        // Second pass: each cell's square, then its triangle on top, with one paint recoloured
        // between the two.
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                if (innerColors[row][column] != Color.TRANSPARENT) {
                    canvas.save();
                    canvas.translate(outerBounds[row][column].left, outerBounds[row][column].top);
                    fillPaint.setColor(fillColors[row][column]);
                    canvas.drawRect(cellRect, fillPaint);
                    fillPaint.setColor(innerColors[row][column]);
                    canvas.drawPath(markPath, fillPaint);
                    canvas.restore();
                }
            }
        }
        canvas.restore();
        return bitmap;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Color.TRANSPARENT);
        // Margin is 2 × strokeScale here, not the 1.6 × shadowSize used for the bitmap: with
        // strokeScale 10 that is 20 px against 16.
        final int padding = (int)(Obdhak.strokeScale * 2);
        canvas.save();
        canvas.translate(padding, padding);
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                if (innerColors[row][column] != Color.TRANSPARENT) {
                    canvas.save();
                    canvas.translate(outerBounds[row][column].left, outerBounds[row][column].top);
                    // Here the fills use shadowPaint in a single pass. Each rect and triangle
                    // casts its own shadow, and later cells can fall under that shadow.
                    shadowPaint.setColor(fillColors[row][column]);
                    canvas.drawRect(cellRect, shadowPaint);
                    shadowPaint.setColor(innerColors[row][column]);
                    canvas.drawPath(markPath, shadowPaint);
                    canvas.restore();
                }
            }
        }
        canvas.restore();
    }
}

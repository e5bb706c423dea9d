/*
 * Builds a grid picture of half-height cells, with every even row shifted left by half a cell.
 * Each cell is filled with a colour from Obdhak.computeAverageColors, and the grid is rendered
 * with a drop shadow into cachedBitmap. The constructor does its work in a fixed order: lay out
 * the rectangles, get the colours, set up the paints, then build the bitmap. onDraw paints the
 * same cells straight onto the view, and every pass skips a cell whose colour is 0.
 */
package ru.elbetor.cellfie;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Сетка из ячеек со сдвигом через ряд
 */
final class CellGridView extends View {

    private Paint fillPaint;
    private Paint strokePaint;
    private RectF[][] cells;
    private int[][] cellColors;
    private int rows, cols;
    private float cellSize;
    private float shadowRadius = Obdhak.strokeScale;

    /**
     * Built once at the end of the constructor; the creation screen reads it directly.
     */
    Bitmap cachedBitmap;

    public CellGridView(Context ctx) {

        super(ctx);

        final boolean useFront = Obdhak.useFront;
        final int origRows;
        if (useFront) {
            origRows = Obdhak.frontRows;
            rows = Obdhak.frontRows;
            cols = Obdhak.frontColumns;
            // Rows are only half a cell tall, so their count is doubled. The doubled count stays
            // in the shared Obdhak field while the colours and the bitmap are built, and the
            // original is restored at the end of the constructor.
            rows *= 2;
            cellSize = Obdhak.frontCellSize;
            Obdhak.frontRows = rows;
        } else {
            origRows = Obdhak.baseRows;
            rows = Obdhak.baseRows;
            cols = Obdhak.baseColumns;
            rows = cols * 2;
            cellSize = Obdhak.baseCellSize;
            Obdhak.baseRows = rows;
        }

        cells = new RectF[rows][cols];
        float halfRow = cellSize * 0.5f;
        float top, left, w;

        // Row i starts at y = i*halfRow. With cellSize 40, even row 2 spans y 40..61 with cells
        // from x 20 and 60, and odd row 3 spans y 60..81 with cells from x 0 and 40. The extra
        // pixel makes neighbours overlap so no seam shows.
        for (int i = 0; i < rows; i++) {
            top = i * halfRow;
            if (i % 2 == 0) {
                // The shifted slot for column 0 would start at x = -halfRow, so it gets no
                // rectangle.
                cells[i][0] = null;
                for (int j = 1; j < cols; j++) {
                    left = j * cellSize - halfRow;
                    cells[i][j] = new RectF(left, top, (left + cellSize + 1.0f), (top + halfRow + 1.0f));
                }
            } else {
                for (int j = 0; j < cols; j++) {
                    left = j * cellSize;
                    cells[i][j] = new RectF(left, top, (left + cellSize + 1.0f), (top + halfRow + 1.0f));
                }
            }
        }

        Obdhak.inset = (int) (cellSize * 0.15f);
        cellColors = Obdhak.computeAverageColors(cells);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setAntiAlias(true);
        strokePaint.setShadowLayer(shadowRadius * 1.4f, -shadowRadius * 0.3f, shadowRadius * 0.5f, Obdhak.shadowColor);
        // Software layer because hardware acceleration does not render shadow layers on shapes on
        // older Android versions.
        setLayerType(View.LAYER_TYPE_SOFTWARE, strokePaint);

        cachedBitmap = buildBitmap();

        if (useFront)
            Obdhak.frontRows = origRows;
        else
            Obdhak.baseRows = origRows;
    }

    /**
     * Вернёт картинку сетки с тенью
     */
    public Bitmap buildBitmap() {

        // The margin on every side keeps the shadow from being clipped. Height uses rows*0.5
        // because the rows are half-height.
        int halfCenter = (int) (shadowRadius * 1.6f);
        Bitmap result = Bitmap.createBitmap((int) (cellSize * cols + halfCenter * 2), (int) (cellSize * (rows * 0.5f) + halfCenter * 2),
                Bitmap.Config.ARGB_8888);
        Canvas buffer = new Canvas(result);
        buffer.drawColor(Color.TRANSPARENT);
        buffer.save();
        buffer.translate(halfCenter, halfCenter);

        // All shadows are drawn before any fill, so no cell's shadow lands on a neighbouring fill.
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (cellColors[i][j] != 0)
                    buffer.drawRect(cells[i][j], strokePaint);
            }
        }

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (cellColors[i][j] != 0) {
                    fillPaint.setColor(cellColors[i][j]);
                    buffer.drawRect(cells[i][j], fillPaint);
                }
            }
        }

        buffer.restore();

        return result;
    }

    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        canvas.drawColor(Color.TRANSPARENT);
        final int border = (int) (Obdhak.strokeScale * 2.0f);
        canvas.save();
        canvas.translate(border, border);

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (cellColors[i][j] != 0) {
                    strokePaint.setColor(cellColors[i][j]);
                    canvas.drawRect(cells[i][j], strokePaint);
                }
            }
        }

        canvas.restore();
    }
}

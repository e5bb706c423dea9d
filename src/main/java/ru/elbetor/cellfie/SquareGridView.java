/*
 * Divides the front or base dimensions into a plain grid of square cells, gets one color per cell
 * from Obdhak.computeAverageColors, and paints each cell as a filled rectangle. The constructor
 * sets up geometry, colors and paints, then renders the bitmap field. onDraw separately draws
 * every cell with the shadow-layered paint, recolored per cell and shifted by twice shadowSize.
 * There is no zero-color skip, so every cell is painted.
 */
package ru.elbetor.cellfie;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

final class SquareGridView extends View {

	private final float shadowSize;
	private final int rows, columns;
	private final float cellSize;
	private final RectF[][] cells;
	Bitmap bitmap;

	private final int[][] colors;
	private final Paint fillPaint, shadowPaint;

	public SquareGridView(Context context) {
		super(context);

		shadowSize = Obdhak.strokeScale;

		if (Obdhak.useFront) {
			columns = Obdhak.frontColumns;
			rows = Obdhak.frontRows;
			cellSize = Obdhak.frontCellSize;
		} else {
			rows = columns = Obdhak.baseColumns;
			cellSize = Obdhak.baseCellSize;
		}
		cells = new RectF[rows][columns];

		for (int i=0; i<rows; i++) {
			final float dy = cellSize * i;
			for (int j=0; j<columns; j++) {
				final float dx = j * cellSize;
				// Each rect is one pixel wider and taller than the cell pitch, so neighboring
				// squares overlap by one pixel.
				cells[i][j] = new RectF(
					dx,
					dy,
					dx + cellSize + 1,
					dy + cellSize + 1);
			}
		}

		Obdhak.inset = (int) (cellSize * 0.25f);

		colors = Obdhak.computeAverageColors(cells);

		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);

		shadowPaint = new Paint();
		shadowPaint.setStyle(Paint.Style.FILL);
		shadowPaint.setAntiAlias(true);
		shadowPaint.setShadowLayer(
			shadowSize * 1.4f,
			-shadowSize * 0.3f,
			shadowSize * 0.5f,
			Obdhak.shadowColor);
		// The view is put on a software layer so that the shadow layer on shadowPaint is drawn.
		setLayerType(View.LAYER_TYPE_SOFTWARE, shadowPaint);

		bitmap = renderBitmap();
	}

	public Bitmap renderBitmap() {
		// Truncated to whole pixels: strokeScale 5 gives 8, so ten 36-pixel columns make a bitmap
		// 376 pixels wide.
		final int shadowMargin = (int) (shadowSize * 1.6f);

		Bitmap bitmap = Bitmap.createBitmap(
			(int) (cellSize * columns + shadowMargin * 2),
			(int) (cellSize * rows + shadowMargin * 2),
			Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		canvas.drawColor(Color.TRANSPARENT);
		canvas.save();
		canvas.translate(shadowMargin, shadowMargin);

		// All shadows go down first, and the fill pass then covers any shadow that spills onto
		// neighboring squares.
		for (int i=0; i<rows; ++i)
			for (int j=0; j<columns; ++j)
				canvas.drawRect(cells[i][j], shadowPaint);

		for (int i=0; i<rows; ++i)
			for (int j=0; j<columns; ++j) {
				fillPaint.setColor(colors[i][j]);
				canvas.drawRect(cells[i][j], fillPaint);
			}

		canvas.restore();

		return bitmap;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.TRANSPARENT);

		final int embossMargin = (int) (shadowSize * 2.0f);
		canvas.save();
		canvas.translate(embossMargin, embossMargin);

		for (int i=0; i<rows; ++i)
			for (int j=0; j<columns; ++j) {
				// This recolors the shared shadowPaint, leaving it with the last cell's color
				// after each draw.
				shadowPaint.setColor(colors[i][j]);
				canvas.drawRect(cells[i][j], shadowPaint);
			}

		canvas.restore();
	}
}

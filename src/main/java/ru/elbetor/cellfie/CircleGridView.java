/*
 * Lays out a plain grid of equal square cells from either the front or the base dimensions held in
 * Obdhak's statics, gets one color per cell from Obdhak.computeAverageColors, and paints each cell
 * as a circle. The constructor sets the geometry, colors and paints first and then renders the
 * bitmap field, so everything renderBitmap reads must already be in place. renderBitmap draws
 * every shadow before any fill. onDraw draws only the shadow-layered paint, recolored per cell and
 * shifted by twice strokeScale.
 */
package ru.elbetor.cellfie;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

final class CircleGridView extends View {

	private final float shadowSize;
	private final int rows, columns;
	private final float cellSize;
	private final RectF[][] cells;
	/**
	 * Set once, by the constructor from renderBitmap.
	 */
	Bitmap bitmap;

	private final int[][] colors;
	private final Paint fillPaint, shadowPaint;

	public CircleGridView(Context context) {
		super(context);

		shadowSize = Obdhak.strokeScale;

		if (Obdhak.useFront) {
			columns = Obdhak.frontColumns;
			rows = Obdhak.frontRows;
			cellSize = Obdhak.frontCellSize;
		} else {
			// In the base case the grid is square, with the row count taken from baseColumns.
			rows = columns = Obdhak.baseColumns;
			cellSize = Obdhak.baseCellSize;
		}
		cells = new RectF[rows][columns];

		for (int i=0; i<rows; i++) {
			final float dy = cellSize * i;
			for (int j=0; j<columns; j++) {
				final float dx = j * cellSize;
				cells[i][j] = new RectF(
					dx,
					dy,
					dx + cellSize,
					dy + cellSize);
			}
		}

		// A quarter of a cell, e.g. 9 for a 36-pixel cell. Every view writes this shared static,
		// so the value from the view built last is the one that remains.
		Obdhak.inset = (int) (cellSize * 0.25f);

		colors = Obdhak.computeAverageColors(cells);

		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);

		shadowPaint = new Paint();
		shadowPaint.setStyle(Paint.Style.FILL);
		shadowPaint.setAntiAlias(true);
		// Blur and offsets scale with strokeScale: with 5, the blur is 7 and the shadow sits 1.5
		// left and 2.5 down.
		shadowPaint.setShadowLayer(
			shadowSize * 1.4f,
			-shadowSize * 0.3f,
			shadowSize * 0.5f,
			Obdhak.shadowColor);
		setLayerType(View.LAYER_TYPE_SOFTWARE, shadowPaint);

		bitmap = renderBitmap();
	}

	public Bitmap renderBitmap() {
		// The margin leaves room for the shadow blur. With strokeScale 5 it is 8, so ten 36-pixel
		// columns give a 376-pixel width.
		final int shadowMargin = (int) (shadowSize * 1.6f);

		Bitmap bitmap = Bitmap.createBitmap(
			(int) (cellSize * columns + shadowMargin * 2),
			(int) (cellSize * rows + shadowMargin * 2),
			Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		// Circles are slightly smaller than their cells: a 36-pixel cell with strokeScale 5 gives
		// a radius of 15.
		final float radius = 0.5f * (cellSize - Obdhak.strokeScale * 1.2f);

		canvas.drawColor(Color.TRANSPARENT);
		canvas.save();
		canvas.translate(shadowMargin, shadowMargin);

		for (int i=0; i<rows; ++i)
			for (int j=0; j<columns; ++j)
				canvas.drawCircle(
					cells[i][j].centerX(),
					cells[i][j].centerY(),
					radius,
					shadowPaint);

		// Fills come in a second pass, so no circle's shadow lands on top of a neighbor's fill.
		for (int i=0; i<rows; ++i)
			for (int j=0; j<columns; ++j) {
				fillPaint.setColor(colors[i][j]);
				canvas.drawCircle(
					cells[i][j].centerX(),
					cells[i][j].centerY(),
					radius,
					fillPaint);
			}

		canvas.restore();

		return bitmap;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final float radius = 0.5f * (cellSize - Obdhak.strokeScale * 1.2f);

		canvas.drawColor(Color.TRANSPARENT);

		final int embossMargin = (int) (Obdhak.strokeScale * 2.0f);
		canvas.save();
		canvas.translate(embossMargin, embossMargin);

		for (int i=0; i<rows; ++i)
			for (int j=0; j<columns; ++j) {
				// The shared shadowPaint is recolored per cell, so after a draw it holds the last
				// cell's color.
				shadowPaint.setColor(colors[i][j]);
				canvas.drawCircle(
					cells[i][j].centerX(),
					cells[i][j].centerY(),
					radius,
					shadowPaint);
			}

		canvas.restore();
	}
}

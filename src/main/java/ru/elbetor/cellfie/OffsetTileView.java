/*
 * Lays out staggered rows of tiles, where even rows shift half a cell left and leave their first
 * slot empty. It gets a color per slot from Obdhak.computeAverageColors and stamps one hexagon
 * path, built from cell [1][1], at each slot's top-left corner. Rows step slightly less than a
 * cell and tiles are taller than a cell, so consecutive rows overlap. The constructor builds
 * geometry, colors and paints before rendering the bitmap field. renderBitmap and onDraw both skip
 * slots whose color is 0.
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

final class OffsetTileView extends View {

	private final float shadowSize;
	private final int rows, columns;
	private final float cellSize;
	private final RectF[][] cells;
	Bitmap bitmap;

	private final int[][] colors;
	private final Path tilePath;
	private final Paint fillPaint, shadowPaint;

	public OffsetTileView(Context context) {
		super(context);

		shadowSize = Obdhak.strokeScale;

		final int yAlign;
		if (Obdhak.useFront) {
			columns = Obdhak.frontColumns;
			rows = Obdhak.frontRows;
			cellSize = Obdhak.frontCellSize;
			yAlign = 0;
		} else {
			columns = Obdhak.baseColumns;
			rows = columns;
			cellSize = Obdhak.baseCellSize;
			// The two extra pixels of cell height apply only to the base grid.
			yAlign = 2;
		}

		// A tile's height is cellSize plus shrinkage, and the row step loses that shrinkage spread
		// over rows−1 gaps, so the last tile ends at rows × cellSize. For example, cellSize 36
		// with 11 rows gives a shrinkage of 10 and a step of 35, so the last row's top is at 350
		// and its bottom at 396 = 11 × 36. rows must exceed 1, or the step divides by zero.
		final float shrinkage = cellSize / 3.6f;
		final float horizontal = 0.5f * cellSize;
		final float vertical  = cellSize - shrinkage / (rows - 1);
		final float height = cellSize + shrinkage;

		cells = new RectF[rows][columns];

		for (int i=0; i<rows; i++) {
			final float y = i * vertical;
			if (i % 2 == 0) {
				// even rows are shifted by half a cell and have no first tile
				cells[i][0] = null;
				for (int j=1; j<columns; j++) {
					// With cellSize 36 and j=1, the tile starts at x 18, half a cell in from the
					// tiles of odd rows.
					final float x = j * cellSize - horizontal;
					cells[i][j] = new RectF(
						x,
						y,
						x + cellSize + 1,
						y + height + yAlign);
				}
			} else {
				for (int j=0; j<columns; j++) {
					final float x = j * cellSize;
					cells[i][j] = new RectF(
						x,
						y,
						x +  cellSize + 1,
						y + height + yAlign);
				}
			}
		}

		Obdhak.inset = (int) (cellSize * 0.25f);

		colors = Obdhak.computeAverageColors(cells);

		// All tiles share one template shape because they all have the same size. Taking it from
		// [1][1] needs at least two rows and two columns.
		tilePath = Obdhak.hexagonPath(cells[1][1]);

		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);

		shadowPaint = new Paint();
		shadowPaint.setStyle(Paint.Style.FILL);
		shadowPaint.setAntiAlias(true);
		shadowPaint.setShadowLayer(
			shadowSize * 1.4f,
			-shadowSize * 0.3f,
			shadowSize * 0.5f,
			Obdhak.shadowColor);
		setLayerType(View.LAYER_TYPE_SOFTWARE, shadowPaint);

		bitmap = renderBitmap();
	}

	public Bitmap renderBitmap() {
		// This margin is kept as a float, so both the bitmap padding and the translation can be
		// fractional.
		final float shadowMargin = shadowSize * 1.6f;

		Bitmap bitmap = Bitmap.createBitmap(
			(int) (cellSize * columns + shadowMargin * 2),
			(int) (cellSize * rows + shadowMargin * 2),
			Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		canvas.drawColor(Color.TRANSPARENT);
		canvas.save();
		canvas.translate(shadowMargin, shadowMargin);

		for (int i=0; i<rows; ++i)
			for (int j=0; j<columns; ++j) {
				// A zero color marks a slot to skip. The null first slots of even rows are
				// dereferenced unless their color entries are 0.
				if (colors[i][j] != 0) {
					canvas.save();
					canvas.translate(
						cells[i][j].left,
						cells[i][j].top);
					canvas.drawPath(tilePath, shadowPaint);
					canvas.restore();
				}
			}

		// Fills are drawn only after every shadow, so no shadow covers a neighboring tile's fill.
		for (int i=0; i<rows; ++i)
			for (int j=0; j<columns; ++j) {
				if (colors[i][j] != 0) {
					fillPaint.setColor(colors[i][j]);
					canvas.save();
					canvas.translate(
						cells[i][j].left,
						cells[i][j].top);
					canvas.drawPath(tilePath, fillPaint);
					canvas.restore();
				}
			}

		canvas.restore();

		return bitmap;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.drawColor(Color.TRANSPARENT);

		final int embossMargin = (int) (Obdhak.strokeScale * 2.0f);
		canvas.save();
		canvas.translate(embossMargin, embossMargin);

		for (int i=0; i<rows; ++i)
			for (int j=0; j<columns; ++j) {
				if (colors[i][j] != 0) {
					shadowPaint.setColor(colors[i][j]);
					canvas.save();
					canvas.translate(
						cells[i][j].left,
						cells[i][j].top);
					canvas.drawPath(tilePath, shadowPaint);
					canvas.restore();
				}
			}

		canvas.restore();
	}
}

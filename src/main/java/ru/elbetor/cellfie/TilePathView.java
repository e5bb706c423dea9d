/*
 * Builds a diamond lattice of 2n−1 rows spaced half a cell apart, where odd rows shift half a cell
 * left and leave their first slot empty. It takes one color per slot from
 * Obdhak.computeAverageColors and stamps a diamond path, made from cell [1][1], at each slot.
 * While it builds, it writes the larger row count into Obdhak's front or base row field.
 * renderBitmap draws all shadows and then all fills, and onDraw redraws the shadow paint recolored
 * per slot; both skip slots whose color is 0.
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

final class TilePathView extends View {

	private final float shadowSize;
	private final int rows, columns;
	private final float cellSize;
	private final RectF[][] cells;
	Bitmap bitmap;

	private final int[][] colors;
	private final Path tilePath;
	private final Paint fillPaint, shadowPaint;

	public TilePathView(Context context) {
		super(context);

		shadowSize = Obdhak.strokeScale;

		final boolean useFront = Obdhak.useFront;
		final int savedRows;
		// the doubled row count is published while the tiles are built and restored at the end
		if (useFront) {
			savedRows = Obdhak.frontRows;
			columns = Obdhak.frontColumns;
			rows = Obdhak.frontRows * 2 - 1;
			cellSize = Obdhak.frontCellSize;
			Obdhak.frontRows = rows;
		} else {
			columns = Obdhak.baseColumns;
			// For example, 10 base columns give 19 rows.
			rows = columns * 2 - 1;
			cellSize = Obdhak.baseCellSize;
			Obdhak.baseRows = rows;
			savedRows = 0;
		}
		cells = new RectF[rows][columns];

		final float shift = 0.5f * cellSize;

		for (int i=0; i<rows; i++) {
			// Rows advance by half a cell, so tiles in consecutive rows overlap vertically by half
			// their height.
			final float dy = i * shift;
			if (i % 2 == 0) {
				for (int j=0; j<columns; j++) {
					final float dx = j * cellSize;
					cells[i][j] = new RectF(
						dx,
						dy,
						dx + cellSize + 1,
						dy + cellSize + 1);
				}
			} else {
				// odd rows are shifted by half a cell and have no first tile
				cells[i][0] = null;
				for (int j=1; j<columns; j++) {
					final float dx = j * cellSize - shift;
					cells[i][j] = new RectF(
						dx,
						dy,
						dx + cellSize + 1,
						dy + cellSize + 1);
				}
			}
		}

		Obdhak.inset = (int) (cellSize * 0.25f);

		colors = Obdhak.computeAverageColors(cells);

		// cells[1][1] is the first shifted tile, so the template needs at least two columns and a
		// source row count of at least 2.
		tilePath = Obdhak.diamondPath(cells[1][1]);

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

		// Only the front row count is put back; in the base case Obdhak.baseRows keeps the 2n−1
		// value set above.
		if (useFront) {
			Obdhak.frontRows = savedRows;
		}
	}

	public Bitmap renderBitmap() {
		final int shadowMargin = (int) (shadowSize * 1.6f);

		Bitmap bitmap = Bitmap.createBitmap(
			(int) (cellSize * columns + shadowMargin * 2),
			(int) (cellSize * (0.5f * (rows + 1)) + shadowMargin * 2),
			Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		canvas.drawColor(Color.TRANSPARENT);
		canvas.save();
		canvas.translate(shadowMargin, shadowMargin);

		for (int i=0; i<rows; ++i)
			for (int j=0; j<columns; ++j) {
				// The null first slots of odd rows are skipped here only when their color entry is
				// 0.
				if (colors[i][j] != 0) {
					canvas.save();
					canvas.translate(
						cells[i][j].left,
						cells[i][j].top);
					canvas.drawPath(tilePath, shadowPaint);
					canvas.restore();
				}
			}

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

		// The emboss shift is twice strokeScale, e.g. 10 for a strokeScale of 5.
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

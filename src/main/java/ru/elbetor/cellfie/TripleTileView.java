/*
 * Splits each slot of a staggered grid into three pieces: an upper half-height band and lower-left
 * and lower-right half-width parts. Each piece type has its own rect grid, its own color grid from
 * Obdhak.computeAverageColors and its own path from Obdhak.polygonPath. Even rows shift half a
 * cell left and leave their first slot empty, and the row step is shortened so that tall pieces in
 * adjacent rows overlap. renderBitmap and onDraw both draw every lower pair before any upper
 * piece, and shadows before colors, so upper pieces sit on top. A lower pair is drawn or skipped
 * together, based on the lower-right color alone.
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

final class TripleTileView extends View {

	private final float shadowSize;
	private final int rows, columns;
	private final float cellSize;
	private final RectF[][] upperCells, lowerLeftCells, lowerRightCells;
	Bitmap bitmap;

	private final int[][] upperColors, lowerLeftColors, lowerRightColors;
	private final Path upperPath, lowerLeftPath, lowerRightPath;
	private final Paint fillPaint, glowPaint, shadowPaint;

	public TripleTileView(Context context) {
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

		// For cellSize 36, shrinkage is about 7.83 and height about 43.83. With 10 rows the step
		// is 36 − 7.83/9 ≈ 35.13, so the last row ends near 9 × 35.13 + 43.83 ≈ 360 = 10 × 36
		// (before the 2-pixel pad). rows must exceed 1, or the step divides by zero.
		final float shrinkage = cellSize / 4.6f;
		final float horizontal = 0.5f * cellSize;
		final float vertical = 0.25f * cellSize;
		final float height = cellSize + shrinkage;
		final float rowStep = cellSize - shrinkage / (rows - 1);

		upperCells = new RectF[rows][columns];
		lowerLeftCells = new RectF[rows][columns];
		lowerRightCells = new RectF[rows][columns];

		for (int i=0; i<rows; i++) {
			final float y = i * rowStep;
			if (i % 2 == 0) {
				// even rows are shifted by half a cell and have no first tile
				upperCells[i][0] = null;
				lowerLeftCells[i][0] = null;
				lowerRightCells[i][0] = null;
				for (int j=1; j<columns; j++) {
					final float x = j * cellSize - horizontal;
					// The upper piece spans the full cell width and the top half of the height
					// plus a pixel, e.g. y to y+19 for cellSize 36.
					upperCells[i][j] = new RectF(
						x,
						y,
						x + cellSize + 0.5f,
						y + horizontal + 1);
					// Lower pieces start a quarter cell down (y+10 for cellSize 36), so they
					// overlap the lower half of the upper band. They reach the full tile height
					// plus two pixels, and left and right meet at the cell's horizontal midpoint.
					lowerLeftCells[i][j] = new RectF(
						x,
						y + vertical + 1,
						x + horizontal + 0.5f,
						y + height + 2);
					lowerRightCells[i][j] = new RectF(
						x + horizontal,
						y + vertical + 1,
						x + cellSize + 0.5f,
						y + height + 2);
				}
			} else {
				for (int j=0; j<columns; j++) {
					final float x = j * cellSize;
					upperCells[i][j] = new RectF(
						x,
						y,
						x + cellSize + 0.5f,
						y + horizontal + 1);
					lowerLeftCells[i][j] = new RectF(
						x,
						y + vertical + 1,
						x + horizontal + 0.5f,
						y + height + 2);
					lowerRightCells[i][j] = new RectF(
						x + horizontal,
						y + vertical + 1,
						x + cellSize + 0.5f,
						y + height + 2);
				}
			}
		}

		// This fraction is smaller than in the other views: 5 for a 36-pixel cell.
		Obdhak.inset = (int) (cellSize * 0.15f);

		upperColors = Obdhak.computeAverageColors(upperCells);
		lowerLeftColors = Obdhak.computeAverageColors(lowerLeftCells);
		lowerRightColors = Obdhak.computeAverageColors(lowerRightCells);

		// Each piece type gets its own path from its [1][1] template rect, with a distinct
		// argument of 0, 1 or 2. This needs at least two rows and two columns.
		upperPath = Obdhak.polygonPath(upperCells[1][1], 0);
		lowerLeftPath = Obdhak.polygonPath(lowerLeftCells[1][1], 1);
		lowerRightPath = Obdhak.polygonPath(lowerRightCells[1][1], 2);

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
		// glowPaint has a small blur and no offset, and only onDraw uses it.
		glowPaint = new Paint();
		glowPaint.setStyle(Paint.Style.FILL);
		glowPaint.setAntiAlias(true);
		glowPaint.setShadowLayer(
			shadowSize * 0.2f,
			0,
			0,
			Obdhak.shadowColor);
		// This second call replaces the layer paint given for shadowPaint; the view stays on a
		// software layer.
		setLayerType(View.LAYER_TYPE_SOFTWARE, glowPaint);

		bitmap = renderBitmap();
	}

	public Bitmap renderBitmap() {
		final int shadowMargin = (int) (shadowSize * 1.6f);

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
				// Lower-left pieces are gated on the lower-right color, so a lower-left piece is
				// still drawn while its partner's color is non-zero.
				if (lowerRightColors[i][j] != 0) {
					canvas.save();
					canvas.translate(
						lowerRightCells[i][j].left,
						lowerRightCells[i][j].top);
					canvas.drawPath(lowerRightPath, shadowPaint);
					canvas.restore();
					canvas.save();
					canvas.translate(
						lowerLeftCells[i][j].left,
						lowerLeftCells[i][j].top);
					canvas.drawPath(lowerLeftPath, shadowPaint);
					canvas.restore();
				}
			}

		// Upper shadows are laid after the lower shadows but before any fill, so no shadow darkens
		// a colored piece.
		for (int i=0; i<rows; ++i)
			for (int j=0; j<columns; ++j) {
				if (upperColors[i][j] != 0) {
					canvas.save();
					canvas.translate(
						upperCells[i][j].left,
						upperCells[i][j].top);
					canvas.drawPath(upperPath, shadowPaint);
					canvas.restore();
				}
			}

		for (int i=0; i<rows; ++i)
			for (int j=0; j<columns; ++j) {
				if (lowerRightColors[i][j] != 0) {
					fillPaint.setColor(lowerRightColors[i][j]);
					canvas.save();
					canvas.translate(
						lowerRightCells[i][j].left,
						lowerRightCells[i][j].top);
					canvas.drawPath(lowerRightPath, fillPaint);
					canvas.restore();
					fillPaint.setColor(lowerLeftColors[i][j]);
					canvas.save();
					canvas.translate(
						lowerLeftCells[i][j].left,
						lowerLeftCells[i][j].top);
					canvas.drawPath(lowerLeftPath, fillPaint);
					canvas.restore();
				}
			}

		// Upper fills go last, so the upper band covers the overlapping top of the lower pieces.
		for (int i=0; i<rows; ++i)
			for (int j=0; j<columns; ++j) {
				if (upperColors[i][j] != 0) {
					fillPaint.setColor(upperColors[i][j]);
					canvas.save();
					canvas.translate(
						upperCells[i][j].left,
						upperCells[i][j].top);
					canvas.drawPath(upperPath, fillPaint);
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

		// The shift is 1.6 × strokeScale, less than the 2 × used by the other views.
		final int embossMargin = (int) (Obdhak.strokeScale * 1.6f);
		canvas.save();
		canvas.translate(embossMargin, embossMargin);

		// This view never recolors shadowPaint, so the two shadow passes draw in its own color.
		// The glow passes that follow add the piece colors.
		for (int i=0; i<rows; ++i)
			for (int j=0; j<columns; ++j) {
				if (lowerRightColors[i][j] != 0) {
					canvas.save();
					canvas.translate(
						lowerRightCells[i][j].left,
						lowerRightCells[i][j].top);
					canvas.drawPath(lowerRightPath, shadowPaint);
					canvas.restore();
					canvas.save();
					canvas.translate(
						lowerLeftCells[i][j].left,
						lowerLeftCells[i][j].top);
					canvas.drawPath(lowerLeftPath, shadowPaint);
					canvas.restore();
				}
			}

		for (int i=0; i<rows; ++i)
			for (int j=0; j<columns; ++j) {
				if (upperColors[i][j] != 0) {
					canvas.save();
					canvas.translate(
						upperCells[i][j].left,
						upperCells[i][j].top);
					canvas.drawPath(upperPath, shadowPaint);
					canvas.restore();
				}
			}

		// The glow passes keep renderBitmap's lower-then-upper order, with each lower pair again
		// gated by the lower-right color.
		for (int i=0; i<rows; ++i)
			for (int j=0; j<columns; ++j) {
				if (lowerRightColors[i][j] != 0) {
					glowPaint.setColor(lowerRightColors[i][j]);
					canvas.save();
					canvas.translate(
						lowerRightCells[i][j].left,
						lowerRightCells[i][j].top);
					canvas.drawPath(lowerRightPath, glowPaint);
					canvas.restore();
					glowPaint.setColor(lowerLeftColors[i][j]);
					canvas.save();
					canvas.translate(
						lowerLeftCells[i][j].left,
						lowerLeftCells[i][j].top);
					canvas.drawPath(lowerLeftPath, glowPaint);
					canvas.restore();
				}
			}

		for (int i=0; i<rows; ++i)
			for (int j=0; j<columns; ++j) {
				if (upperColors[i][j] != 0) {
					glowPaint.setColor(upperColors[i][j]);
					canvas.save();
					canvas.translate(
						upperCells[i][j].left,
						upperCells[i][j].top);
					canvas.drawPath(upperPath, glowPaint);
					canvas.restore();
				}
			}

		canvas.restore();
	}
}

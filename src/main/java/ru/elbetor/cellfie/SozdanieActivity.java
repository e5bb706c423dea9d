/*
 * Runs the creation screen, which has two stacked layers. The edit layer holds a text field, a
 * hidden label and, at child index 2, either the plain preview or one pattern view. The zoom layer
 * holds ZoomPanel, which draws currentBitmap scaled by zoomScale. The flip button swaps the layers
 * with two animations, and the end of the outgoing animation calls applyTool to show the same
 * pattern on the other side. The forward button runs prepareResult, which stores the finished
 * bitmaps in Obdhak fields before starting SohranActivity. onCreate must set the sizes and
 * rectangles before buildLayout, because the inner views read them while being constructed.
 */
package ru.elbetor.cellfie;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Экран создания
 */
public class SozdanieActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Preview with shadow, set by PreviewView's constructor; it is the zoom panel's picture at
     * tool index 7.
     */
    private Bitmap defaultBitmap;
    /**
     * Shared by ZoomPanel drawing and prepareResult; it normally scales about the panel's centre.
     */
    private Matrix scaleMatrix;

    private OffsetTileView toolHexagon;
    private TripleTileView toolTriple;
    private ZoomPanel zoomPanel;
    private CircleGridView toolDot;
    private TriangleGridView toolTriangle;
    private SquareGridView toolCell;
    private TilePathView toolDiamond;
    private CellGridView cellGrid;
    private PreviewView previewView;

    private FrameLayout editLayer;
    private FrameLayout zoomLayer;
    private EditText inputEdit;
    private TextView labelText;
    /**
     * The picture ZoomPanel draws; applyTool replaces it while the zoom layer is showing.
     */
    private Bitmap currentBitmap;

    private float density, textSize, zoomScale;
    private Rect inputRect, previewRect, frameRect;
    /**
     * toolIndex is the next pattern applyTool will show, from 0 to 7.
     */
    private int toolIndex, previewSize, buttonSize;
    /**
     * True while the zoom layer is the one turned to the front.
     */
    private boolean showingResult;
    private AnimatorSet flipOutAnim, flipInAnim;

    /**
     * Вид с настройками масштаба
     */
    private final class ZoomPanel extends View {

        private ScaleGestureDetector scaleDetector; // поддержка масштабирования
        private FrameLayout controlsLayer; // слой с кнопками
        private float frameWidth, frameHeight, pivot;
        private float minScale, maxScale, pxPerScale, scaleStep; // масштабы
        private CharSequence areaLabel; // надпись с размером
        private TextView areaText;
        private int areaPx; // сторона в пикселях

        public ZoomPanel(Context ctx) {

            super(ctx);

            // Reads frameRect and zoomLayer from the activity, so both must exist before this
            // constructor runs.
            frameWidth = frameRect.width();
            frameHeight = frameRect.height();

            // масштабы

            final float widthRatio = 0.47f * Obdhak.textBoxUnit;
            final float ratioFactor;

            // The limits are matched so the size label spans 100..600 px. Large screens give
            // 0.11*909.01 ≈ 100 and 0.66*909.01 ≈ 600, and small screens give 0.13*769.23 ≈ 100
            // and 0.78*769.23 ≈ 600. One scaleStep is about 1 px either way.
            if (Obdhak.largeScreen) {
                minScale = 0.11f;
                maxScale = 0.66f;
                pxPerScale = 909.01f;
                zoomScale = maxScale;
                scaleStep = 0.0011f;
                ratioFactor = 2.4f;
            } else {
                minScale = 0.13f;
                maxScale = 0.78f;
                pxPerScale = 769.23f;
                zoomScale = maxScale;
                scaleStep = 0.0013f;
                ratioFactor = 1.7f;
            }

            areaPx = 600;
            areaLabel = areaPx + "\u00B2 px";

            Obdhak.textOffsetFactor = ratioFactor;

            currentBitmap = defaultBitmap;
            scaleMatrix = new Matrix();
            // Scaling about the same point on both axes keeps the square picture centred in the
            // panel.
            pivot = previewRect.width() * 0.5f;
            scaleMatrix.setScale(zoomScale, zoomScale, pivot, pivot);

            scaleDetector = new ScaleGestureDetector(ctx, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // The gesture factor multiplies the scale, and the scale is clamped first. The
                    // label is then derived from it and rounded, e.g. 0.5*769.23 + 0.5 gives 385.
                    zoomScale *= detector.getScaleFactor();
                    zoomScale = Math.max(minScale, Math.min(zoomScale, maxScale));
                    scaleMatrix.setScale(zoomScale, zoomScale, pivot, pivot);
                    areaPx = (int) (zoomScale * pxPerScale + 0.5f);
                    // The clamp guards against rounding pushing the label outside 100..600.
                    areaPx = Math.max(100, Math.min(areaPx, 600));
                    areaLabel = areaPx + "\u00B2 px";
                    areaText.setText(areaLabel);
                    // Only redraws this view; the label already changed through setText.
                    invalidate();
                    return true;
                }
            });

            // слой с кнопками управления областью

            controlsLayer = new FrameLayout(ctx);
            // The row is 5.4 button widths wide and centred in the frame, nudged left by one
            // density unit. Its top sits ratioFactor button heights above the frame's bottom edge.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (5.4f * widthRatio), (int) widthRatio);
            lp.setMargins(((int) ((frameWidth - 5.4f * widthRatio) * 0.5f - density)), (int) (frameHeight - ratioFactor * widthRatio), 0, 0);
            controlsLayer.setLayoutParams(lp);

            // кнопка минус

            ImageButton minusBtn = new ImageButton(ctx);
            minusBtn.setLayoutParams(new FrameLayout.LayoutParams((int) widthRatio, (int) widthRatio));
            minusBtn.setBackgroundColor(Color.TRANSPARENT);
            minusBtn.setImageBitmap(Obdhak.minimizeIcon);
            minusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    decreaseArea();
                }
            });
            controlsLayer.addView(minusBtn);

            // кнопка плюс

            ImageButton plusBtn = new ImageButton(ctx);
            lp = new FrameLayout.LayoutParams((int) widthRatio, (int) widthRatio);
            // The plus button's left edge is at 4.4 widths, and it ends at the row's 5.4-width
            // edge.
            lp.setMargins((int) (4.4 * widthRatio), 0, 0, 0);
            plusBtn.setLayoutParams(lp);
            plusBtn.setBackgroundColor(Color.TRANSPARENT);
            plusBtn.setImageBitmap(Obdhak.addSmallIcon);
            plusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    increaseArea();
                }
            });
            controlsLayer.addView(plusBtn);

            // счётчик размера

            areaText = new TextView(ctx);
            lp = new FrameLayout.LayoutParams((int) (2.8f * widthRatio), (int) widthRatio);
            // The counter spans 1.35 to 4.15 widths, between the minus button (0..1) and the plus
            // button (4.4..5.4).
            lp.setMargins((int) (1.35f * widthRatio), 0, 0, 0);
            areaText.setLayoutParams(lp);
            areaText.setBackgroundColor(Color.argb(25, 250, 245, 233));
            areaText.setSingleLine();
            areaText.setGravity(Gravity.CENTER);
            areaText.setTextColor(Obdhak.paperColor);
            areaText.setShadowLayer(density * 1.6f, -density * 0.3f, density * 0.5f, Obdhak.shadowColor);
            areaText.setTextSize(textSize);
            areaText.setText(areaLabel);
            controlsLayer.addView(areaText);

            // The controls go into zoomLayer beside this panel, so they flip with it but are not
            // drawn by it.
            zoomLayer.addView(controlsLayer);
        }

        /**
         * Уменьшение размера
         */
        private void decreaseArea() {

            // The counter and the scale move by one step each and are clamped separately, so at a
            // limit one of them may stop while the other still moves.
            areaPx--;
            areaPx = Math.max(100, Math.min(areaPx, 600));
            areaLabel = areaPx + "\u00B2 px";
            areaText.setText(areaLabel);

            zoomScale -= scaleStep;
            zoomScale = Math.max(minScale, Math.min(zoomScale, maxScale));
            scaleMatrix.setScale(zoomScale, zoomScale, pivot, pivot);

            invalidate();
        }

        /**
         * Увеличение размера
         */
        private void increaseArea() {

            areaPx++;
            areaPx = Math.max(100, Math.min(areaPx, 600));
            areaLabel = areaPx + "\u00B2 px";
            areaText.setText(areaLabel);

            // Same single step as decreaseArea, in the other direction.
            zoomScale += scaleStep;
            zoomScale = Math.max(minScale, Math.min(zoomScale, maxScale));
            scaleMatrix.setScale(zoomScale, zoomScale, pivot, pivot);

            invalidate();
        }

        @Override
        public void onDraw(Canvas canvas) {

            super.onDraw(canvas);

            canvas.drawColor(Color.TRANSPARENT);
            canvas.drawBitmap(currentBitmap, scaleMatrix, null);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Always returns true so the view keeps receiving the rest of each gesture after the
            // first touch.
            scaleDetector.onTouchEvent(ev);
            return true;
        }
    }

    /**
     * Вид с исходной картинкой и тенью
     */
    private final class PreviewView extends View {

        /**
         * Matches the 2-density-unit offset buildLayout subtracts from the preview margin, so the
         * image lands on previewRect.
         */
        private final int padding = (int) (density * 2.0f);
        private Bitmap bitmap;
        private Rect shadowRect;
        private Paint shadowPaint;

        public PreviewView(final Context ctx) {

            super(ctx);

            bitmap = Obdhak.baseBitmap;
            shadowRect = new Rect(padding, padding, bitmap.getWidth() + padding, bitmap.getHeight() + padding);

            shadowPaint = new Paint();
            shadowPaint.setShadowLayer(density * 1.4f, -density * 0.3f, density * 0.5f, Obdhak.shadowColor);
            setLayerType(View.LAYER_TYPE_SOFTWARE, shadowPaint);

            // Writes the activity's defaultBitmap, so this view must be built before ZoomPanel,
            // which copies that field.
            defaultBitmap = renderShadow();
        }

        /**
         * Вернёт картинку с тенью
         */
        public Bitmap renderShadow() {

            // Square bitmap with room for the padding on each side; the shadow rectangle goes
            // first so the image covers it.
            Bitmap result = Bitmap.createBitmap(bitmap.getWidth() + padding * 2, bitmap.getWidth() + padding * 2, Bitmap.Config.ARGB_8888);
            Canvas surface = new Canvas(result);
            surface.drawColor(Color.TRANSPARENT);
            surface.drawRect(shadowRect, shadowPaint);
            surface.drawBitmap(bitmap, padding, padding, null);

            return result;
        }

        @Override
        public void onDraw(Canvas canvas) {

            super.onDraw(canvas);

            canvas.drawColor(Color.TRANSPARENT);
            canvas.drawRect(shadowRect, shadowPaint);
            canvas.drawBitmap(bitmap, padding, padding, null);
        }
    }

    /**
     * Построение разметки экрана
     */
    private FrameLayout buildLayout() {

        // All four buttons sit this far above the bottom of the screen.
        int bottomMargin = Obdhak.buttonBottomMargin;

        FrameLayout parent = new FrameLayout(this);
        parent.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // кнопка закрытия экрана

        ImageButton close = new ImageButton(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        lp.setMargins(Obdhak.backOffset, 0, 0, bottomMargin);
        lp.gravity = Gravity.BOTTOM;
        close.setLayoutParams(lp);
        close.setBackgroundColor(Color.TRANSPARENT);
        close.setImageBitmap(Obdhak.backIcon);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitScreen();
            }
        });

        parent.addView(close);

        // кнопка перехода к сохранению

        ImageButton forward = new ImageButton(this);
        lp = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        lp.setMargins(Obdhak.forwardOffset, 0, 0, bottomMargin);
        lp.gravity = Gravity.BOTTOM;
        forward.setLayoutParams(lp);
        forward.setBackgroundColor(Color.TRANSPARENT);
        forward.setImageBitmap(Obdhak.forwardIcon);
        forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSave();
            }
        });

        parent.addView(forward);

        // кнопка смены варианта

        ImageButton variant = new ImageButton(this);
        lp = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        lp.setMargins(0, 0, 0, bottomMargin);
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        variant.setLayoutParams(lp);
        variant.setBackgroundColor(Color.TRANSPARENT);
        variant.setImageBitmap(Obdhak.eyeIcon);
        variant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyTool();
            }
        });

        parent.addView(variant);

        // кнопка переворота слоёв

        ImageButton flip = new ImageButton(this);
        lp = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        // Vertically centred on the preview. With frame top 100, preview top 40, preview width 300
        // and button 60, the margin is 100+40+120 = 260.
        lp.setMargins(0, frameRect.top + previewRect.top + (previewRect.width() - buttonSize) / 2, 0, 0);
        flip.setLayoutParams(lp);
        flip.setBackgroundColor(Color.TRANSPARENT);
        flip.setImageBitmap(Obdhak.chevronIcon);
        flip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipLayers();
            }
        });

        parent.addView(flip);

        // слой с инструментами

        editLayer = new FrameLayout(this);
        // editLayer and zoomLayer share this one LayoutParams object, so both cover the frame
        // rectangle exactly.
        lp = new FrameLayout.LayoutParams(frameRect.width(), frameRect.height());
        lp.setMargins(frameRect.left, frameRect.top, 0, 0);
        editLayer.setLayoutParams(lp);
        editLayer.setBackgroundColor(Color.TRANSPARENT);

        // слой с настройками масштаба

        zoomLayer = new FrameLayout(this);
        zoomLayer.setLayoutParams(lp);
        zoomLayer.setBackgroundColor(Color.TRANSPARENT);
        // Starts hidden; flipLayers makes it visible before animating it in.
        zoomLayer.setVisibility(View.INVISIBLE);

        // исходная картинка с тенью

        previewView = new PreviewView(this);
        lp = new FrameLayout.LayoutParams(previewSize, previewSize);
        // This lp, sized previewSize square, is shared by the preview, the zoom panel and every
        // pattern view, so all of them occupy the same spot.
        lp.setMargins(previewRect.left - (int) (density * 2.0f), previewRect.top - (int) (density * 2.0f), 0, 0);
        previewView.setLayoutParams(lp);

        // настройки масштаба

        zoomPanel = new ZoomPanel(this);
        zoomPanel.setLayoutParams(lp);
        zoomPanel.setBackgroundColor(Color.TRANSPARENT);
        zoomLayer.addView(zoomPanel);

        // варианты картинки

        toolCell = new SquareGridView(this);
        toolCell.setLayoutParams(lp);

        toolHexagon = new OffsetTileView(this);
        toolHexagon.setLayoutParams(lp);

        toolDot = new CircleGridView(this);
        toolDot.setLayoutParams(lp);

        toolTriangle = new TriangleGridView(this);
        toolTriangle.setLayoutParams(lp);

        toolTriple = new TripleTileView(this);
        toolTriple.setLayoutParams(lp);

        toolDiamond = new TilePathView(this);
        toolDiamond.setLayoutParams(lp);

        cellGrid = new CellGridView(this);
        cellGrid.setLayoutParams(lp);

        // поле ввода

        inputEdit = new EditText(this);
        lp = new FrameLayout.LayoutParams(inputRect.width(), inputRect.height());
        lp.setMargins(inputRect.left, inputRect.top, 0, 0);
        inputEdit.setLayoutParams(lp);
        inputEdit.setBackgroundColor(Color.TRANSPARENT);
        inputEdit.setSingleLine();
        inputEdit.setGravity(Gravity.CENTER);
        inputEdit.setBackground(createBorderDrawable());
        inputEdit.setTextColor(Obdhak.paperColor);
        inputEdit.setShadowLayer(density * 1.6f, -density * 0.3f, density * 0.5f, Obdhak.shadowColor);
        inputEdit.setTextSize(textSize);
        inputEdit.setHint("...");
        inputEdit.setHintTextColor(Obdhak.paperColor);
        inputEdit.setPadding((int) (density * 5.0f), 0, (int) (density * 4.0f), 0);

        // поле с надписью

        labelText = new TextView(this);
        // Shares the text field's layout, so the label sits exactly over it when prepareResult
        // swaps them.
        labelText.setLayoutParams(lp);
        labelText.setBackgroundColor(Color.TRANSPARENT);
        labelText.setSingleLine();
        labelText.setGravity(Gravity.CENTER);
        labelText.setTextSize(textSize);
        labelText.setTextColor(Obdhak.paperColor);
        labelText.setShadowLayer(density * 2.0f, -density * 0.3f, density * 0.5f, Obdhak.shadowColor);
        labelText.setVisibility(View.INVISIBLE);

        // картинка на позиции 2 заменяется в applyTool()

        editLayer.addView(inputEdit, 0);
        editLayer.addView(labelText, 1);
        editLayer.addView(previewView, 2);

        // Inserting the layers at the front keeps the buttons, added earlier, drawn above them.
        parent.addView(editLayer, 0);
        parent.addView(zoomLayer, 1);

        parent.bringChildToFront(flip);

        return parent;
    }

    /**
     * Нарисовать обводку для текста
     */
    private Drawable createBorderDrawable() {

        Rect rect = Obdhak.inputRect;
        // Inset by two density units so the 1.2-unit stroke and its shadow stay inside the bitmap.
        RectF shape = new RectF(density * 2.0f, density * 2.0f, rect.width() - density * 2.0f, rect.height() - density * 2.0f);
        Paint inputPaint = new Paint();
        inputPaint.setColor(Obdhak.paperColor);
        inputPaint.setStyle(Paint.Style.STROKE);
        inputPaint.setStrokeWidth(density * 1.2f);
        // 179 of 255, about 70% opacity.
        inputPaint.setAlpha(179);
        inputPaint.setAntiAlias(true);
        inputPaint.setShadowLayer(density * 1.4f, -density * 0.3f, density * 0.5f, Obdhak.shadowColor);
        Bitmap bmp = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        Canvas layer = new Canvas(bmp);
        layer.drawRoundRect(shape, density * 3.0f, density * 3.0f, inputPaint);

        return new BitmapDrawable(getResources(), bmp);
    }

    /**
     * Переключение слоёв
     */
    private void flipLayers() {

        // applyTool has already advanced past the pattern on screen. Stepping back one, with 0
        // wrapping to 7, makes the applyTool call at the end of flipOutAnim show that same pattern
        // on the other layer.
        toolIndex--;
        if (toolIndex < 0)
            toolIndex = 7;

        // The incoming layer is made visible before its animation starts. The outgoing one is
        // hidden only when flipInAnim ends, so both are visible during the flip.
        if (showingResult) {
            showingResult = false;
            flipOutAnim.setTarget(zoomLayer);
            flipInAnim.setTarget(editLayer);
            flipOutAnim.start();
            editLayer.setVisibility(View.VISIBLE);
            flipInAnim.start();
        } else {
            showingResult = true;
            flipOutAnim.setTarget(editLayer);
            flipInAnim.setTarget(zoomLayer);
            flipOutAnim.start();
            zoomLayer.setVisibility(View.VISIBLE);
            flipInAnim.start();
        }
    }

    /**
     * Показ следующего варианта картинки
     */
    private void applyTool() {

        // Clearing from index 2 frees the pattern view, since a view still attached to a parent
        // cannot be added again.
        int childCount = editLayer.getChildCount();

        if (childCount > 2)
            editLayer.removeViews(2, childCount - 2);

        // Cycle order: cell, hexagon, diamond, grid, dot, triangle, triple, then the plain preview
        // at 7, after which it wraps to 0.
        switch (toolIndex) {

            // On the zoom side, only currentBitmap changes and the edit layer's picture slot stays
            // empty. Flipping back re-adds the matching view.
            case 0:
                if (showingResult) {
                    currentBitmap = toolCell.bitmap;
                    zoomPanel.invalidate();
                } else
                    editLayer.addView(toolCell, 2);
                toolIndex++;
                break;

            case 1:
                if (showingResult) {
                    currentBitmap = toolHexagon.bitmap;
                    zoomPanel.invalidate();
                } else
                    editLayer.addView(toolHexagon, 2);
                toolIndex++;
                break;

            case 2:
                if (showingResult) {
                    currentBitmap = toolDiamond.bitmap;
                    zoomPanel.invalidate();
                } else
                    editLayer.addView(toolDiamond, 2);
                toolIndex++;
                break;

            case 3:
                if (showingResult) {
                    currentBitmap = cellGrid.cachedBitmap;
                    zoomPanel.invalidate();
                } else
                    editLayer.addView(cellGrid, 2);
                toolIndex++;
                break;

            case 4:
                if (showingResult) {
                    currentBitmap = toolDot.bitmap;
                    zoomPanel.invalidate();
                } else
                    editLayer.addView(toolDot, 2);
                toolIndex++;
                break;

            case 5:
                if (showingResult) {
                    currentBitmap = toolTriangle.cachedBitmap;
                    zoomPanel.invalidate();
                } else
                    editLayer.addView(toolTriangle, 2);
                toolIndex++;
                break;

            case 6:
                if (showingResult) {
                    currentBitmap = toolTriple.bitmap;
                    zoomPanel.invalidate();
                } else
                    editLayer.addView(toolTriple, 2);
                toolIndex++;
                break;

            // исходная картинка (состояние по умолчанию)

            case 7:
                if (showingResult) {
                    currentBitmap = defaultBitmap;
                    zoomPanel.invalidate();
                } else
                    editLayer.addView(previewView, 2);
                // Wraps so the next call starts the cycle again at the square grid.
                toolIndex = 0;
                break;
        }
    }

    /**
     * Подготовка картинок для экрана сохранения
     */
    private void prepareResult() {

        // The save screen learns which of the two result kinds was produced.
        Obdhak.avatarMode = showingResult;
        Rect src, dst;

        if (showingResult) {

            // The final image is the whole currentBitmap stretched to sz x sz, where sz is the
            // size label, not the on-screen scale.
            int sz = zoomPanel.areaPx;
            src = new Rect(0, 0, currentBitmap.getWidth(), currentBitmap.getHeight());
            dst = new Rect(0, 0, sz, sz);
            // The preview copy is previewSize*zoomScale square. With previewSize 305 and zoomScale
            // 0.5 that is 152 px. It is drawn scaled from the origin, with no pivot.
            Bitmap result = Bitmap.createBitmap((int) (previewSize * zoomScale), (int) (previewSize * zoomScale),
                    Bitmap.Config.ARGB_8888);
            Canvas layer = new Canvas(result);
            layer.drawColor(Color.TRANSPARENT);

            scaleMatrix.setScale(zoomScale, zoomScale);
            layer.drawBitmap(currentBitmap, scaleMatrix, null);
            Obdhak.avatarPreviewBitmap = result;

            // Restores the centred scaling ZoomPanel uses for drawing.
            scaleMatrix.setScale(zoomScale, zoomScale, zoomPanel.pivot, zoomPanel.pivot);
            Obdhak.avatarSize = sz;
            result = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
            layer = new Canvas(result);
            layer.drawColor(Color.TRANSPARENT);
            layer.drawBitmap(currentBitmap, src, dst, null);
            Obdhak.avatarBitmap = result;

        } else {

            // The plain label stands in for the bordered text field during the snapshot, and the
            // two are swapped back right after.
            labelText.setText(inputEdit.getText());
            labelText.setVisibility(View.VISIBLE);
            inputEdit.setVisibility(View.INVISIBLE);

            Bitmap bmp = Bitmap.createBitmap(editLayer.getWidth(), editLayer.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas layer = new Canvas(bmp);
            // The background is shifted by the frame origin, and by the status bar height more
            // vertically, so the part behind editLayer lines up under it.
            layer.drawBitmap(Obdhak.backgroundBitmap, -frameRect.left, -frameRect.top - Obdhak.statusBarHeight, null);

            // Draws the layer's children over the background piece, making a card with the
            // background behind it.
            editLayer.draw(layer);
            Obdhak.cardBitmap = bmp;

            labelText.setVisibility(View.INVISIBLE);
            inputEdit.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Переход на сохранение
     */
    private void openSave() {
        // Reset before the save screen starts.
        Obdhak.imageSaved = false;
        prepareResult();
        startActivity(new Intent(this, SohranActivity.class));
        overridePendingTransition(Obdhak.slideInForward, Obdhak.slideOutForward);
    }

    /**
     * Закрытие экрана
     */
    private void exitScreen() {
        finish();
        overridePendingTransition(Obdhak.slideInBackward, Obdhak.slideOutBackward);
    }

    /**
     * Первоначальная настройка объектов
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(Obdhak.background);
        buttonSize = Obdhak.iconSize;
        density = Obdhak.strokeScale;
        textSize = Obdhak.textSize;
        frameRect = Obdhak.cropFrame;
        previewRect = Obdhak.previewRect;
        inputRect = Obdhak.inputRect;

        // Five density units larger than the preview, leaving room for the 2-unit shadow padding
        // on each side.
        previewSize = previewRect.width() + (int) (density * 5);
        toolIndex = 0;
        showingResult = false;
        // The layout must exist before the animators, whose listeners use editLayer and zoomLayer.
        setContentView(buildLayout());

        flipOutAnim = (AnimatorSet) AnimatorInflater.loadAnimator(getApplicationContext(), R.animator.flip_right_out);
        flipOutAnim.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // Swaps the pattern once the outgoing layer has turned away.
                applyTool();
            }
        });

        flipInAnim = (AnimatorSet) AnimatorInflater.loadAnimator(getApplicationContext(), R.animator.flip_right_in);
        flipInAnim.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // showingResult was already toggled in flipLayers, so this hides whichever layer
                // just left the front.
                if (showingResult)
                    editLayer.setVisibility(View.INVISIBLE);
                else
                    zoomLayer.setVisibility(View.INVISIBLE);
            }
        });
    }
}

/*
 * Stand-in for the maker's library class com.belsaro.android.lib.gui.widget.freehanddrawview.FreeHandDrawView
 * (not served by any registry), written from its callers. Own code, written from the callers and
 * the lib spec, not recalled from any published source of that maker's library.
 */
package com.belsaro.android.lib.gui.widget.freehanddrawview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A drawing surface: finger strokes drawn over an optional picture, with undo/redo, optional pinch
 * zoom and drag, and export of picture plus strokes as one bitmap.
 *
 * <p>Strokes are kept in picture coordinates, so zooming does not change them and
 * {@link #getBitmap()} has the picture's resolution. Without a picture the surface is the view's
 * content area itself. The view ignores touches while disabled.
 */
public class FreeHandDrawView extends View {

    /** The whole picture fits in the view; the least it can be zoomed out. */
    public static final int SCALE_TYPE_CENTER_INSIDE = 1;
    /** The picture covers the whole view; the least it can be zoomed out. */
    public static final int SCALE_TYPE_CENTER_CROP = 2;

    private static final int MAX_IMAGE_SIDE = 2048;

    private final List<Stroke> strokes = new ArrayList<>();
    private final List<Stroke> undone = new ArrayList<>();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector panDetector;

    private Bitmap image;
    private int minimumScaleType = SCALE_TYPE_CENTER_INSIDE;
    private float maxScale = 4f;
    private boolean zoomEnabled = true;
    private boolean drawingEnabled = true;
    private int penColor = Color.BLACK;
    private float strokeWidth = 6f;

    /** Picture-to-view mapping: view = picture * scale + translation. */
    private float scale = 1f;
    private float transX;
    private float transY;

    private Stroke current;
    private float lastX;
    private float lastY;

    public FreeHandDrawView(Context context) {
        this(context, null);
    }

    public FreeHandDrawView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FreeHandDrawView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                zoomBy(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }
        });
        panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                transX -= dx;
                transY -= dy;
                keepInView();
                invalidate();
                return true;
            }
        });
    }

    // ---- configuration ----------------------------------------------------------------------

    /** {@link #SCALE_TYPE_CENTER_INSIDE} or {@link #SCALE_TYPE_CENTER_CROP}. */
    public void setMinimumScaleType(int scaleType) {
        minimumScaleType = scaleType;
        resetZoom();
    }

    /** The largest zoom, in view pixels per picture pixel. */
    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
        if (scale > getMaxScale()) resetZoom();
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    public void setDrawingEnabled(boolean enabled) {
        drawingEnabled = enabled;
        if (!enabled) current = null;
    }

    /**
     * Shows the picture and resets the zoom. Strokes already drawn stay. A source holding a null
     * bitmap leaves the surface without a picture.
     *
     * @throws IllegalArgumentException when an image file cannot be decoded
     */
    public void setImage(ImageSource source) {
        image = source.load(MAX_IMAGE_SIDE);
        resetZoom();
    }

    public void setPenColor(int color) {
        penColor = color;
    }

    public int getPenColor() {
        return penColor;
    }

    /** The width of new strokes, in view pixels at the zoom they are drawn with. */
    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    // ---- editing ----------------------------------------------------------------------------

    public void undo() {
        if (strokes.isEmpty()) return;
        undone.add(strokes.remove(strokes.size() - 1));
        invalidate();
    }

    public void redo() {
        if (undone.isEmpty()) return;
        strokes.add(undone.remove(undone.size() - 1));
        invalidate();
    }

    /** Removes the strokes, the undo history and the picture. */
    public void clear() {
        strokes.clear();
        undone.clear();
        current = null;
        image = null;
        resetZoom();
    }

    /** True when nothing has been drawn. */
    public boolean isBlanck() {
        return strokes.isEmpty();
    }

    /** True when at least one stroke has been drawn. */
    public boolean isDrawed() {
        return !strokes.isEmpty();
    }

    /** True when the strokes hold at least {@code minPoints} touch points in all. */
    public boolean isDrawed(int minPoints) {
        int points = 0;
        for (Stroke s : strokes) points += s.points;
        return !strokes.isEmpty() && points >= minPoints;
    }

    /**
     * The picture with the strokes painted on it, at the picture's size. Without a picture: the
     * view's background with the strokes, at the size of the view's content area.
     */
    public Bitmap getBitmap() {
        int w = image != null ? image.getWidth() : Math.max(1, contentWidth());
        int h = image != null ? image.getHeight() : Math.max(1, contentHeight());
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        if (image != null) {
            canvas.drawBitmap(image, 0, 0, bitmapPaint);
        } else {
            Drawable background = getBackground();
            if (background != null) {
                background.setBounds(0, 0, w, h);
                background.draw(canvas);
                background.setBounds(0, 0, getWidth(), getHeight());
            }
        }
        for (Stroke s : strokes) canvas.drawPath(s.path, s.paint);
        return out;
    }

    // ---- view -------------------------------------------------------------------------------

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        canvas.translate(transX, transY);
        canvas.scale(scale, scale);
        if (image != null) canvas.drawBitmap(image, 0, 0, bitmapPaint);
        for (Stroke s : strokes) canvas.drawPath(s.path, s.paint);
        if (current != null) canvas.drawPath(current.path, current.paint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        if (zoomEnabled && (!drawingEnabled || event.getPointerCount() > 1)) {
            current = null; // a second finger turns a stroke in progress into a zoom
            scaleDetector.onTouchEvent(event);
            panDetector.onTouchEvent(event);
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            invalidate();
            return true;
        }
        if (!drawingEnabled) return false;
        handleDrawing(event);
        return true;
    }

    private void handleDrawing(MotionEvent event) {
        float x = (event.getX() - transX) / scale;
        float y = (event.getY() - transY) / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                current = new Stroke(penColor, strokeWidth / scale);
                current.path.moveTo(x, y);
                current.points = 1;
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (current == null) return;
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addPoint((event.getHistoricalX(i) - transX) / scale, (event.getHistoricalY(i) - transY) / scale);
                }
                addPoint(x, y);
                break;
            case MotionEvent.ACTION_UP:
                if (current == null) return;
                if (current.points == 1) {
                    current.path.lineTo(x + 0.1f, y); // a tap leaves a dot
                } else {
                    current.path.lineTo(x, y);
                }
                strokes.add(current);
                undone.clear();
                current = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                current = null;
                break;
            default:
                return;
        }
        invalidate();
    }

    private void addPoint(float x, float y) {
        current.path.quadTo(lastX, lastY, (x + lastX) / 2f, (y + lastY) / 2f);
        current.points++;
        lastX = x;
        lastY = y;
    }

    // ---- zoom -------------------------------------------------------------------------------

    private int contentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int contentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private float getMinScale() {
        if (image == null || contentWidth() <= 0 || contentHeight() <= 0) return 1f;
        float sx = contentWidth() / (float) image.getWidth();
        float sy = contentHeight() / (float) image.getHeight();
        return minimumScaleType == SCALE_TYPE_CENTER_CROP ? Math.max(sx, sy) : Math.min(sx, sy);
    }

    private float getMaxScale() {
        return Math.max(maxScale, getMinScale());
    }

    private void resetZoom() {
        scale = getMinScale();
        transX = getPaddingLeft();
        transY = getPaddingTop();
        keepInView();
        invalidate();
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float newScale = Math.max(getMinScale(), Math.min(getMaxScale(), scale * factor));
        float applied = newScale / scale;
        transX = focusX - (focusX - transX) * applied;
        transY = focusY - (focusY - transY) * applied;
        scale = newScale;
        keepInView();
    }

    /** Centres the surface along an axis where it is smaller than the view, else keeps it on the edges. */
    private void keepInView() {
        float w = (image != null ? image.getWidth() : contentWidth()) * scale;
        float h = (image != null ? image.getHeight() : contentHeight()) * scale;
        transX = fit(transX, w, getPaddingLeft(), contentWidth());
        transY = fit(transY, h, getPaddingTop(), contentHeight());
    }

    private static float fit(float offset, float length, float start, float size) {
        if (length <= size) return start + (size - length) / 2f;
        if (offset > start) return start;
        if (offset + length < start + size) return start + size - length;
        return offset;
    }

    /** One finger stroke in picture coordinates. */
    private static final class Stroke {
        final Path path = new Path();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int points;

        Stroke(int color, float width) {
            paint.setColor(color);
            paint.setStrokeWidth(width);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
    }
}

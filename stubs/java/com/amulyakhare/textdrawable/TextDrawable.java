/*
 * Stand-in for the TextDrawable library class com.amulyakhare.textdrawable.TextDrawable (not
 * served by any registry), written from its callers in this app.
 */
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * A rectangle, circle or rounded rectangle in one colour with a short text centred on it. Made
 * with {@link #builder()}.
 */
public class TextDrawable extends Drawable {

    private enum Shape { RECT, ROUND, ROUND_RECT }

    private final Shape mShape;
    private final String mText;
    private final int mWidth;
    private final int mHeight;
    private final int mFontSize;
    private final float mRadius;
    private final Paint mShapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    private TextDrawable(Builder b, Shape shape, String text, int color, float radius) {
        mShape = shape;
        mText = text != null ? text : "";
        mWidth = b.mWidth;
        mHeight = b.mHeight;
        mFontSize = b.mFontSize;
        mRadius = radius;
        mShapePaint.setColor(color);
        mShapePaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(b.mTextColor);
        mTextPaint.setTypeface(b.mFont);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Starts describing a drawable. */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        mRect.set(bounds);
        switch (mShape) {
            case ROUND:
                canvas.drawOval(mRect, mShapePaint);
                break;
            case ROUND_RECT:
                canvas.drawRoundRect(mRect, mRadius, mRadius, mShapePaint);
                break;
            default:
                canvas.drawRect(mRect, mShapePaint);
                break;
        }
        float size = mFontSize > 0 ? mFontSize : Math.min(bounds.width(), bounds.height()) / 2f;
        mTextPaint.setTextSize(size);
        float baseline = bounds.exactCenterY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(mText, bounds.exactCenterX(), baseline, mTextPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        mShapePaint.setAlpha(alpha);
        mTextPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mShapePaint.setColorFilter(colorFilter);
        mTextPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /** Settings of the drawable to build, opened by {@link Builder#beginConfig()}. */
    public interface IConfigBuilder {

        /** Intrinsic width in pixels; -1 (default) takes the bounds given. */
        IConfigBuilder width(int width);

        /** Intrinsic height in pixels; -1 (default) takes the bounds given. */
        IConfigBuilder height(int height);

        /** Text colour; white by default. */
        IConfigBuilder textColor(int color);

        /** Text typeface. */
        IConfigBuilder useFont(Typeface font);

        /** Text size in pixels; by default half the smaller side. */
        IConfigBuilder fontSize(int size);

        /** Ends the settings. */
        Builder endConfig();
    }

    /** Describes and builds a {@link TextDrawable}. */
    public static final class Builder implements IConfigBuilder {

        private int mWidth = -1;
        private int mHeight = -1;
        private int mTextColor = Color.WHITE;
        private Typeface mFont = Typeface.DEFAULT;
        private int mFontSize = -1;

        private Builder() {}

        /** Opens the settings. */
        public IConfigBuilder beginConfig() {
            return this;
        }

        @Override
        public IConfigBuilder width(int width) {
            mWidth = width;
            return this;
        }

        @Override
        public IConfigBuilder height(int height) {
            mHeight = height;
            return this;
        }

        @Override
        public IConfigBuilder textColor(int color) {
            mTextColor = color;
            return this;
        }

        @Override
        public IConfigBuilder useFont(Typeface font) {
            mFont = font;
            return this;
        }

        @Override
        public IConfigBuilder fontSize(int size) {
            mFontSize = size;
            return this;
        }

        @Override
        public Builder endConfig() {
            return this;
        }

        /** {@code text} on a rectangle of {@code color}. */
        public TextDrawable buildRect(String text, int color) {
            return new TextDrawable(this, Shape.RECT, text, color, 0);
        }

        /** {@code text} on a circle (an oval, for unequal sides) of {@code color}. */
        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(this, Shape.ROUND, text, color, 0);
        }

        /** {@code text} on a rectangle of {@code color} with corners of {@code radius} pixels. */
        public TextDrawable buildRoundRect(String text, int color, int radius) {
            return new TextDrawable(this, Shape.ROUND_RECT, text, color, radius);
        }
    }
}

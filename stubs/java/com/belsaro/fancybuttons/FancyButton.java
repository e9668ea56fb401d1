/*
 * Stand-in for the maker's library view com.belsaro.fancybuttons.FancyButton (not served by any
 * registry), written from its callers in this app.
 */
package com.belsaro.fancybuttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A flat button: a horizontal {@link LinearLayout} holding an optional icon, drawn as a glyph of
 * an icon font, followed by the label. The background shows one colour and another while pressed
 * or focused. From XML only {@code android:text} is read.
 */
public class FancyButton extends LinearLayout {

    /** {@link #setIconPosition} value: icon left of the text. */
    public static final int POSITION_LEFT = 1;
    /** {@link #setIconPosition} value: icon right of the text. */
    public static final int POSITION_RIGHT = 2;

    private final TextView mIconView;
    private final TextView mTextView;
    private int mBackgroundColor = Color.TRANSPARENT;
    private int mFocusBackgroundColor = Color.TRANSPARENT;
    private int mIconPosition = POSITION_LEFT;

    public FancyButton(Context context) {
        this(context, null);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);

        mIconView = new TextView(context);
        mIconView.setGravity(Gravity.CENTER);
        mIconView.setVisibility(GONE);
        mTextView = new TextView(context);
        mTextView.setGravity(Gravity.CENTER);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
            CharSequence text = a.getText(0);
            a.recycle();
            if (text != null) {
                mTextView.setText(text);
            }
        }
        placeChildren();
    }

    /** Sets the label. */
    public void setText(CharSequence text) {
        mTextView.setText(text);
    }

    /** Sets the label colour. */
    public void setTextColor(int color) {
        mTextView.setTextColor(color);
    }

    /** Sets the colour shown while the button is neither pressed nor focused. */
    @Override
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
        updateBackground();
    }

    /** Sets the colour shown while the button is pressed or focused. */
    public void setFocusBackgroundColor(int color) {
        mFocusBackgroundColor = color;
        updateBackground();
    }

    /** Puts the icon left ({@link #POSITION_LEFT}) or right ({@link #POSITION_RIGHT}) of the text. */
    public void setIconPosition(int position) {
        mIconPosition = position;
        placeChildren();
    }

    /** Sets the padding around the icon, in pixels. */
    public void setIconPadding(int left, int top, int right, int bottom) {
        mIconView.setPadding(left, top, right, bottom);
    }

    /** Draws the icon with the font file at {@code fontAssetPath} in the app's assets. */
    public void setCustomIconFont(String fontAssetPath) {
        try {
            mIconView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontAssetPath));
        } catch (RuntimeException e) {
            // Missing font: the icon keeps the default typeface.
        }
    }

    /** Sets the icon as text (usually one glyph of the icon font) and shows it. */
    public void setIconResource(String icon) {
        mIconView.setText(icon);
        mIconView.setVisibility(icon == null || icon.isEmpty() ? GONE : VISIBLE);
    }

    /** Sets the icon colour. */
    public void setIconColor(int color) {
        mIconView.setTextColor(color);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mIconView.setEnabled(enabled);
        mTextView.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }

    private void placeChildren() {
        removeAllViews();
        if (mIconPosition == POSITION_RIGHT) {
            addView(mTextView);
            addView(mIconView);
        } else {
            addView(mIconView);
            addView(mTextView);
        }
    }

    private void updateBackground() {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(mFocusBackgroundColor));
        background.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(mFocusBackgroundColor));
        background.addState(new int[0], new ColorDrawable(mBackgroundColor));
        setBackground(background);
    }
}

package com.belsaro.mdc.android.gui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.log.Logger;

/**
 * Lets the user pick the pen colour from a small palette. Each row shows a round swatch and the
 * colour name; the row of the current colour is shown in bold with a ring around its swatch.
 * Tapping a row reports that colour and closes the dialog; Cancel or back reports nothing.
 */
public class ColorPickerDialog {

	//======================================================================================|
	//  INTERFACE LISTENER
	//======================================================================================|
	public interface OnColorChangedListener {
		/**
		 * Called with the picked colour, as an opaque ARGB int.
		 */
		public void colorChanged(int color);
	}

	/**
	 * The palette, in display order. Black comes first because it is the default pen colour, so
	 * the user can always go back to it.
	 */
	private static final int[] PALETTE_COLORS = {
			Color.BLACK,
			0xFF007FFF,	// azure
			0xFF2E7D32,	// green
			0xFFFF8000,	// orange
			0xFF7B1FA2,	// purple
			0xFFE00000	// red
	};
	/** Name resource of each palette colour; 0 means no resource (see BLACK_NAME). */
	private static final int[] PALETTE_NAMES = {
			0,
			R.string.colorNameAzure,
			R.string.colorNameGreen,
			R.string.colorNameOrange,
			R.string.colorNamePurple,
			R.string.colorNameRed
	};
	/** The resources hold no name for black. */
	private static final String BLACK_NAME = "Black";

	private Context mContext = null;
	private OnColorChangedListener mListener = null;
	private int mInitialColor = Color.BLACK;
	private CustomDialog mDialog = null;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		mContext = context;
		mListener = listener;
		mInitialColor = initialColor;
	}

	// ============================================================================
	// = PUBLIC
	// ============================================================================
	public void show() {
		try {
			CustomDialogBuilder builder = new CustomDialogBuilder(mContext);
			builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
			builder.setView(buildView());
			builder.setCancelable(true);
			builder.setNegativeButton(mContext.getString(R.string.cancel), null);
			mDialog = builder.show();
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	// ============================================================================
	// = VIEW
	// ============================================================================
	private View buildView() {
		LinearLayout list = new LinearLayout(mContext);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setPadding(0, dp(8), 0, dp(8));

		TypedValue selectable = new TypedValue();
		boolean hasSelectable = mContext.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectable, true);

		for (int i = 0; i < PALETTE_COLORS.length; i++) {
			final int color = PALETTE_COLORS[i];
			// Compared without alpha: the pen colour may come from a setting with another alpha
			boolean current = (color & 0x00FFFFFF) == (mInitialColor & 0x00FFFFFF);

			LinearLayout row = new LinearLayout(mContext);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(dp(24), dp(10), dp(24), dp(10));
			row.setClickable(true);
			if (hasSelectable) row.setBackgroundResource(selectable.resourceId);

			View swatch = new View(mContext);
			GradientDrawable circle = new GradientDrawable();
			circle.setShape(GradientDrawable.OVAL);
			circle.setColor(color);
			if (current) {
				circle.setStroke(dp(3), AppGuiCustomization.getInstance().getAccentColor());
			}
			swatch.setBackground(circle);
			LinearLayout.LayoutParams swatchLp = new LinearLayout.LayoutParams(dp(36), dp(36));
			swatchLp.rightMargin = dp(16);
			row.addView(swatch, swatchLp);

			TextView name = new TextView(mContext);
			name.setText(getColorName(i));
			name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			if (current) name.setTypeface(name.getTypeface(), Typeface.BOLD);
			row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

			row.setContentDescription(getColorName(i));
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onColorClick(color);
				}
			});
			list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		ScrollView scroll = new ScrollView(mContext);
		scroll.addView(list);
		return scroll;
	}

	private String getColorName(int index) {
		int res = PALETTE_NAMES[index];
		return res != 0 ? mContext.getString(res) : BLACK_NAME;
	}

	private int dp(int value) {
		return Math.round(value * mContext.getResources().getDisplayMetrics().density);
	}

	// ============================================================================
	// = LISTENER
	// ============================================================================
	private void onColorClick(int color) {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		if (mListener != null) {
			mListener.colorChanged(color);
		}
	}
}

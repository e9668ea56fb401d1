/*
 * Shows a modal dialog with a seek bar for picking an integer between a minimum and a maximum,
 * with the current number in a text view, and passes the chosen number to a listener when OK is
 * pressed. The caller builds it with the model and a title, may set min, max and a start value,
 * then calls show. The seek bar itself always runs from 0 to max minus min, so show converts
 * between bar progress and the real value by subtracting or adding mMin. mValue is the state
 * shared by the seek listener and the OK handler, and the listener is called only from the OK
 * handler.
 */
package com.belsaro.mdc.android.gui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.log.Logger;

@SuppressWarnings({"ConstantConditions"})
public class SliderDialog {

    //======================================================================================|
    //  INTERFACE LISTENER
    //======================================================================================|
    public interface SliderDialogListener {
        /**
         * Receives the value the slider held when OK was pressed, already shifted into the
         * mMin..mMax range.
         */
        public void onSlideChanged(int value);
    }

    private LayoutInflater mInflater = null;
    private FrmModel mFrmModel = null;
    private SliderDialogListener mSliderDialogListener = null;

    private String mTitle = "";
    private int mMin = 1;
    // With these defaults the bar runs 0..9 and maps to values 1..10.
    private int mMax = 10;
    // Starts outside the default range, so show replaces it with mMin unless setValue was given a
    // value in range.
    private int mValue = 0;

    // The model acts as the context here: it supplies the inflater service, the OK label and the
    // dialog builder's context.
    public SliderDialog(FrmModel frmModel, String title, SliderDialogListener sliderDialogListener) {
        mFrmModel = frmModel;
        mTitle = title;
        mSliderDialogListener = sliderDialogListener;

        // get the LayoutInflater service
        mInflater = (LayoutInflater) mFrmModel.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // Does not revalidate mValue; show checks it again against the final range.
    public void setMin(int min) {
        mMin = min;
    }

    public void setMax(int max) {
        mMax = max;
    }

    // Values outside the current mMin..mMax fall back to mMin, so call setMin and setMax before
    // setValue.
    public void setValue(int value) {
        if (value >= mMin && value <= mMax) mValue = value;
        else mValue = mMin;
    }

    public void show(){
        // inflate the layout
        View layout = mInflater.inflate(R.layout.dialog_slider, null);

        // SEEKBAR
        final SeekBar seekBar = (SeekBar)layout.findViewById(R.id.seekBar);
        // Example: min 1 and max 10 give a bar maximum of 9.
        seekBar.setMax(mMax - mMin);
        // Checked again because setMin or setMax may have narrowed the range after setValue.
        if (mValue < mMin || mValue > mMax) mValue = mMin;
        // Example: value 4 with min 1 puts the bar at progress 3. The change listener is attached
        // only after this, so this call does not run it.
        seekBar.setProgress(mValue - mMin);

        // TXT VALUE
        final TextView txtValue = (TextView)layout.findViewById(R.id.txtValue);
        txtValue.setText(String.valueOf(mValue));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar arg0) { }
            public void onStartTrackingTouch(SeekBar arg0) { }
            // Runs for every progress change whether or not it came from the user. Example:
            // progress 7 with min 1 gives mValue 8.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mValue = progress + mMin;
                txtValue.setText(String.valueOf(mValue));
            }
        });

        // show dialog
        try {
    	    // Any failure while building or showing is logged and no dialog appears.
    	    CustomDialogBuilder builder = new CustomDialogBuilder(mFrmModel);
            builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
            builder.setTitle(mTitle);
            builder.setView(layout);
            builder.setCancelable(true);
    	    // Add buttons
    		builder.setPositiveButton(mFrmModel.getString(R.string.ok), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				//user clicked OK
    				if (mSliderDialogListener != null) {
    					mSliderDialogListener.onSlideChanged(mValue);
    				}
    				dialog.cancel();
    				dialog.dismiss();
    			}
    		});
    		// show dialog
    		builder.show();
        }
        catch (Exception e) { Logger.e(e); }
    }
}

package com.belsaro.mdc.android.gui.panel;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belsaro.mdc.android.model.TabGenAcq;

/**
 * Keeps the values captured when a row is built, and on each click passes them to the panel with
 * the clicked view last.
 */
public final class PanelQuestionAnswerLookupAcqClickListener implements View.OnClickListener {
    private final PanelQuestionAnswerLookupAcq panel;
    private final TextView textView;
    private final TabGenAcq tabGenAcq;
    private final ImageButton button;
    private final ImageButton secondButton;

    public PanelQuestionAnswerLookupAcqClickListener(PanelQuestionAnswerLookupAcq acq,
                                                     TextView view, TabGenAcq acq1,
                                                     ImageButton button, ImageButton button1) {
        this.panel = acq;
        this.textView = view;
        this.tabGenAcq = acq1;
        this.button = button;
        this.secondButton = button1;
    }
    
    @Override
    public final void onClick(View view) {
        // The argument order must match that panel method's parameters.
        this.panel._lambda$createAcqRowPanelEditTextComponent$21$PanelQuestionAnswerLookupAcq(
        textView, tabGenAcq, button, secondButton, view);
    }
}

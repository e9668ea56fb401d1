package com.belsaro.mdc.android.gui.model;

import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenDef;

/**
 * Told when a lookup row (its description, image or one of its buttons) has been clicked, after
 * FrmMdcApp has handled the click.
 */
public interface OnLookupButtonListener {

    /**
     * @param tabGenDef definition of the lookup table
     * @param tabGen the clicked record
     * @param buttonType type of the clicked button (0 for the description and the image)
     */
    public void onButtonClicked(TabGenDef tabGenDef, TabGen tabGen, int buttonType);

}

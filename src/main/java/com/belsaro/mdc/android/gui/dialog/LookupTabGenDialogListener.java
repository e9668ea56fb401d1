package com.belsaro.mdc.android.gui.dialog;

import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenDef;

/**
 * onSelected receives (null, null) when the user unchecks the item that was already selected.
 */
public interface LookupTabGenDialogListener {

	/**
	 * Called on element selection event triggered by the user.
	 */
	public void onSelected(TabGenDef lookupTabGenDef, TabGen lookupTabGen);
	
	/**
	 * Called on press cancel event triggered by the user.
	 */
	public void onCancel();
	
	/**
	 * Called when the user presses the detail button of an element.
	 */
	public void onButtonDetailClick(TabGenDef tgDef, TabGen tg);
}

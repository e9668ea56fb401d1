package com.belsaro.mdc.android.gui.dialog;

import com.belsaro.mdc.android.model.QuestionnaireDraft;

/**
 * Receives the draft the user picked in QuestionnaireDraftsPickerDialog. Nothing is reported when
 * the dialog is cancelled or there are no drafts.
 */
public interface QuestionnaireDraftsPickerDialogListener {

	/**
	 * Called with the draft picked in the list.
	 */
	public void onDraftSelected(QuestionnaireDraft draft);

}

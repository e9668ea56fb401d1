/*
 * Lets the user pick one saved draft of a questionnaire from a list, or tells them that none
 * exist. show() loads the drafts for idq, labels each with its description and a formatted
 * timestamp, and keeps them in mDrafts. The index the user selects is then mapped back to that
 * same vector when the listener is notified.
 */
package com.belsaro.mdc.android.gui.dialog;

import android.content.Context;

import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.gui.dialog.OnDialogSingleChoice;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.QuestionnaireDraft;

import java.util.Vector;

public class QuestionnaireDraftsPickerDialog {
    private QuestionnaireDraftsPickerDialogListener listener = null;
    private Context context = null;
    /**
     * Identifier of the questionnaire whose drafts are listed.
     */
    private int idq = 0;
    /**
     * Kept after show() so that the index selected in the list can be resolved back to a draft
     * object.
     */
    private Vector<QuestionnaireDraft> mDrafts = null;

    public QuestionnaireDraftsPickerDialog(Context context, int idq, QuestionnaireDraftsPickerDialogListener listener) {
        this.context = context;
        this.idq = idq;
        this.listener = listener;
    }

    // ============================================================================
    // = PUBLIC
    // ============================================================================
    public void show() {
        try {

            // Init custom alert
            CustomDialogBuilder builder = new CustomDialogBuilder(context);
            builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
            builder.setTitle(context.getString(R.string.lblTitleSelectDraftDialog));
            builder.setCancelable(true);
            mDrafts = getDrafts();
            // A null or empty result replaces the list with a "no draft found" message, and no
            // selection callback is installed.
            if (mDrafts != null && mDrafts.size() > 0) {
                // choice[i] is built from mDrafts.get(i), so list positions match vector indices.
                CharSequence[] choice = new CharSequence[mDrafts.size()];
                int length = mDrafts.size();
                for (int i = 0; i < length; i++)  {
                    String ts = getFormattedDateTimeFromTs(mDrafts.get(i).getDatetime());
                    choice[i] = mDrafts.get(i).getDescrizione() + "\n" + ts;
                }
                builder.setItems(choice, 0, new OnDialogSingleChoice() {
                    @Override
                    public void onSelection(CustomDialog dialog, int which, CharSequence value) {
                        onBtnOkClick(which);
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);

            } else {
                builder.setContent(context.getResources().getString(R.string.msgNoDraftFound));
            }

            // Add positive button
            builder.setPositiveButton(context.getString( R.string.ok), null);
            builder.show();

        } catch(Exception e) {
            Logger.e( e);
        }
    }

    /**
     * If the DAO call throws, the error is logged and the empty vector created first is returned.
     */
    private Vector<QuestionnaireDraft> getDrafts() {
        Vector<QuestionnaireDraft> ret = new Vector<QuestionnaireDraft>();
        try {
            ret = AppDb.getInstance().getDAOFactory().getDAOQuestionnairesDrafts().getDraftsOfQuestionnaire(idq);
        } catch (Exception e) {
            Logger.e(e);
        }
        return ret;
    }

    /**
     * Reads the first 14 characters as year (0-3), month (4-5), day (6-7), hour (8-9) and minute
     * (10-11) and returns "day/month/year - hour:min". Characters 12-13 are ignored. Strings
     * shorter than 14 characters give an empty string.
     */
    private String getFormattedDateTimeFromTs (String ts) {
        String ret = "";
        if (ts.length() >= 14) {
            String year = ts.substring(0,4);
            String month = ts.substring(4,6);
            String day = ts.substring(6,8);

            String hour = ts.substring(8,10);
            String min = ts.substring(10,12);

            ret = day + "/" + month + "/" + year + " - " + hour + ":" + min;
        }
        return ret;
    }

    // ============================================================================
    // = LISTENER
    // ============================================================================
    private void onBtnOkClick(int which) {
        if (listener!= null) {
            // which is the position in the choice array, which matches the index in mDrafts.
            listener.onDraftSelected(mDrafts.get(which));
        }
    }
}

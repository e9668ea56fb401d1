/*
 * Keys a questionnaire by idgr and idq only, the first two of the three fields QuestionPersitence
 * keys on, and clears stored records by that partial key, logging any failure instead of throwing.
 */
package com.belsaro.mdc.android.model.persistence;

import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AExtQuestionnaire;

public class QuestionnairePersistence extends Persistence {

    public QuestionnairePersistence(AExtQuestionnaire questionnaire){
        //Prepare the PrimaryKey
        addPKeyField("idgr", questionnaire.getIdgr());
        addPKeyField("idq",  questionnaire.getIdq());
    }


    @Override
    public void clearPersistence() {
        try{
            AppDb.getInstance().getDAOFactory().getDAODcPersistence().deleteRecordByPartialPKey(getPkey());
        }catch(Exception e){
            Logger.e(e);
        }
    }
}

package com.belsaro.mdc.android.model.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.AExtQuestionnaire;
import com.belsaro.mdc.android.model.Answer;
import com.belsaro.mdc.android.model.Question;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuestionnairePersistenceTest {

    @After
    public void closeDb() {
        AppDb.getInstance().close();
    }

    private static QuestionPersitence questionOfGroup(int idgr) {
        Question q = new Question(3, 7, "", 0, 0, 0, "", 0, "", "", "", "", "", "", "", "", "", "");
        q.setIdgr(idgr);
        return new QuestionPersitence(q);
    }

    /** Closing questionnaire 3 of group 5 clears the kept answers of that group, not of group 6. */
    @Test
    public void clearPersistenceRemovesOnlyItsGroupsRows() {
        questionOfGroup(5).setAnswer(new Answer(3, 5, 7, "a", ""));
        questionOfGroup(6).setAnswer(new Answer(3, 6, 7, "b", ""));

        AExtQuestionnaire questionnaire = new AExtQuestionnaire(3, "", "", 1, null);
        questionnaire.setIdgr(5);
        new QuestionnairePersistence(questionnaire).clearPersistence();

        assertNull(questionOfGroup(5).getAnswer());
        assertEquals("b", questionOfGroup(6).getAnswer().getVal());
    }
}

package com.belsaro.mdc.android.model;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuestionTest {

    /**
     * A lookup's condizionep1 "table|idd|field||idd|field": rows split on the whole "||", fields
     * on "|", and fields are numbered from 1.
     */
    @Test
    public void lookupReferencesAreReadByPositionFromOne() {
        Question lookup = new Question(3, 7, "", 12, 0, 0, "", 0, "", "",
                "T1|12|val03||20|val05", "", "", "", "", "", "", "");

        assertEquals("T1", lookup.getLookupTableName());
        assertEquals(Arrays.asList(12, 20), lookup.getReferenceLookupQuestionId());
        assertEquals(Arrays.asList("val03", "val05"), lookup.getReferenceLookupTabgenValRef());
    }
}

/*
 * Adds an extension object, a group id and last access and sync times to a questionnaire, and
 * gives its description as raw HTML or plain text. Times are kept as epoch milliseconds, so each
 * getter builds a fresh Date that callers cannot use to alter the stored value; an unset time
 * reads as the epoch.
 */
package com.belsaro.mdc.android.model;

import android.os.Build;
import android.text.Html;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AExtQuestionnaire extends Questionnaire implements Serializable {

    private static final long serialVersionUID = 2114395410374894199L;

    private QuestionnaireExt mQuestionnaireExt;
    private int mIdgr = 0;
    private long mLastAccessTime;
    private long mLastSyncTime;

    public AExtQuestionnaire(int idq, String desc, String lang, int enabled, QuestionnaireExt questExt) {
        super(idq, desc, lang, enabled);
        this.mQuestionnaireExt = questExt;
    }

    public AExtQuestionnaire(Questionnaire q, QuestionnaireExt questExt) {
        this(q.getIdq(), q.getDesc(), q.getLang(), q.getEnabled(), questExt);
    }

    public void setIdgr(int idgr) {
        this.mIdgr = idgr;
    }

    public int getIdgr() {
        return mIdgr;
    }

    public String getNormalizedDesc() {
        String htmlDesc = super.getDesc();
            // API 24 and later use the explicit legacy mode; older releases only offer the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return Html.fromHtml(htmlDesc, Html.FROM_HTML_MODE_LEGACY).toString();
            } else {
                return Html.fromHtml(htmlDesc).toString();
            }
    }

    public String getHtmlDesc() {
        return super.getDesc();
    }

    public QuestionnaireExt getQuestionnaireExt() {
        return mQuestionnaireExt;
    }

    /**
     * The Date must not be null, since its getTime is read at once.
     */
    public void setLastAccessTime(Date lastAccessTime) {
        mLastAccessTime = lastAccessTime.getTime();
    }

    public Date getLastAccessTime() {
        return new Date(mLastAccessTime);
    }

    public String getFormattedLastAccessTime() {
        // A value of 0 or below counts as unset and gives "" instead of 01/01/1970; the pattern
        // uses the default locale and time zone.
        return (mLastAccessTime > 0) ? new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(mLastAccessTime)) : "";
    }

    public void setmLastSyncTime(Date lastSyncTime) {
        mLastSyncTime = lastSyncTime.getTime();
    }

    public Date getmLastSyncTime() {
        return new Date(mLastSyncTime);
    }

    public String getFormattedLastSyncTime() {
        return (mLastSyncTime > 0) ? new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(mLastSyncTime)) : "";
    }

}
